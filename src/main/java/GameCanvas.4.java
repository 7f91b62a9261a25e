import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The entries2 list is kept packed: only the first entryCount2 records of five shorts are live,
 * and deleting shifts later records down, so the drawing order always matches the order of
 * insertion.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public static Display display;
    public static GameCanvas instance;
    public static String[] itemNames2 = new String[360];
    public static Image[] icons;
    public static short scrollX;
    public static short scrollY;
    public static short mapRows;
    public static short colCount;
    public byte[] mapData;
    public static int mapMinX;
    public static int mapMinY;
    public boolean battleOver;
    public short entryCount2;
    public short[] entries2 = new short[300];
    public Vector activeEntries = new Vector();
    public static short[] animH;
    public static short[] animIds;
    public static short lastGain;
    public short[] pairValues = new short[2];
    public static int actingSlot = 0;
    public static byte currentMode;
    public static short partySize = 1;
    public int[] alive = new int[2];
    public int[] slotFlags = new int[2];
    public static int columnIndex;
    public static int lockTimer;
    public int[] maxHp = new int[2];
    public int[] baseHp = new int[2];

    /**
     * The packed value holds an animation row in bits 10 and up (an index into animH and animIds)
     * and two flag bits in bits 8-9. The clip is reset to the full screen before returning.
     */
    public final void drawTile(Graphics graphics, Image image, int x, int y,
			  boolean keepLeft,
			  int packed) {
	int srcY = packed >> 10;
	int flags = (packed >> 8) & 0x3;

	if (null == image) return;
	int imgW = image.getWidth();
	int clipX = x;
	int clipW = animH[srcY];
	// Unless keepLeft is set, the image is shifted left by animH so that its right part shows.
	// That only happens when at least 2 pixels of it remain.
	if (!keepLeft && (imgW - animH[srcY] >= 2)) {
	    clipX = x - animH[srcY];
	    clipW = imgW - animH[srcY];
	}

	graphics.setClip(x, y + animIds[srcY], clipW, getHeight());
	graphics.drawImage(image, clipX, y - animIds[srcY],
			   Graphics.TOP | Graphics.LEFT);

	if ((flags & 0x1) > 0) {
	    graphics.setClip(x, y, clipW, animIds[srcY]);
	    graphics.drawImage(image, clipX, y - animIds[srcY],
			       Graphics.TOP | Graphics.LEFT);
	}

	if ((flags & 0x2) > 0) {
	    graphics.setClip(x, y, clipW, animIds[srcY]);
	    graphics.drawImage(image, clipX, y,
			       Graphics.TOP | Graphics.LEFT);
	}

	graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * A pass with above false draws entries whose layer key is at most layer; a pass with above
     * true draws the rest, so two passes draw each entry exactly once.
     */
    public final void drawEntries(Graphics graphics, int layer, boolean above) {
	// five shorts per entry: type, item id, x, y, layer key
	for (int index = 0; index < entryCount2; index++) {
	    int pos = index * 5;
	    if (above ^ (entries2[pos + 4] > layer))
		continue;

	    int w = 24;
	    int h = 24;
	    String lsTmp1 = "";
	    if (entries2[pos] == -4) {
		w = 26;
		h = 53;
	    }

	    if (entries2[pos] == -11) {
		if (entries2[pos + 1] < 10) {
		    w = 48;
		    h = 48;
		} else {
		    lsTmp1 = itemNames2[entries2[pos + 1]];
		    w = GameMenu.menuFont.stringWidth(lsTmp1);
		    h = GameMenu.menuFont.getHeight();
		}
	    }

	    // Entries fully outside the view on either axis are skipped. The sizes are set first
	    // because label entries measure their text.
	    if ((entries2[pos + 2] <= scrollX - w) ||
		(entries2[pos + 2] >= scrollX + getWidth()))
		continue;

	    if ((entries2[pos + 3] <= scrollY - h) ||
		(entries2[pos + 3] >= scrollY + getHeight()))
		continue;

	    if (entries2[pos] == -11) {
		if (entries2[pos + 1] >= 10) {
		    graphics.setFont(GameMenu.menuFont);
		    drawOutlinedText(graphics, lsTmp1,
			     entries2[pos + 2] - scrollX,
			     entries2[pos + 3] - scrollY,
			     Graphics.TOP | Graphics.LEFT);
		}
	    } else if ((entries2[pos + 1] > 31) &&
		       (entries2[pos] == -4)) {
		getImage(entries2[pos], entries2[pos + 1] - 32);
		graphics.setClip(0, 0, getWidth(), getHeight());
	    } else {
		Image imgTmp = getImage(entries2[pos],
					entries2[pos + 1]);
		int xOff = 0;
		short yOff = (short) getButtonOffset(entries2[pos],
						     entries2[pos + 1]);
		graphics.setClip(entries2[pos + 2] - scrollX,
				 entries2[pos + 3] - scrollY, w, h);

		if (null != imgTmp) {
		    // Transform 2 mirrors the region horizontally.
		    if (entries2[pos] == -8)
			graphics.drawRegion(imgTmp, 0, 0, w, h, 2,
					    entries2[pos + 2] -
					    scrollX - xOff,
					    entries2[pos + 3] -
					    scrollY + yOff,
					    Graphics.TOP |
					    Graphics.LEFT);
		    else {
			graphics.drawImage(imgTmp, entries2[pos + 2]
					   - scrollX - xOff,
					   entries2[pos + 3] -
					   scrollY + yOff,
					   Graphics.TOP | Graphics.LEFT);
		    }
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
	    }
	}
    }

    /**
     * Bit 7 of a tile or of currentMode asks for a horizontal flip; the low 7 bits index icons.
     */
    public final void drawTiles(Graphics graphics, int width, int height, int offsetX,
			   int offsetY, int areaW, int areaH) {
	DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
	int startCol = offsetX / width;
	// Adding 23 covers one extra tile past the visible edge.
	int endCol = (offsetX + areaW - 1 + 23) / width;
	int startRow = offsetY / height;
	int endRow = (offsetY + areaH - 1 + 23) / height;
	// This starts one width to the left because offsetX2 is advanced before each tile is drawn.
	int offsetX2 = (startCol * width) - (scrollX - mapMinX) - width;
	int offsetY2 = (startRow * height) - (scrollY - mapMinY);
	// tiles drawn over a background tile chosen by currentMode
	byte[] specialTiles = {(byte) 127, 50, 51, 52, 53, 54, 55, 56, 57, 58};

	for (int row = startRow; row <= endRow; ++row) {
	    for (int col = startCol; col <= endCol; ++col) {
		byte tile;

		if ((col < colCount) && (row < mapRows) && (col >= 0) &&
		    (row >= 0))
		    tile = mapData[row * colCount + col];
		else
		    tile = 43;

		offsetX2 += width;
		for (int k = 0; k < specialTiles.length; ++k) {
		    if ((specialTiles[k] == (tile & 127)) &&
			((currentMode & 127) < icons.length)) {
			Image image =
			    icons[currentMode & 127];

			if ((currentMode & 0x80) != 0)
			    directGraphics.drawImage(image, offsetX2,
						     offsetY2, Graphics.TOP |
						     Graphics.LEFT,
						     DirectGraphics.FLIP_HORIZONTAL);
			else
			    graphics.drawImage(image, offsetX2, offsetY2,
					       Graphics.TOP | Graphics.LEFT);

			break;
		    }
		}

		Image image = null;
		if ((tile & 127) < icons.length)
		    image = icons[tile & 127];

		if (null != image) {
		    if ((tile & 0x80) != 0)
			directGraphics.drawImage(image, offsetX2, offsetY2,
						 Graphics.TOP | Graphics.LEFT,
						 DirectGraphics.FLIP_HORIZONTAL);
		    else
			graphics.drawImage(image, offsetX2, offsetY2,
					   Graphics.TOP | Graphics.LEFT);
		}
	    }
	    offsetY2 += height;
	    offsetX2 = startCol * width - (scrollX - mapMinX) - width;
	}
    }

    public final void updateEntry(byte[] bArray, boolean add) {
	int pos;
	short obj_id = -1;
	short obj_type = 0;
	if ((bArray[5] & 2) == 0)
	    return;

	if ((bArray[3] & 240) == 240)
	    return;

	// Bits 6-7 of bArray[6] choose the entry type, and bits 0-5 give the item id (0..63).
	// Positions are the column (bArray[10]) and row (bArray[9]) times 24.
	if ((bArray[6] & 192) == 64) {
	    obj_id = -4;
	    obj_type = 24;
	    pos = 24;
	} else if ((bArray[6] & 192) == 128) {
	    obj_id = -8;
	    obj_type = 0;
	    pos = 24;
	} else if ((bArray[6] & 192) == 0) {
	    obj_id = 127;
	    obj_type = 0;
	    pos = 24;
	} else {
	    obj_id = -11;
	    obj_type = 0;
	    pos = -128;
	}
	byte itemID = (byte) (bArray[6] & 0xFFFFFF3F);
	if (itemID > 31 && obj_id == -4) {
	    pos = -24;
	}

	int index1;
	int index2;
	if (!add) { // delete
	    boolean work = true;
	    for (index1 = 0; index1 < entryCount2; index1++) {
		int offset = index1 * 5;
		if ((entries2[offset] != -1) &&
		    (entries2[offset] == obj_id) &&
		    (entries2[offset + 1] == itemID) &&
		    (entries2[offset + 2] == bArray[10] * 24) &&
		    (entries2[offset + 3] == bArray[9] * 24 - obj_type)) {
		    entryCount2--;
		    work = false;
		    break;
		}
	    }
	    if (!work) {
		for (; index1 < entryCount2; index1++) {
		    int offset = index1 * 5;
		    entries2[offset] =
			entries2[offset + 5];
		    entries2[offset + 1] =
			entries2[offset + 1 + 5];
		    entries2[offset + 2] =
			entries2[offset + 2 + 5];
		    entries2[offset + 3] =
			entries2[offset + 3 + 5];
		    entries2[offset + 4] =
			entries2[offset + 4 + 5];
		}
	    }

	} else { // add
	    index2 = entryCount2 * 5;
	    // The store holds at most 60 entries; a further add is ignored.
	    if (index2 < 0 || index2 + 5 > entries2.length)
		return;
	    entries2[index2] = obj_id;
	    entries2[index2 + 1] = itemID;
	    entries2[index2 + 2] = (short) (bArray[10] * 24);
	    entries2[index2 + 3] = (short) (bArray[9] * 24 - obj_type);
	    entries2[index2 + 4] = (short) (bArray[9] * 24 + pos);
	    entryCount2++;
	}
	// This is set after any add or delete attempt, even when nothing matched.
	battleOver = true;
    }

    public final void updateSlot(byte[] bArray) {
	int index;
	for (index = 0; index < partySize; index++) {
	    if (alive[index] != -1 && (slotFlags[index] & 1) == 0)
		break;
	}

	// bArray[7] becomes 2 when no living slot lacks flag bit 0, and 1 otherwise.
	if (index == partySize) {
	    actingSlot = 0;
	    bArray[7] = 2;
	} else {
	    bArray[7] = 1;
	    advanceCursor();
	}
    }

    /**
     * At least one slot must have alive not equal to -1, or this never ends. updateSlot calls it
     * only after finding such a slot.
     */
    public final void advanceCursor() {
	do {
	    columnIndex++;
	    if (columnIndex >= partySize) {
		columnIndex = (byte) 0;
	    }
	} while (alive[columnIndex] == -1);
    }

    public final int countSlots() {
	int count = 0;
	for (int i = 0; i < partySize; i++) {
	    if (alive[i] != -1) {
		count++;
	    }
	}
	return count;
    }

    /**
     * The gain is capped at the remaining headroom, and bit 15 is then set on the result. For
     * example, with max 100, base 90 and amount 25, the gain is 10, base becomes 100, and the
     * return value is 10 | 0x8000, which is -32758 as a short.
     */
    public final short addEnergy(int amount) {
	lastGain = (short) amount;
	if (lastGain > (maxHp[lockTimer] - baseHp[lockTimer])) {
	    lastGain = (short) (maxHp[lockTimer] - baseHp[lockTimer]);
	}
	baseHp[lockTimer] += lastGain;
	lastGain |= 0x8000;
	return lastGain;
    }
}
