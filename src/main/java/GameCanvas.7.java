import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	public final void setStage(int i, int j) {

		playerLevel = (short) j;

		chapter = (short) i;

		loadMap((short) j);

		updateEntries();

		playerX = (short) mapHeight;
		playerY = (short) originY;
	}


	public static final void loadMausolus2() {

		img_0x1 = oj.loadPatchedImage(6, 0x1);
		// Rounds up, so the image's sides should be multiples of 24; otherwise the last region
		// runs past the image and createImage throws.
		int i = (img_0x1.getWidth() + 23) / 24;
		int j = (img_0x1.getHeight() + 23) / 24;
		tileset = new Image[i * j];
		for(int k = 0; k < i * j; k++) {

			// Row-major order: for a 72x48 image, i is 3 and tile 4 is cut at (24, 24).
			tileset[k] = Image.createImage(img_0x1, k % i * 24, k / i * 24, 24, 24, 0);
		}

		img_0x1 = null;
	}

	public final void loadStrings() {
		// Sized for the largest entry: the count is one byte, so at most 255 characters, which is
		// 510 masked bytes here.
		byte pairBuf[] = new byte[514];
		// 255 characters at three UTF-8 bytes each is 765 bytes, plus the terminator written after
		// the loop.
		byte textBuf[] = new byte[1000];
		int checksum = 0;
		int totalId = 0;
		int count = 0;
		long startTime = System.currentTimeMillis();
		try {

			InputStream is = ((Object) this).getClass().getResourceAsStream("/ojd");

			is.read();

			is.read();

			is.read();

			int langCount = is.read() * 256 + is.read();

			// The two 16-bit big-endian halves are joined into one 32-bit value, high half first.
			depth = is.read() * 256 + is.read();

			depth *= 65536;

			depth += is.read() * 256 + is.read();

			byte langIds[] = new byte[langCount];
			byte idCounts[] = new byte[langCount];

			is.read(langIds);

			// Stored as differences; the running sum turns each into an absolute id, wrapping
			// within a byte.
			for(int j = 1; j < langCount; j++) {

				langIds[j] += langIds[j - 1];

			}

			is.read(idCounts);

			int id = 0;

			while(id < langCount) {

				int baseId = is.read() * 256 + is.read();

				totalId += baseId;

				int len = is.read();

				for(int j = 0; j < len; j++) {

					int bufIdx = 0;

					is.read(pairBuf, 0, (idCounts[id + j] & 0xff) * 2);

					// each character is stored as two masked bytes and rebuilt as UTF-8
					for(int k = 0; k < (idCounts[id + j] & 0xff); k++) {

						// The checksum covers the bytes as stored, before unmasking, and ends up
						// in frame.
						checksum += (pairBuf[k * 2] & 0xff) + (pairBuf[k * 2 + 1] & 0xff);

						pairBuf[k * 2] ^= 0xc;

						pairBuf[k * 2 + 1] ^= 0x85;

						// A zero high byte means a one-byte character. Otherwise the 16-bit value
						// becomes three UTF-8 bytes, e.g. high 0x4E, low 0x2D gives E4 B8 AD.
						if(pairBuf[k * 2 + 1] == 0) {

							textBuf[bufIdx++] = pairBuf[k * 2];
						}
						else {

							textBuf[bufIdx++] = (byte)(0xe0 | (pairBuf[k * 2 + 1] >> 4 & 0xf));

							textBuf[bufIdx++] = (byte)(0x80 | (pairBuf[k * 2 + 1] << 2 & 0x3c) | (pairBuf[k * 2] >> 6 & 0x3));

							textBuf[bufIdx++] = (byte)(0x80 | (pairBuf[k * 2] & 0x3f));
						}
					}

					textBuf[bufIdx] = 0;
					// Once a matching entry has been read, the first non-matching one ends the
					// load. This return also skips setting loadSpeed and frame.
					if((langIds[id + j] & 0xff) == playerLevel) {

						itemNames2[baseId + j] = new String(textBuf, 0, bufIdx, "UTF-8");
						count = 1;
					}
					else {

						if(count != 0) {
							is.close();
							return;
						}

						// Entries whose id has 0xF in the high nibble keep their current text; all
						// others are cleared.
						if((langIds[id + j] & 0xf0) != 0xf0) {

							itemNames2[baseId + j] = null;
						}
					}
				}

				id += len;
			}

			is.close();
		}
		catch(Exception _ex) {
		}

		if(playerLevel == 240)
			loadSpeed = (int)(System.currentTimeMillis() - startTime) * 1000 / totalId;
		frame = checksum;
	}

	public final boolean isPassable(int x, int y) {

		// Points outside the map rectangle count as walls.
		if(x < mapMinX || x >= mapMaxX + 24 || y < mapMinY || y >= mapMaxY + 24)
			return false;
		byte mask = mapData[colCount * ((y - mapMinY) / 24) + (x - mapMinX) / 24];

		// A tile value of 127 takes on currentMode.
		if((mask & 0x7f) == 127)
			mask = currentMode;

		// A tile is walkable only if its low 7 bits match an entry of inputBuffer; the high bit is
		// ignored.
		for(short i = 0; i < inputBuffer.length; i++) {

			if((mask & 0x7f) == (inputBuffer[i] & 0x7f))
				return true;
		}
		return false;
	}

	public final boolean scrollView(int targetX, int targetY, int marginX, int marginY) {
		boolean moved = false;
		short sx = scrollX;
		short sy = scrollY;
		// Each loop steps one pixel until the target is 48 pixels inside the edge (less the margin
		// on the right and bottom), or until the view reaches the map's bounds.
		while(targetX - sx < 48 && sx > mapMinX) {
			sx--;
			moved = true;
		}

		while(targetX - sx > ((Displayable) this).getWidth() - 48 - marginX && sx < mapMaxX - ((Displayable) this).getWidth() + 24) {
			sx++;
			moved = true;
		}

		while(targetY - sy < 48 && sy > mapMinY) {
			sy--;
			moved = true;
		}

		while(targetY - sy > ((Displayable) this).getHeight() - 48 - marginY && sy < mapMaxY - ((Displayable) this).getHeight() + 24) {
			sy++;
			moved = true;
		}
		scrollX = sx;
		scrollY = sy;

		return moved;
	}

	public final void resetState() {
		for(int i = 0; i < 2; i++) {

			// bagCounts[0] == 1 selects the other growth table. For example, at level 5 the second
			// member gets 98 HP instead of 39.
			if(bagCounts[0] == 1) {

				maxHp[i] = baseHp[i] = (8 + 4 * i) * level[i] + 12 + 26 * i;
				maxMp[i] = accumulated[i] = (6 + 2 * i) * level[i] + 4 + 8 * i;
			}
			else {

				maxHp[i] = baseHp[i] = (8 - 2 * i) * level[i] + 12 - 3 * i;
				maxMp[i] = accumulated[i] = (6 - 2 * i) * level[i] + 4;
			}
			cooldown[i] = experience[i] = 0;
			equipment[i][0] = -1;
			equipment[i][1] = -1;
			equipment[i][2] = -1;
			defenseBonus[i] = 0;
			ammo[i] = 0;
			flashTimers[i] = 0;
			learnedCount[i] = 0;
			attackBuff = 0;
			bonusCount = 0;
			bonusGold = 0;
			attacking = false;
			buttonDown = false;
		}

		for(int i = 0; i < 3; i++) {

			consumables[i] = 0;
		}

		difficulty = 0;

		for(int i = 0; i < itemCounts.length; i++) {

			itemCounts[i] = 0;
		}

		gold = 0;
		partySize = 1;
		// This must come after the clearing loop, or it would be zeroed.
		itemCounts[15] = 1;

		bonusA = 0;
		playTimeMs = 0L;
		bonusB = 0;

		for(int i = 0; i < 2; i++) {

			if(bagCounts[0] == 1) {

				attack[i] = (5 + 3 * i) * level[i] + 2 * i + 5;
				baseDefense[i] = 5 * level[i] + 5 * i;
				agility[i] = (5 + i) * level[i] + 4 * i;
				baseIntellect[i] = (5 + 5 * i) * level[i];
			}
			else {

				attack[i] = (5 - i) * level[i] + i + 5;
				baseDefense[i] = (5 - 3 * i) * level[i] + 2 * i;
				agility[i] = (5 - 2 * i) * level[i] + 3 * i;
				baseIntellect[i] = (5 - 2 * i) * level[i] + 3 * i;
			}
		}

	}

	public final byte handleKey(int keyCode) {
		// Soft keys and non-direction keys return 2 without moving or setting battleOver.
		if(keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == -8 || keyCode == -11)

			return 2;
		int gameAction = ((FullCanvas) this).getGameAction(keyCode);
		// playerDir values 0 to 3 are down, left, right, up, matching the dx/dy tables.
		if(1 == gameAction) {

			playerDir = 3;
		}
		else

		if(6 == gameAction) {

			playerDir = 0;
		}
		else

		if(2 == gameAction) {

			playerDir = 1;
		}
		else
		if(5 == gameAction) {

			playerDir = 2;
		}
		else

			return 2;

		// The walk frame flips even when the step is blocked.
		animFrame = (short)(1 - animFrame);

		byte result = 0;
		// 18 leaves bit 8 clear, so the probe is one step ahead.
		if(!collidesAt(playerDir, playerX, playerY, 18)) {

			result |= 2;
			if(tryMove(playerDir)) {
				loadIndex++;
				// loadIndex wraps to 0 at 32, and 0 % 10 passes, so the refill below happens at
				// steps 10, 20, 30 and 32.
				if(loadIndex >= 32) {
					clearTileFlags();
					loadIndex = 0;
				}
				if(loadIndex % 10 == 0) {

					for(int i = 0; i < 2; i++) {
						baseHp[i] += maxHp[i] / 100;
						if(baseHp[i] > maxHp[i])
							baseHp[i] = maxHp[i];
						accumulated[i] += maxMp[i] / 200;
						if(accumulated[i] > maxMp[i])
							accumulated[i] = maxMp[i];
					}
				}
			}
			else {
				// With this order, (dir + 2) % 4 is a side direction, not the reverse. For
				// example, down becomes right, and with loaded set, ^3 turns it to left instead.
				// This lets the player slide along a wall.
				int dir = (short)((playerDir + 2) % 4);

				if(loaded)
					dir ^= 3;
				if(!collidesAt(dir, playerX, playerY, 18)) {
					if(tryMove(dir)) {

						playerDir = (short)dir;
						loadIndex++;

						if(loadIndex >= 32) {
							clearTileFlags();

							loadIndex = 0;
						}
						if(loadIndex % 10 == 0) {

							for(int i = 0; i < 2; i++) {

								baseHp[i] += maxHp[i] / 100;

								if(baseHp[i] > maxHp[i])
									baseHp[i] = maxHp[i];

								accumulated[i] += maxMp[i] / 200;

								if(accumulated[i] > maxMp[i])
									accumulated[i] = maxMp[i];
							}
						}
					}
					else
						loaded = !loaded;
				}
				else
					result = 0;
			}
			scrollView(playerX, playerY, mapTop, mapRight);
		}
		battleOver = true;

		return result;
	}

	public final boolean collidesAt(int dir, int localX, int localY, int arg3) {
		int dx[] = {
			0, -moveStep, moveStep, 0
		};
		int dy[] = {
			moveStep, 0, 0, -moveStep
		};
		int hbX = localX + boardX + boardW / 2;
		int hbY = localY + boardY + boardH / 2;
		// With bit 8 set, the player's current spot is tested instead of the next step.
		if((arg3 & 8) == 0) {

			hbX += dx[dir];
			hbY += dy[dir];
		}
		for(short i = 0; i < hitBoxCount; i++) {

			if(refreshVisible(hitBoxes[i], hbX, hbY, arg3))
				return true;
		}
		return false;
	}

	public final void drawPlayer(Graphics g) {
		Image img = getImage(-5, playerDir * 2 + animFrame);
		int x = 0;
		int y = getButtonOffset(-5, playerDir * 2 + animFrame);
		int baseX = playerX - scrollX;
		int baseY = playerY - scrollY - 4;
		// The clip limits drawing to the sprite box; it is reset after the draw so later drawing
		// isn't cut off.
		g.setClip(baseX, baseY, mapTop, mapRight);
		// 20 is TOP | LEFT.
		g.drawImage(img, baseX + x, baseY + y, 20);
		g.setClip(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());
	}

	public final boolean tryMove(int dir) {
		int dx[] = {
			0, -moveStep, moveStep, 0
		};
		int dy[] = {
			moveStep, 0, 0, -moveStep
		};
		int newX = playerX + dx[dir];
		int newY = playerY + dy[dir];
		// These are the two corners of the leading edge, inset by 1 pixel, so a box exactly as
		// wide as the gap still fits.
		int x1[] = {
			boardX + 1, boardX + 1, boardX + boardW - 1, boardX + 1
		};
		int y1[] = {
			boardY + boardH - 1, boardY + 1, boardY + 1, boardY + 1
		};
		int x2[] = {
			boardX + boardW - 1, boardX + 1, boardX + boardW - 1, boardX + boardW - 1
		};
		int y2[] = {
			boardY + boardH - 1, boardY + boardH - 1, boardY + boardH - 1, boardY + 1
		};
		if(isPassable(newX + x1[dir], newY + y1[dir]) && isPassable(newX + x2[dir], newY + y2[dir])) {
			boolean moved = false;
			// Each axis is clamped on its own, so a diagonal block still lets the other axis move.
			if(newX >= mapMinX && newX + mapTop <= mapMinX + colCount * 24) {
				if(newX != playerX) {
					moved = true;

					playerX = newX;
				}
			}
			if(newY >= mapMinY && newY + mapRight <= mapMinY + mapRows * 24) {
				if(newY != playerY) {
					moved = true;

					playerY = newY;
				}
			}
			return moved;
		}
		else {
			return false;
		}
	}


	public final int getMaxHp(short profession) {
		int hp = 0;
		// The hundreds digit picks the formula and the rest is the level; 107 gives 10 * 7 + 10 =
		// 80. Hundreds above 2 give 0.
		int levelIdx = animY[profession] % 100;

		if(animY[profession] / 100 == 0)
			hp = 5 * levelIdx + 10;
		if(animY[profession] / 100 == 1)
			hp = 10 * levelIdx + 10;
		if(animY[profession] / 100 == 2)
			hp = levelIdx + 4;
		if(hp >= 999)
			hp = 999;
		return hp;
	}

	public final int getAttack(short profession) {
		int mp = 0;
		int levelIdx = animY[profession] % 100;
		if(animY[profession] / 100 == 0)
			mp = 6 * levelIdx + 4;
		if(animY[profession] / 100 == 1)
			mp = 12 * levelIdx + 8;
		if(animY[profession] / 100 == 2)
			mp = levelIdx + 3;
		if(mp >= 999)
			mp = 999;
		return mp;
	}

	public final int getDefense(short profession) {
		int def = 0;
		int levelIdx = animY[profession] % 100;
		if(animY[profession] / 100 == 0)
			def = 4 * levelIdx - 3;
		if(animY[profession] / 100 == 1)
			def = 8 * levelIdx - 6;
		if(animY[profession] / 100 == 2)
			def = 5 * levelIdx + 15;
		if(def >= 999)
			def = 999;
		return def;
	}

	public final int getSpeed(short profession) {
		int spd = 0;
		int levelIdx = animY[profession] % 100;
		if(animY[profession] / 100 == 0)
			spd = 4 * levelIdx;
		if(animY[profession] / 100 == 1)
			spd = 8 * levelIdx;
		if(animY[profession] / 100 == 2)
			spd = 15 * levelIdx + 5;
		if(spd >= 999)
			spd = 999;
		return spd;
	}

	public final int getCost(short profession) {
		int cost = 0;
		int levelIdx = animY[profession] % 100;
		if(animY[profession] / 100 == 0)
			cost = 2 * levelIdx + 3;
		if(animY[profession] / 100 == 1)
			cost = 5 * levelIdx + 5;
		if(animY[profession] / 100 == 2)
			cost = 10 * levelIdx + 10;
		if(cost >= 999)
			cost = 999;
		return cost;
	}

	public static Display display;
	public static GameCanvas instance;
	public short playerLevel;
	public short chapter;
	public int frame;
	public static int cellSize = 48;
	public boolean running2 = true;
	public static String itemNames2[] = new String[360];
	public static int depth;
	public static int loadSpeed;
	public static Image img_0x1;
	public static Image tileset[];
	public static short scrollX;
	public static short scrollY;
	public static short mapRows;
	public static short colCount;
	public byte mapData[];
	public static int mapHeight;
	public static int originY;
	public static int mapMinX;
	public static int mapMaxX;
	public static int mapMinY;
	public static int mapMaxY;
	public boolean battleOver;
	public byte hitBoxes[][] = new byte[100][];
	public static short hitBoxCount;
	public static short animY[];
	public static Image playerImg[] = new Image[2];
	public static String statusText;
	public int attack[] = new int[2];
	public int baseDefense[] = new int[2];
	public int agility[] = new int[2];
	public int baseIntellect[] = new int[2];
	public static boolean attacking;
	public static boolean buttonDown;
	public static int keyHeld;
	public static Image backImage;
	public byte inputBuffer[];
	public static byte currentMode;
	public static short partySize = 1;
	public int maxHp[] = new int[2];
	public int baseHp[] = new int[2];
	public int maxMp[] = new int[2];
	public int accumulated[] = new int[2];
	public int level[] = new int[2];
	public int experience[] = new int[2];
	public int cooldown[] = new int[2];
	public static int gold;
	public short itemCounts[] = new short[50];
	public short equipment[][] = new short[2][4];
	public short learnedCount[] = new short[2];
	public short consumables[] = new short[3];
	public static short difficulty;
	public int ammo[] = new int[2];
	public int defenseBonus[] = new int[2];
	public int flashTimers[] = new int[2];
	public static int attackBuff;
	public static int bonusCount;
	public static int bonusGold;
	public byte bagCounts[] = new byte[16];
	public static int playerX;
	public static int playerY;
	public static short playerDir;
	public static short moveStep = 8;
	public static short animFrame;
	public static short mapTop;
	public static short mapRight;
	public static short boardX;
	public static short boardY;
	public static short boardW;
	public static short boardH;
	public static boolean loaded;
	public static short loadIndex;
	public static long playTimeMs;
	public static int bonusA;
	public static int bonusB;
}
