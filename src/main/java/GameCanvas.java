/*
 * Runs the game screen: a thread requests a repaint every frameDelayMs while the canvas is shown,
 * and paint turns the pending key into at most one action per frame before drawing. Keys go to map
 * walking through handleKey, collidesAt and tryMove, or, while a visible event record sits on the
 * activeEntries stack, to handleInput for that record. Records come from loadMap for each map, are
 * pushed by collectMatching, started once by processAction, drawn by renderScene, advanced by
 * processPacket and handleSelection, and removed once bit 0 of byte 5 is set. Party stats,
 * inventory, combat formulas, levelling and the single save record all share this instance's
 * fields, so saveGame must write them in the order loadGame reads them.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Game screen and thread that also holds party, inventory and battle state. Event records are byte
 * arrays: byte 4 is the record type, byte 5 a bit-flag field, and bytes 0 and 1 are links to other
 * entries, with -1 meaning none.
 *
 * Holds both characters' stats, items and skills, and handles combat math, levelling, item use and
 * saving. Per-character arrays are indexed by 0 or 1.
 */
public class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Screen switcher; paint calls setCurrent on it when key -6 opens GameMenu.
   */
  public static Display display;
  /**
   * Set by the constructor, after the repaint thread has already started.
   */
  public static GameCanvas instance;
  public short chapter;
  public short lastChapter;
  public int frameCount;
  /**
   * Pending key from keyPressed; 48 (KEY_NUM0) stands for no key, so paint resets it to 48 once a
   * key has been handled.
   */
  public static int keyCode = 48;
  /**
   * Key seen by the previous paint; while keyCode still equals it, the key counts as held.
   */
  public static int heldKey = 48;
  /**
   * Cleared by keyPressed and set by keyReleased; paint keeps keyCode while it is false so a held
   * key can repeat.
   */
  public boolean keyUp = true;
  /**
   * Time heldKey last changed; paint repeats a held key once more than 300 ms have passed since
   * then.
   */
  public static long lastKeyTime;
  public static int gameState;
  public static String[] contentForShow = new String[360];
  public static String[] menuTexts = new String[50];
  public static int viewWidth;
  public static int viewHeight;
  public static Image frameImage;
  public static Image[] anim;
  public static short scrollX;
  public static short scrollY;
  public static short mapHeight;
  public byte[] mapData;
  public static int layerCount;
  public static int mapCols;
  public static int mapMinX;
  public static int offsetX;
  public static int mapMinY;
  public static int offsetY;
  /**
   * Asks the next paint to redraw map, sprites and player; drawScene clears it, and without it
   * only the active record is drawn.
   */
  public boolean fullRedraw;
  public short eventIndex;
  public short[] flags = new short[300];
  public static short flagCount;
  /**
   * Start trigger rows of the current map, read by loadMap and checked by runTriggers.
   */
  public byte[][] startTriggers;
  /**
   * Number of live rows in entries; loadMap resets it and keeps only records of the current map or
   * global ones.
   */
  public static short entryCount;
  public byte[][] entries = new byte[100][];
  /**
   * Stack of records in play with the last element on top; collectMatching pushes, and handleEvent
   * and drawActiveEntry remove any record whose byte 5 has bit 0 set.
   */
  public Vector activeEntries = new Vector();
  public static short eventCount;
  public short[] variables = new short[540];
  public byte[][] savedEntries = new byte[100][];
  public static short savedEntryCount;
  public static short[] itemIds;
  public static short[] equipIds;
  public static short[] skillIds;
  public static short[] enemyIds;
  public static Image[] faceImages = new Image[2];
  public static int selectedIndex;
  public static short cursorX;
  public static short cursorY;
  public short[] heroHp = new short[2];
  public static int money;
  public static short heroLevel;
  public short[] heroMp = new short[2];
  public static short heroCount;
  public static int showIdx;
  public static String messageText;
  public static String titleText;
  public static int messageX;
  public static int messageY;
  public static boolean messageShown;
  public int[] heroAttack = new int[2];
  public int[] heroDefense = new int[2];
  public int[] heroSpeed = new int[2];
  public int[] heroMaxHp = new int[2];
  public static boolean inBattle;
  public static boolean battleWon;
  public static boolean escaped;
  public static boolean bossBattle;
  public static boolean soundOn;
  public static int battleState;
  public static int battleTurn;
  public static int battleTarget;
  public static int battleCounter = 0;
  public int[] enemyHp = new int[3];
  public static short enemyCount;
  // successor and predecessor of 0, 1, 2 in a cycle of three
  public int[] nextIndex = {1, 2, 0};
  public int[] prevIndex = {2, 0, 1};
  public static int dataLength;
  public static byte[] resourceData;
  public static int animTimer;
  public static short moveStep;
  public static short moveSpeed = 4;
  public static short moveCount;
  public static Image heroImage;
  public static Image background;
  public static short[] npcData;
  public static int[] colorTable;
  public byte[] saveData;
  public static int saveSlot;
  public static boolean firstRun = true;
  public static String[] specialNames = {"\u9b3c\u773c", "\u9ed1\u66dc"};
  public static short storyStep = 1;
  public int[] heroX = new int[2];
  public int[] heroY = new int[2];
  public static int targetX;
  public static int targetY;
  public static int targetDir;
  public int[] heroExp = new int[2];
  public int[] heroNextExp = new int[2];
  public int[] heroMagic = new int[2];
  public int[] heroAgility = new int[2];
  public int[] heroState = new int[2];
  public int[] heroWeapon = new int[2];
  public int[] heroArmor = new int[2];
  public static int shopIndex;
  public short[] inventory = new short[50];
  public short[][] heroEquipment = new short[2][4];
  public short[] heroSkillCount = new short[2];
  public short[] enemyTypes = new short[3];
  public static short listTop;
  public int[] heroMaxMp = new int[2];
  public int[] heroBaseAttack = new int[2];
  public int[] heroBaseDefense = new int[2];
  public static int damage;
  public static int healAmount;
  public static int critChance;
  public byte[] keyBuffer = new byte[16];

  public static short chapter_0;
  public static short chapter_1;
  public static short chapter_2;
  public static short chapter_3;
  public static short chapter_4;
  public static short chapter_5;
  public static short chapter_6;
  public static short chapter_7;
  public static short chapter_8;
  public static short chapter_9;
  public static short chapter_10;
  public static short chapter_11;
  public static short chapter_12;
  public static short chapter_13;
  public static short chapter_14;
  public static short chapter_15;
  public static short chapter_16;

  static {
    chapter_0 = 0;
    chapter_1 = 1;
    chapter_2 = 2;
    chapter_3 = 3;
    chapter_4 = 4;
    chapter_5 = 5;
    chapter_6 = 6;
    chapter_7 = 7;
    chapter_8 = 8;
    chapter_9 = 9;
    chapter_10 = 10;
    chapter_11 = 11;
    chapter_12 = 12;
    chapter_13 = 13;
    chapter_14 = 14;
    chapter_15 = 15;
    chapter_16 = 16;
  }

  public static final short[] chapterTextIds = {336, 337, 338, 339, 340, 341, 342, 343, 344, 345, 346, 347, 348,
      349, 350, 351, 352};
  public short[][] heroSkills = new short[2][30];

  public static final byte[] DIRECTION_DELTA;

  static {
    DIRECTION_DELTA = new byte[] {0, 0, 0, 0, 0, 0, 0, 4, -4, 5, 10, 10, -10, 16, -16, 25, 30};
  }

  public byte[] collisionMap;
  public static int playerXInAmap;
  public static int playerYInAmap;
  public static short playerDirection;
  public static short tileStep = 8;
  public static short playerFrame;
  public static short playerAnim;
  public static short playerWidth;
  public static short playerHeight;
  public static short bodyY;
  public static short playerOffsetX;
  public static short bodyH;
  public static boolean playerMoving;
  public static short stepCount;
  /**
   * Set by showNotify and cleared by hideNotify; run requests repaints only while it is true.
   */
  public static boolean visible = false;
  public static boolean paused = false;
  public static int loadProgress;
  public static long gamePlayTime;
  public static long lastGamePlayTime = 0L;
  public static int shakeX;
  public static int shakeY;
  /**
   * Minimum time in ms between repaint requests from run.
   */
  public static short frameDelayMs = 150;
  public int waitCounter = 0;
  public int waitLimit;

  /**
   * Starts the repaint thread before instance is assigned; run only reads the static visible flag
   * and calls repaint, so it does not need instance.
   */
  public GameCanvas() {
    new Thread(this).start();
    instance = this;
  }

  /**
   * Spins on Thread.yield until frameDelayMs has passed, then asks for a repaint if shown; with
   * 150 ms that is at most about six or seven requests a second. The loop never exits.
   */
  public final void run() {
    while (true) {
      long lastUpdateTime = System.currentTimeMillis();
      while (System.currentTimeMillis() - lastUpdateTime < frameDelayMs) {
        Thread.yield();
      }
      if (visible) {
        repaint();
      }
    }

  }

  /**
   * Sends the key to the topmost visible record when one exists and returns false, so paint draws
   * and stops. Otherwise handleKey walks the map, and true comes back only when its result has bit
   * 1 set, which lets paint go on to the soft-key and hit-box checks.
   */
  public final boolean checkKey(int key) {
    if (hasVisibleEntry()) {
      if (handleEvent(key))
        fullRedraw = true;
      return false;
    } else {
      int action = handleKey(key);
      if ((action & 2) != 0) {
        return true;
      }
    }
    return false;
  }

  public final void keyPressed(int key) {
    keyUp = false;
    // Only the newest key is kept; a second press before paint runs replaces the first.
    keyCode = key;
    // Repaints at once rather than waiting for the thread's next tick.
    repaint();
  }

  public final void keyReleased(int key) {
    keyUp = true;
  }

  public final void hideNotify() {
    visible = false;
  }

  public final void showNotify() {
    visible = true;
    // Another screen such as GameMenu may have covered the canvas, so the whole map is drawn
    // again.
    this.fullRedraw = true;
    // A key pressed on the other screen is dropped instead of being acted on here.
    keyCode = 48;
    System.gc();
    repaint();
  }

  /**
   * Splits on the two-character marker "/n" (slash then n), not on a newline. Index 1 gives the
   * part after it and any other index the part before: for "abc/nxyz" index 0 gives "abc" and 1
   * gives "xyz". Without the marker, index 1 gives the whole string and any other index "". Lists
   * show part 1 as the name, and renderScene passes part 0 to drawNotice.
   */
  public static final String splitText(String info, int index) {
    int itemlen = info.indexOf("/n");
    String ret0 = "";
    String ret1 = info;
    if (-1 == itemlen) {
      return index == 1 ? ret1 : ret0;
    }

    ret0 = info.substring(0, itemlen);
    // Adding 2 skips both marker characters.
    ret1 = info.substring(itemlen + 2);

    return index == 1 ? ret1 : ret0;
  }

  /**
   * Here 48 serves as the idle key code and heldKey holds the last key seen. A new key acts at
   * once, a held one repeats once it has been down over 300 ms, and anything else becomes 48.
   */
  public final void paint(Graphics graphics) {
    // Key acted on in this frame; stays 48 when nothing is new or repeating.
    int lastKey = 48;

    if (heldKey != keyCode) {
      lastKey = heldKey = keyCode;
      lastKeyTime = System.currentTimeMillis();
    } else if (System.currentTimeMillis() - lastKeyTime > 300) {
      // a held key repeats once it has been down for 300 ms
      lastKey = heldKey;
    } else {
      lastKey = 48;
    }
    if (lastKey != 48) {
      // Play time grows only on frames that act on a key: each adds the time since the last such
      // frame, but a gap of 10 s or more adds a flat 5 s. A 3 s pause adds 3000 ms, a 40 s pause
      // 5000 ms; saveGame stores the total.
      if ((System.currentTimeMillis() - lastGamePlayTime) < 10000)
        playTimeMs += (System.currentTimeMillis() - lastGamePlayTime);
      else
        playTimeMs += 5000;
      lastGamePlayTime = System.currentTimeMillis();
    }
    // When a record took the key or walking was refused, keyCode returns to 48, so the next paint
    // sees it differ from heldKey and resets heldKey too; a held key therefore acts only once in
    // dialogs and lists.
    if (!checkKey(lastKey)) {
      keyCode = 48;
      drawScene(graphics);
      return;
    }

    if (lastKey == -6) {

      // Key -6 leaves the map for GameMenu, handing it this canvas as resumeScreen; nothing is
      // drawn here in that frame.
      GameMenu gameMenu = new GameMenu();

      gameMenu.resumeScreen = this;

      gameMenu.updateMenuLabels();

      display.setCurrent(gameMenu);

      return;

    }
    // KEY_NUM5 on map 0 or 2, on the spot (168, 192) and facing direction 3 (set by UP in
    // handleKey), opens the crafting screen: a fresh record of type 0x18 (24), which renderScene
    // draws as three ingredient boxes.
    if (lastKey == Canvas.KEY_NUM5 && (currentMap == 0 || currentMap == 2) && playerX == 168
        && playerY == 192 && playerDir == 3) {

      // 27 bytes is the record size loadMap also uses, so every byte index the handlers read
      // exists.
      byte[] event = new byte[0x1b];
      setPacketHeader(event, (byte) 0xfb, (byte) 0x18);
      event[7] = 0;
      collectMatching(event);
      lastKey = keyCode = 48;

    } else if (lastKey == -7) {
      // Key -7 opens the status screen, record type 0x0b (11).
      byte[] event = new byte[0x1b];
      setPacketHeader(event, (byte) 0xfb, (byte) 0x0b);
      event[7] = 0;
      collectMatching(event);
      lastKey = keyCode = 48;
    }

    // With flag 8 the test point stays on the body centre and with 4 it moves one moveStep ahead
    // in playerDir, so the first call fires type-8 boxes the player stands in and the second
    // type-4 boxes in front. A true result skips drawing; the pushed records show on the next
    // frame.
    if (lastKey == -5 || lastKey == -6) {
      if (collidesAt(playerDir, playerX, playerY, 8))
        return;
      if (collidesAt(playerDir, playerX, playerY, 4))
        return;
    }
    drawScene(graphics);
    // keyUp is false while a key is held, so keyCode is kept and the next paint can repeat it.
    // It is cleared once the key is released.
    if (keyUp) {
      keyCode = 48;
    }
  }

  /**
   * fullRedraw redraws the whole map. Sprites are drawn in two passes split at the player's
   * base y, with the player between them. Any exception drops the rest of the frame.
   */
  public final void drawScene(Graphics graphics) {
    try {
      if (fullRedraw) {
        fullRedraw = false;
        // Offsets are map pixels from the map window's top-left corner; 24 is the tile size in
        // both axes.
        drawTiles(graphics, 24, 24, scrollX - mapMinX, scrollY - mapMinY,
            getWidth(),
            getHeight());
        // Sprites whose layer key is at or above the player's foot line (playerY + bodyY + bodyH)
        // go first, behind the player.
        drawEntries(graphics, playerY + bodyY + bodyH, false);
        drawPlayer(graphics);
        // Then those with a larger key, in front of the player.
        drawEntries(graphics, playerY + bodyY + bodyH, true);
      }
      // The active record is drawn every frame, with or without the map.
      drawActiveEntry(graphics);
    } catch (Exception exception) {
    }
  }

  public final Image getImage(int kind, int index) {
    // For these codes the low 7 bits of index pick the icon.
    if (kind == 127 || kind == -8) {
      return icons[index & 0x7F];
    } else if (kind == -4) {
      return backImage;
    } else if (kind == -5) {
      return heroImage;
    }
    // Any other kind gives null; callers then draw nothing, and a dialog leaves no room for a
    // face.
    return null;
  }

  /**
   * Frames sit in one vertical strip, so a negative y offset moves the chosen frame into a clipped
   * window: kind -5 frames are 52 px tall and -4 frames 53 px, so frame 3 of kind -5 is at -156.
   * Other kinds use offset 0.
   */
  public final int getFrameOffset(int kind, int index) {
    if (kind == -5) {
      return -52 * index;
    } else if (kind == -4) {
      return -53 * index;
    }
    return 0;
  }

  /**
   * Loads chapter 0, map 0 through setStage, then fires the start triggers listed for position (0,
   * 0).
   */
  public final void resetView() {
    setStage(0, 0);
    runTriggers(0, 0);
  }

  /**
   * Wraps text from textOffset to maxWidth. A '\n' ends the line and is consumed. A character that
   * would overflow is left for the next call. A '\r' is not appended, but its width still counts.
   * Returns null only when nothing is left to show.
   */
  public static final String nextLine(int index, int maxWidth) {
    // textOffset is static and shared, so every caller resets it to 0 before wrapping a new text.
    String lines = stringTable[index];
    int start = textOffset;
    int total = 0;
    StringBuffer temp = new StringBuffer();
    int i;
    for (i = start; i < lines.length(); i++) {
      if (lines.charAt(i) == '\n') {
        textOffset = i + 1; // skip '\n'
        return temp.toString();
      }
      // Example: with maxWidth 20 and 8-pixel characters two fit (16), the third would reach 24,
      // so two are returned and textOffset points at the third.
      int width = GameMenu.menuFont.charWidth(lines.charAt(i));
      if (total + width > maxWidth) {
        textOffset = i; // return index of the char that exceeds dialogue width.
        return temp.toString();
      } else {
        if (lines.charAt(i) != '\r')
          temp.append(lines.charAt(i));
        total += GameMenu.menuFont.charWidth(lines.charAt(i));
      }
    }

    textOffset = i;
    if (total > 0)
      return temp.toString();

    return null;
  }

  /**
   * True once textOffset has reached the end of the text.
   */
  public static final boolean isLineEnd(int index) {
    return stringTable[index].length() == textOffset ? true : false;
  }

  public final boolean handleEvent(int key) {
    if (activeEntries.size() <= 0)
      return false;
    byte[] temp;
    int i = activeEntries.size() - 1;
    // the topmost entry that is not hidden, or the bottom one
    do {
      temp = (byte[]) activeEntries.elementAt(i);
      i--;
    } while ((temp[5] & 8) != 0 && i >= 0);
    // checkKey calls this only when hasVisibleEntry is true, so the loop above always stops on a
    // record that is not hidden.
    boolean res = handleInput(temp, key);
    // Finished records are removed at any depth, not just the one that took the key; scanning from
    // the top keeps removal from skipping indexes.
    for (i = activeEntries.size() - 1; i >= 0; i--) {
      if ((((byte[]) activeEntries.elementAt(i))[5] & 1) != 0)
        activeEntries.removeElementAt(i);
    }
    // Battles and lists never ask for a map redraw from here.
    if (temp[4] == 3 || temp[4] == 8)
      res = false;
    return res;

  }

  public final void drawActiveEntry(Graphics graphics) {

    byte[] event;
    int i = 0;
    if (activeEntries.size() <= 0)
      return;
    i = activeEntries.size() - 1;
    // the topmost entry that is not hidden, or the bottom one
    do {
      event = (byte[]) activeEntries.elementAt(i);
      i--;
    } while ((event[5] & 8) != 0 && i >= 0);
    // When every record is hidden, the loop ends on the bottom one, which is then skipped.
    if ((event[5] & 8) != 0)
      return;

    boolean flag = renderScene(graphics, event);
    // The type is read before removal, since the record may leave the stack below.
    byte entryType = event[4];
    for (i = activeEntries.size() - 1; i >= 0; i--) {
      if ((((byte[]) activeEntries.elementAt(i))[5] & 1) != 0)
        activeEntries.removeElementAt(i);
    }
    // A non-battle record that ended in this frame lets the next record draw at once, so a chain
    // of records that end immediately is run through in one paint; the recursion depth equals the
    // length of that chain.
    if ((flag == true) && entryType != 3) {
      drawActiveEntry(graphics);
    }
  }

  /**
   * Starts the record through processAction on its first frame (bit 4 clear), then draws its
   * screen over the map. Returns true when the record ended in this frame, so the next one may be
   * drawn at once.
   */
  public final boolean renderScene(Graphics g, byte[] record) {
    // processAction runs once per record because it sets bit 4; a true result means the record
    // ended at once, so it is marked finished and not drawn.
    if ((record[5] & 0x10) == 0 && processAction(record)) {
      record[5] |= 1;
      return true;
    }
    int w = getWidth();
    int h = getHeight();
    int lineH = GameMenu.menuFont.getHeight();
    g.setFont(GameMenu.menuFont);
    g.setClip(0, 0, w, h);
    if (record[4] == 2) {
      // Byte 12 counts processPacket's calls, one at the start and one per confirm, so it names
      // the page; textOffset is left at that page's end for handleInput's isLineEnd test.
      int top = h - 4 * (lineH + 2) - 16;
      g.setColor(0x023240);
      g.fillRect(0, top, w, h - top);
      drawFramedBox(g, 0, top, w - 1, h - 1);
      g.setClip(0, 0, w, h);
      // Without a picture the text keeps clear of the 16-pixel corner pieces at both ends.
      int textX = 18;
      int lineW = w - textX - 16;
      // Bytes 13 and 14 are the face kind and frame, from loadMap's face byte or from the code
      // that built the record.
      Image face = getImage(record[13], record[14]);
      if (face != null) {
        // Clip height matches the frame height getFrameOffset steps by: 53 for kind -4, 52 for -5,
        // else one 24-pixel icon.
        g.setClip(8, top + 8, 26, record[13] == -4 ? 53 : record[13] == -5 ? 52 : 24);
        g.drawImage(face, 8, top + 8 + getFrameOffset(record[13], record[14]), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, w, h);
        textX = 40;
        lineW = w - textX - 14;
      }
      // Byte 16 is the stringTable index of the text.
      int id = record[16] & 0xff;
      textOffset = 0;
      // Skips the lines of earlier pages: page 3 wraps and drops the first 8 lines.
      for (int n = 0; n < ((record[12] & 0xff) - 1) * 4; n++)
        nextLine(id, lineW);
      g.setColor(0xFFFFFF);
      // At most four lines per page; a null from nextLine means the text ran out, so later rows
      // stay empty.
      for (int n = 0; n < 4; n++) {
        String line = nextLine(id, lineW);
        if (line != null)
          g.drawString(line, textX, top + 8 + n * (lineH + 2), Graphics.TOP | Graphics.LEFT);
      }
      return false;
    }
    // A shop record draws nothing itself; its buy or sell list is pushed above it.
    if (record[4] == 15)
      return false;
    if (record[4] != 8 && record[4] != 11 && record[4] != 24 && record[4] != 3) {
      // No code gives this type behaviour, so it ends at once.
      record[5] |= 1;
      return true;
    }
    // The remaining types (list, status, crafting, battle) cover the whole screen.
    g.setColor(0x023240);
    g.fillRect(0, 0, w, h);
    g.setColor(0xFFFFFF);
    // List layout: byte 11 holds the row count, and row r uses byte 12 + 2r as listNames index and
    // 13 + 2r as item slot; byte 1 links to the owner record's id.
    if (record[4] == 8) {
      byte[] owner = findEntry(record[1]);
      boolean shop = owner != null && owner[4] == 15;
      // A shop's list is titled with its side, buy or sell.
      String title = shop ? (shopSide == 0 ? "购买" : "卖出") : listTitle;
      g.drawString(title, w / 2, 3, Graphics.TOP | Graphics.HCENTER);
      if (shop)
        g.drawString(gold + " G", w - 4, 3, Graphics.TOP | Graphics.RIGHT);
      drawDoubleLine(g, 0, lineH + 6, w - 1, lineH + 6);
      drawDoubleLine(g, 0, 134, w - 1, 134);
      if (record[11] == 0) {
        g.setColor(0xFFFFFF);
        g.drawString(emptyMessage, w / 2, listTop, Graphics.TOP | Graphics.HCENTER);
        return false;
      }
      int rowH = lineH + 6;
      // Only rows scrollOffset to scrollOffset + visibleRows − 1 are drawn, each rowH apart from
      // listTop.
      for (int r = scrollOffset; r < record[11] && r < scrollOffset + visibleRows; r++) {
        int y = listTop + (r - scrollOffset) * rowH;
        if (r == cursorIndex)
          drawLineBox(g, 4, y - 3, w - 5, y + rowH - 4);
        g.setColor(0xFFFFFF);
        g.drawString(splitText(listNames[record[12 + 2 * r]], 1), 10, y, Graphics.TOP | Graphics.LEFT);
        if (shop) {
          // Selling pays half, as handleSelection takes it.
          int price = shopPrice(record[13 + 2 * r], owner);
          g.drawString((shopSide == 0 ? price : price / 2) + " G", 10 + priceX, y, Graphics.TOP | Graphics.LEFT);
        }
      }
      // The notice area under the list shows part 0 of the cursor row's name text.
      if (cursorIndex >= 0 && cursorIndex < record[11])
        drawNotice(g, splitText(listNames[record[12 + 2 * cursorIndex]], 0), title);
      return false;
    }
    if (record[4] == 11) {
      // statusMember picks the member shown; handleInput toggles it with LEFT and RIGHT.
      int m = statusMember;
      int y = 8;
      int rowH = lineH + 4;
      g.drawString(characterNames[m] + "  " + level[m], 10, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(gold + " G", w - 10, y, Graphics.TOP | Graphics.RIGHT);
      drawDoubleLine(g, 0, y + rowH, w - 1, y + rowH);
      g.setColor(0xFFFFFF);
      y += rowH + 6;
      g.drawString("HP:" + currentHp[m] + "/" + maxHp[m], 10, y, Graphics.TOP | Graphics.LEFT);
      g.drawString("MP:" + currentMp[m] + "/" + maxMp[m], 10, y + rowH, Graphics.TOP | Graphics.LEFT);
      y += 2 * rowH;
      // attack, defense, speed and magic, each with its equipment bonus and buff
      g.drawString(attack[m] + "+" + (attackBonus[m] + attackBuff), 10, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(baseDefense[m] + "+" + (defenseBonus[m] + defenseBuff), w / 2, y, Graphics.TOP | Graphics.LEFT);
      g.drawString("" + agility[m], 10, y + rowH, Graphics.TOP | Graphics.LEFT);
      g.drawString(baseIntellect[m] + "+" + (magicBonus[m] + magicBuff), w / 2, y + rowH, Graphics.TOP | Graphics.LEFT);
      g.drawString("" + experience[m], 10, y + 2 * rowH, Graphics.TOP | Graphics.LEFT);
      y += 3 * rowH;
      drawDoubleLine(g, 0, y, w - 1, y);
      g.setColor(0xFFFFFF);
      // Slot value -1 means empty, as resetState sets it; other values index itemIds.
      for (int k = 0; k < 3; k++) {
        if (equipment[m][k] >= 0)
          g.drawString(splitText(stringTable[itemIds[equipment[m][k]]], 1), 10, y + 6 + k * rowH, Graphics.TOP | Graphics.LEFT);
      }
      return false;
    }
    // Crafting screen: each non-zero ingredient slot shows its item's name.
    if (record[4] == 24) {
      for (int k = 0; k < 3; k++) {
        int y = 30 + k * (lineH + 16);
        drawLineBox(g, 20, y, w - 21, y + lineH + 8);
        if (ingredients[k] != 0) {
          g.setColor(0xFFFFFF);
          g.drawString(splitText(stringTable[itemIds[ingredients[k]]], 1), w / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
      }
      return false;
    }
    // A battle: byte 7 holds its state, actionFrames counts the frames of an action.
    if (record[7] == 0) {
      // Battle start (state 0) clears every member's acted flag; nextTurn then chooses state 1 or
      // 2.
      for (int m = 0; m < partySize; m++)
        slotFlags[m] = 0;
      nextTurn(record);
    }
    // Damage is worked out once, on the first frame of state 6.
    if (record[7] == 6 && actionFrames == 0) {
      if (actionType == ACTION_7 || actionType == ACTION_8 || actionType == ACTION_13 || actionType == ACTION_14) {
        // The healing skills go on to the choice of an ally, which handleInput applies.
        record[7] = 14;
        targetMember = actingMember;
      } else
        damage = calcPlayerDamage(record[11], actionType);
    }
    // The effect of an item or healing skill (state 11), or an attack that left enemies standing,
    // ends the member's action.
    boolean acted = record[7] == 11 && ++actionFrames >= 3;
    // After three frames in state 6 the damage is applied to the chosen position, or to every
    // living enemy when targetEnemy has high bits.
    if (record[7] == 6 && ++actionFrames >= 3) {
      int left = 0;
      for (int p = 0; p < 3; p++) {
        int k = cyclePrev[p];
        // High bits in targetEnemy mean every living enemy is hit.
        if (enemyHealth[k] > 0 && ((targetEnemy & 0xF0) != 0 || p == targetEnemy)) {
          enemyHealth[k] -= damage;
          if (enemyHealth[k] <= 0) {
            enemyHealth[k] = 0;
            // Each kill adds the experience of the code in byte 11, which all enemies of the
            // battle share.
            battleExperience += enemyExperience(record[11]);
          }
        }
        if (enemyHealth[k] > 0)
          left++;
      }
      // No enemy left: outcome 0 in cursorIndex tells processPacket the battle was won, and
      // returning true lets the next record draw at once.
      if (left == 0) {
        cursorIndex = 0;
        record[5] |= 1;
        processPacket(record);
        return true;
      }
      acted = true;
    }
    // Marks the member as having acted this round; nextTurn then picks the next one or hands over
    // to the enemies.
    if (acted) {
      slotFlags[actingMember] |= 1;
      nextTurn(record);
      actionFrames = 0;
    }
    // Enemy phase (state 2): on its first frame each living enemy position hits the next living
    // member in turn, and damage keeps the total. Example: two enemies, party of two, actingMember
    // 0: the first hits member 1 and the second member 0.
    if (record[7] == 2) {
      if (actionFrames == 0) {
        damage = 0;
        int m = actingMember;
        for (int p = 0; p < 3; p++) {
          if (enemyHealth[cyclePrev[p]] <= 0 || countAlive() == 0)
            continue;
          do {
            if (++m >= partySize)
              m = 0;
          } while (alive[m] == -1);
          int hit = calcEnemyDamage(record[11], (short) 0, m);
          currentHp[m] -= hit;
          if (currentHp[m] <= 0) {
            currentHp[m] = 0;
            alive[m] = -1;
          }
          targetMember = m;
          damage += hit;
        }
      }
      // Three frames later the party is checked: with no member alive, outcome 1 goes to
      // processPacket.
      if (++actionFrames >= 3) {
        if (countAlive() == 0) {
          cursorIndex = 1;
          record[5] |= 1;
          processPacket(record);
          return true;
        }
        for (int m = 0; m < partySize; m++)
          slotFlags[m] = 0;
        // If the member whose turn it was went down, the turn moves to the next living one.
        if (alive[actingMember] == -1)
          nextMember();
        // Back to command choice for a new round.
        record[7] = 1;
        actionFrames = 0;
      }
    }

    // drawStatusBars fills the whole screen first, so it must come before every other battle
    // drawing.
    drawStatusBars(g);
    g.setClip(0, 0, w, h);
    // The enemy row starts under the status boxes: an 8 px margin, three lines and a 4 px gap.
    int top = 8 + 3 * lineH + 4;
    g.drawImage(GameMidlet.imageCache[7], w / 2, top, Graphics.TOP | Graphics.HCENTER);
    // Toggles each frame while a target is being chosen, so the marker blinks.
    if (record[7] == 3)
      blinkOn = !blinkOn;
    // Every enemy shares one picture, so one frame width positions them all.
    int frameW = frameWidths[enemyPicture >> 10];
    for (int p = 0; p < 3; p++) {
      if (enemyHealth[cyclePrev[p]] <= 0)
        continue;
      // Centres each enemy in its third of the screen: w 176 and frameW 40 give x = 58 + 9 = 67
      // for position 1.
      int x = p * w / 3 + (w / 3 - frameW) / 2;
      boolean hit = record[7] == 6 && ((targetEnemy & 0xF0) != 0 || p == targetEnemy);
      // An enemy being hit is drawn with keepLeft false, which in drawTile shifts the image to its
      // right-hand part.
      drawTile(g, enemyImages[0], x, top + 20, !hit, enemyPicture);
      if (hit) {
        g.drawImage(GameMidlet.imageCache[8], x + frameW / 2, top + 20, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFF00);
        g.drawString("" + damage, x + frameW / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
      }
      if (record[7] == 3 && blinkOn && p == targetEnemy)
        g.drawImage(GameMidlet.imageCache[10], x + frameW / 2, top + 8, Graphics.TOP | Graphics.HCENTER);
    }
    // Marker over the acting member in state 1 or the chosen ally in state 14; each member owns
    // half the width.
    if (record[7] == 1 || record[7] == 14)
      g.drawImage(GameMidlet.imageCache[11], (record[7] == 1 ? actingMember : targetMember) * w / 2 + w / 4, 0,
          Graphics.TOP | Graphics.HCENTER);
    if (record[7] == 2 || record[7] == 11) {
      // The hit taken, or the HP (bit 15) or MP that an item or healing skill gave.
      g.setColor(record[7] == 2 ? 0xFF4040 : 0x40FF40);
      g.drawString(record[7] == 2 ? "-" + damage : ((amount & 0x8000) != 0 ? "HP:+" : "MP:+") + (amount & 0x7FFF),
          targetMember * w / 2 + w / 4, top, Graphics.TOP | Graphics.HCENTER);
    }
    // Command icons: actionLimit boxes 36 px apart and centred, icon a cut 24·a pixels down one
    // strip. With w 176 and 4 commands the icons start at x 22, 58, 94 and 130.
    if (record[7] == 1) {
      for (int a = 0; a < actionLimit; a++) {
        int x = (w - actionLimit * 36) / 2 + a * 36 + 6;
        g.setClip(x, h - 32, 24, 24);
        g.drawImage(GameMidlet.imageCache[6], x, h - 32 - 24 * a, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, w, h);
        if (a == actionIndex[actingMember])
          drawLineBox(g, x - 3, h - 35, x + 26, h - 6);
      }
    }
    return false;
  }

  public final void clearEntries() {
    eventCount = 0;
    activeEntries.removeAllElements();
  }

  /**
   * True when any record on the stack has bit 3 of byte 5 clear.
   */
  public final boolean hasVisibleEntry() {
    for (int i = 0; i < activeEntries.size(); i++) {
      if ((((byte[]) activeEntries.elementAt(i))[5] & 8) == 0)
        return true;
    }
    return false;
  }

  /**
   * Looks first in the stack for a record with this id in byte 2 that belongs to the current map
   * or is global (high nibble F in byte 3), then in the map's loaded entries by id alone. The
   * first match wins; null when none has that id.
   */
  public final byte[] findEntry(byte type) {

      for (int i = 0; i < activeEntries.size(); i++) {
          byte[] event = (byte[]) activeEntries.elementAt(i);
        if (event[2] == type && (event[3] == currentMap || (event[3] & 0xf0) == 0xf0)) {
          return event;
        }
      }

        for (int i = 0; i < entryCount; i++) {
            if (entries[i][2] == type) {
          return entries[i];
        }
      }

    return null;
  }

  /**
   * Each startTriggers row is unsigned x, unsigned y, then entry types. Only entries that are not
   * hidden are collected.
   */
  public final void runTriggers(int playerXInAmap , int playerYInAmap) {

    for (int i = 0; i < startTriggers.length; i++) {
      if (playerXInAmap == (startTriggers[i][0] & 0xff)) {
        if (playerYInAmap == (startTriggers[i][1] & 0xff)) {
          for (int j = 0; j < startTriggers[i].length - 2; j++) {
            // Each trigger byte after x and y is a record id resolved through findEntry.
            byte[] event = findEntry(startTriggers[i][2 + j]);
            if ((event[5] & 8) == 0) {
              collectMatching(event);
            }
          }
        }
      }
    }
  }

  /**
   * Gives each record that is not hidden its map sprite; updateEntry itself skips records without
   * sprite data and global ones.
   */
  public final void updateEntries() {
    byte[] event;
    for (int i = 0; i < entryCount; i++) {
      event = entries[i];
      if ((event[5] & 8) == 0) {
        updateEntry(event, true);
      }
    }

  }


    /**
     * Text for the whole screen, indexed by string id; loadStrings fills it for each map, and
     * several handlers write result messages into slots 0, 7 and 8.
     */
    public static String stringTable[] = new String[360];
    /**
     * Row names of the list on screen; list records point into it by index.
     */
    public static String listNames[] = new String[50];
    /**
     * Per animation row, the height step drawTile uses; loadMap fills it together with
     * frameWidths.
     */
    public static short frameHeights[];
    /**
     * Frames spent in the current battle phase; phases change after three.
     */
    public static short actionFrames;
    /**
     * Last item or heal result shown in state 11; bit 15 marks HP, otherwise MP.
     */
    public static short amount;
    /**
     * List cursor row, with 255 for a cancelled choice. After a battle it carries the outcome for
     * processPacket: 0 won, 1 lost, 2 ended by command 3.
     */
    public static int cursorIndex;
    /**
     * First list row shown.
     */
    public static int scrollOffset;
    /**
     * Each member's highlighted battle command, 0 to actionLimit − 1: 0 picks one enemy with
     * actionType 99, 1 opens the skill list, 2 the item list, 3 ends the battle with outcome 2.
     */
    public short actionIndex[] = new short[2];
    /**
     * Skill id in use; 99 is the command-0 action, which matches no id in calcPlayerDamage or
     * skillCost.
     */
    public static short actionType;
    public static String emptyMessage;
    public static String listTitle;
    /**
     * Member shown on the status screen; forced to 0 with a party of one.
     */
    public static int statusMember;
    /**
     * Shop list side: 0 lists the shop's goods, 1 the inventory.
     */
    public static int shopSide;
    /**
     * Blink phase of the battle target marker.
     */
    public static boolean blinkOn;
    /**
     * HP of the three enemy slots; 0 means down or unused.
     */
    public int enemyHealth[] = new int[3];
    /**
     * Chosen enemy position 0-2; OR-ing 240 marks a hit on every living enemy and AND-ing 15
     * removes that.
     */
    public static short targetEnemy;
    /**
     * Maps a selection position to an enemyHealth index: position 0 reads enemyHealth[2], 1 reads
     * [0], 2 reads [1].
     */
    public int cyclePrev[] = {
        2, 0, 1
    };
    /**
     * Cursor and scroll are remembered per shop side, so switching sides returns to the same row.
     */
    public static int buyCursor;
    public static int sellCursor;
    public static int buyScroll;
    public static int sellScroll;
    /**
     * Rows a list shows at once.
     */
    public static short visibleRows;
    /**
     * Number of battle commands.
     */
    public static short actionLimit = 4;


    /**
     * Members in play, 1 or 2; arrays sized 2 are read up to this count.
     */
    public static short partySize = 1;

    /**
     * A living member's own index, or -1 once its HP has reached 0.
     */
    public int alive[] = new int[2];
    /**
     * Bit 0 set once the member has acted this round.
     */
    public int slotFlags[] = new int[2];
    public static int actingMember;
    public static int targetMember;
    public int maxHp[] = new int[2];
    public int currentHp[] = new int[2];
    public int currentMp[] = new int[2];


    /**
     * Indexed by slot; itemIds[slot] gives the stringTable id, read only for slots with a positive
     * count.
     */
    public short itemCounts[] = new short[50];
    /**
     * Skills each member knows; learnedSkills entries past this count are ignored.
     */
    public short learnedCount[] = new short[2];

    /**
     * Crafting slots holding item slot numbers; 0 marks an empty slot.
     */
    public short ingredients[] = new short[3];


    /**
     * Routes one key to the top record by its type and returns whether it was taken; false also
     * means no map redraw. Confirm keys are mostly 53 (KEY_NUM5), -5 and -6; -7, -8 and -11 back
     * out.
     */
    public final boolean handleInput(byte data[], int key)
    {
        // Game actions used below: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT.
        int action = getGameAction(key);
        if(data[4] == 2)
        {
            if(key == 53 || key == -5 || key == -6 || key == -7)
            {
                // On the last page the record is marked finished before processPacket, which then
                // closes it; otherwise processPacket only counts up the page in byte 12.
                if(isLineEnd(data[16]& 0xff))
                    data[5] |= 1;
                processPacket(data);
            }
        } else
        if(data[4] == 24)
        {
            if(key == 53 || key == -5 || key == -6)
            {
                // 120 bytes hold the 12-byte header plus one pair for each of the 13 slots
                // scanned.
                byte list[] = new byte[120];
                emptyMessage = "\u6ca1\u6709\u53ef\u7528\u7269\u54c1";
                listTitle = "\u70bc\u5316\u7269";
                setPacketHeader(list, (byte)-3, (byte)8);
                listTop = 23;
                visibleRows = 5;
                listTop = 30;
                byte i1 = 0;
                // Only slots 3 to 15 can be picked as ingredients.
                for(byte j1 = 3; j1 < 16; j1++)
                {
                    if(itemCounts[j1] <= 0)
                        continue;
                    // The shown name is the item text with its count appended.
                    listNames[i1] = (new StringBuffer()).append(stringTable[itemIds[j1]]).append(itemCounts[j1]).toString();
                    // Pair layout read by renderScene and processPacket: listNames index at 12 +
                    // 2i, item slot at 13 + 2i.
                    list[11 + i1 * 2 + 1] = i1;
                    list[11 + i1 * 2 + 2] = j1;
                    i1++;
                }

                list[11] = i1;
                // Links back to this record, so the choice reaches handleSelection with the
                // crafting record as owner.
                list[1] = data[2];
                collectMatching(list);
            }
            else if (key == -7)
            {
                // sort the three chosen ingredients ascending so recipes can be matched in one order
                if(ingredients[0] > ingredients[1])
                {
                     short r ;
                   r =   ingredients[0];
                    ingredients[0] = ingredients[1];
                    ingredients[1] = r ;
                }
                if(ingredients[0] > ingredients[2])
                {
                    short r ;
                    r =   ingredients[0];
                    ingredients[0] = ingredients[2];
                    ingredients[2] = r ;
                }
                 if(ingredients[1] > ingredients[2])
                 {
                     short r ;
                     r =   ingredients[1];
                     ingredients[1] = ingredients[2];
                     ingredients[2] = r ;
                 }
                // Each recipe is written in sorted order: choosing 11, 4 and 6 sorts to 4, 6, 11
                // and adds one of slot 16.
                if(ingredients[0] == 4 && ingredients[1] == 6 && ingredients[2] == 11)
                {
                    String old = stringTable[itemIds[16]] ;
                    old = splitText(old,1);
                    // The result message goes into stringTable[7], which the result packet below
                    // refers to.
                    stringTable[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[16]++;
                } else
                if(ingredients[0] == 4 && ingredients[1] == 8 && ingredients[2] == 13)
                {
                    String old = stringTable[itemIds[19]] ;
                    old = splitText(old,1);
                    stringTable[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[19]++;
                } else
                if(ingredients[0] == 6 && ingredients[1] == 8 && ingredients[2] == 14)
                {
                    String old = stringTable[itemIds[22]] ;
                    old = splitText(old,1);
                    stringTable[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[22]++;
                } else
                if(ingredients[0] == 4 && ingredients[1] == 5 && ingredients[2] == 10)
                {
                    String old = stringTable[itemIds[17]] ;
                    old = splitText(old,1);
                    stringTable[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[17]++;
                } else
                if(ingredients[0] == 5 && ingredients[1] == 8 && ingredients[2] == 11)
                {
                    String old = stringTable[itemIds[20]] ;
                    old = splitText(old,1);
                    stringTable[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[20]++;
                } else
                if(ingredients[0] == 11 && ingredients[1] == 12 && ingredients[2] == 13)
                {
                    String old = stringTable[itemIds[23]] ;
                    old = splitText(old,1);
                    stringTable[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[23]++;
                } else
                if(ingredients[0] == 4 && ingredients[1] == 7 && ingredients[2] == 12)
                {
                    String old = stringTable[itemIds[18]] ;
                    old = splitText(old,1);
                    stringTable[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                     itemCounts[18]++;
                } else
                if(ingredients[0] == 4 && ingredients[1] == 9 && ingredients[2] == 14)
                {
                    String old = stringTable[itemIds[21]] ;
                    old = splitText(old,1);
                    stringTable[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                   itemCounts[21]++;
                } else
                if(ingredients[0] == 8 && ingredients[1] == 9 && ingredients[2] == 10)
                {
                    String old = stringTable[itemIds[24]] ;
                    old = splitText(old,1);
                    stringTable[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[24]++;
                } else
                if(ingredients[0] == 3 && ingredients[1] == 4 && ingredients[2] == 8)
                {
                    String old = stringTable[itemIds[1]] ;
                    old = splitText(old,1);
                    stringTable[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[1]++;
                } else
                if(ingredients[0] == 3 && ingredients[1] == 4 && ingredients[2] == 9)
                {
                    String old = stringTable[itemIds[2]] ;
                    old = splitText(old,1);
                    stringTable[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[2]++;
                } else
                {
                    stringTable[7] = "\u70bc\u5316\u5931\u8d25";
                }
                // Result dialog: face kind -1 makes getImage return null, so the text uses the
                // full width.
                byte pkg[] = new byte[27];
                setPacketHeader(pkg, (byte)-5, (byte)2);
                pkg[1] = -3;
                pkg[13] = -1;
                pkg[14] = -1;
                pkg[15] = 1;
                // 7 is the stringTable slot the result message was written into above.
                pkg[16] = 7;
                collectMatching(pkg);
                // The slots are emptied without giving the items back; those from slots 3-14 left
                // stock when placed, so they are spent whether or not a recipe matched.
                for(int i2 = 0; i2 < 3; i2++)
                    ingredients[i2] = 0;

                // Ends the crafting record; the result dialog stays on the stack.
                data[7] = -1;
                data[5] |= 1;
            } else
            {
                return false;
            }
            processPacket(data);
        } else
        if(data[4] == 11)
        {
            if(key == 53 || key == -5 || key == -6)
            {
                byte list[] = new byte[120];
                emptyMessage = "\u6ca1\u6709\u53ef\u7528\u7269\u54c1";
                listTitle = "\u67e5\u770b\u7269\u54c1";
                setPacketHeader(list, (byte)-3, (byte)8);
                listTop = 23;
                visibleRows = 5;
                listTop = 30;
                byte i1 = 0;
                // Unlike crafting, every stocked slot is listed.
                for(byte j1 = 0; j1 < itemCounts.length; j1++)
                {
                    if(itemCounts[j1] <= 0)
                        continue;
                    listNames[i1] = (new StringBuffer()).append(stringTable[itemIds[j1]]).append(itemCounts[j1]).toString();
                    list[11 + i1 * 2 + 1] = i1;
                    list[11 + i1 * 2 + 2] = j1;
                    i1++;
                }

                list[11] = i1;
                list[1] = data[2];
                collectMatching(list);
            } else
            if(key == -7 || key == -8 || key == -11)
            {
                data[7] = -1;
                data[5] |= 1;
            } else
            if(action == 2 || action == 5)
            {
                // LEFT and RIGHT switch between the two members.
                statusMember = 1 - statusMember;
            } else
            if(action == 6 || action == 1)
            {
                // up/down: nothing changes, only redraw
            } else
            {
                return false;
            }
            if(partySize == 1)
                statusMember = 0;
            processPacket(data);
        } else
        if(data[4] == 8)
        {
            byte listOwner[] = findEntry(data[1]);
            if(key == 53 || key == -5 || key == -6)
            {
                // Confirming an empty list counts as a cancel, so processPacket passes 255 on.
                if(data[11] == 0)
                    cursorIndex = 255;
                // Finished lists leave the stack after processPacket applies the choice, unless
                // the owner's reply clears this bit again to keep the list.
                data[5] |= 1;
            } else
            if(key == -7 || key == -8 || key == -11)
            {
                cursorIndex = 255;
                data[5] |= 1;
            } else
            if(1 == action)
            {
                cursorIndex--;
                if(cursorIndex < scrollOffset)
                    if(cursorIndex < 0)
                    {
                        // UP past the top wraps to the last row and scrolls so it shows: 7 rows
                        // with 5 visible give cursor 6 and scroll 2.
                        cursorIndex = (short)(data[11] - 1);
                        if(data[11] >= visibleRows)
                            scrollOffset = (short)(cursorIndex + 1 - visibleRows);
                        else
                            scrollOffset = 0;
                    } else
                    {
                        scrollOffset = cursorIndex;
                    }
            } else
            if(6 == action)
            {
                // DOWN past the end wraps to the first row.
                cursorIndex++;
                if(cursorIndex > data[11] - 1)
                {
                    cursorIndex = 0;
                    scrollOffset = 0;
                } else
                if(cursorIndex >= scrollOffset + visibleRows)
                    if(data[11] >= visibleRows)
                        scrollOffset = (short)(cursorIndex + 1 - visibleRows);
                    else
                        scrollOffset = 0;
            } else
            if(2 == action)
            {
                // LEFT and RIGHT only switch when the sub-entry is of kind 15. shopSide
                // records the side in use, and each side's scroll and cursor position is saved
                // before switching.
                if(listOwner != null && listOwner[4] == 15 && shopSide == 1)
                {
                    sellScroll = scrollOffset;
                    sellCursor = cursorIndex;
                    shopSide = 0;
                    buildBuyMenu(data, listOwner);
                }
            } else
            if(5 == action)
            {
                if(listOwner != null && listOwner[4] == 15 && shopSide == 0)
                {
                    buyScroll = scrollOffset;
                    buyCursor = cursorIndex;
                    shopSide = 1;
                    buildSellMenu(data, listOwner);
                }
            } else
            {
                return false;
            }
            // Applies the choice when the list was finished above; otherwise nothing happens for
            // this list.
            processPacket(data);
            if(listOwner != null && listOwner[4] != 15)
                return false;
        } else
        if(data[4] == 3)
        {
            // quick-use keys for the first five item slots
            int quickUseKeys[] = {
                49, 49, 51, 49, 51
            };
            if(key == -7)
            {
                // Backs out to state 1. Leaving state 14 or 3 adds the cost of actionType back to
                // the member's currentMp points.
                if(data[7] == 3 || data[7] == 12 || data[7] == 7 || data[7] == 14)
                {
                    if(data[7] == 14 || data[7] == 3)
                        currentMp[actingMember] += skillCost(actingMember, actionType);
                    data[7] = 1;
                }
            } else
            if(key != 49 && key != 51)
            {
                // Confirm works only while the acting member has not acted this round.
                if((key == 53 || key == -5 || key == -6) && (slotFlags[actingMember] & 1) == 0)
                {
                    if(data[7] == 3)
                    {
                        // Target picked; the attack plays from the next frame.
                        data[7] = 6;
                        actionFrames = 0;
                    } else
                    if(data[7] == 1)
                    {
                        if(actionIndex[actingMember] == 1)
                        {
                            blinkOn = false;
                            data[7] = 7;
                            // The buffer holds the header and one pair per known skill, with room
                            // to spare.
                            byte list[] = new byte[10 + 2 * learnedCount[actingMember] + 10];
                            setPacketHeader(list, (byte)-5, (byte)8);
                            listTop = 23;
                            visibleRows = 5;
                            listTop = 30;
                            emptyMessage = "\u6ca1\u6709\u53ef\u7528\u7edd\u6280";
                            listTitle = "\u6280   \u80fd";
                            byte i1 = 0;
                            for(short j1 = 0; j1 < learnedCount[actingMember]; j1++)
                            {
                                // Skills costing more than the currentMp points are left out of
                                // the list.
                                if(skillCost(actingMember, learnedSkills[actingMember][j1]) > currentMp[actingMember])
                                    continue;
                                // The name is stored under the skill's position in learnedSkills,
                                // which is the listNames index kept in the pair; the pair's second
                                // byte is the skill id handleSelection receives.
                                listNames[j1] = stringTable[moveIndexes[learnedSkills[actingMember][j1]]];
                                list[11 + i1 * 2 + 1] = (byte)j1;
                                list[11 + i1 * 2 + 2] = (byte)learnedSkills[actingMember][j1];
                                i1++;
                            }

                            list[11] = i1;
                            list[1] = data[2];
                            collectMatching(list);
                            return true;
                        }
                        if(actionIndex[actingMember] == 0)
                        {
                            targetEnemy &= 0xf;
                            if(System.currentTimeMillis() / 10L % 20L == 0L)
                                blinkOn = true;
                            else
                                blinkOn = false;
                            // Command 0 needs no mana: skillCost gives 0 for 99, and
                            // calcPlayerDamage uses its base hit.
                            actionType = 99;
                            short living = 0;
                            short lastLiving = targetEnemy;
                            // Counts the positions whose enemyHealth entry is positive; lastLiving ends
                            // at the last such position.
                            for(short j3 = 0; j3 < 3; j3++)
                                if(enemyHealth[cyclePrev[j3]] > 0)
                                {
                                    living++;
                                    lastLiving = j3;
                                }

                            // Only with more than one living enemy is there a choice (state 3);
                            // the loop steps back from the current position to a living one.
                            if(living > 1)
                            {
                                data[7] = 3;
                                int prev ;
                                while(enemyHealth[cyclePrev[targetEnemy]] <= 0 || targetEnemy < 0)
                                {
                                    prev = targetEnemy;
                                    if(--prev < 0)
                                        prev = 2;
                                    targetEnemy = (short)prev;
                                }
                            } else
                            {
                                // With one choice it is taken directly. With none, lastLiving still holds
                                // the current targetEnemy.
                                targetEnemy = lastLiving;
                                data[7] = 6;
                                actionFrames = 0;
                            }
                            return true;
                        }
                        if(actionIndex[actingMember] == 3)
                        {
                            // Command 3 ends the battle with outcome 2.
                            data[5] |= 1;
                            cursorIndex = 2;
                            return processPacket(data);
                        }
                        if(actionIndex[actingMember] == 2)
                        {
                            // State 12 waits for the item list; only slots 0 to 4 can be used in
                            // battle.
                            data[7] = 12;
                            byte list[] = new byte[150];
                            setPacketHeader(list, (byte)-5, (byte)8);
                            listTop = 23;
                            visibleRows = 5;
                            listTop = 30;
                            emptyMessage = "\u6ca1\u6709\u53ef\u7528\u7269\u54c1";
                            listTitle = "\u7269   \u54c1";
                            byte i1 = 0;
                            for(byte j1 = 0; j1 < 5; j1++)
                            {
                                if(itemCounts[j1] <= 0)
                                    continue;
                                listNames[i1] = (new StringBuffer()).append(stringTable[itemIds[j1]]).append(itemCounts[j1]).toString();
                                list[11 + i1 * 2 + 1] = i1;
                                list[11 + i1 * 2 + 2] = j1;
                                i1++;
                            }

                            list[11] = i1;
                            list[1] = data[2];
                            collectMatching(list);
                            return true;
                        }
                        data[5] |= 1;
                    } else
                    if(data[7] == 14)
                    {
                        // Actions 7 and 8 add a fixed 100. Actions 13 and 14 add the target's
                        // missing hp; for example, maxHp 120 and currentHp 80 add 40.
                        if(actionType == ACTION_7 || actionType == ACTION_8)
                            amount = healTarget(100);
                        else
                        if(actionType == ACTION_13 || actionType == ACTION_14)
                            amount = healTarget(maxHp[targetMember] - currentHp[targetMember]);
                        // State 11 shows the gain for three frames, then the member's turn ends.
                        data[7] = 11;
                        actionFrames = 0;
                    }
                    return true;
                }
                if(data[7] == 3)
                {
                    // UP or RIGHT steps backward and DOWN or LEFT forward, skipping positions with
                    // no positive enemyHealth. The do-while always moves at least once, and it
                    // ends only if some position is positive.
                    int slot = targetEnemy;
                    if(1 == action || 5 == action)
                    {
                        int prev;
                        do
                        {
                            prev = slot;
                            if(--prev < 0)
                                prev = 2;
                            slot = (short)prev;
                        } while(enemyHealth[cyclePrev[slot]] <= 0 || slot < 0);
                        targetEnemy = (short)slot;
                    } else
                    if(6 == action || 2 == action)
                    {
                        int next;
                        do
                        {
                            next = slot;
                            if(++next == 3)
                                next = 0;
                            slot = (short)next;
                        } while(enemyHealth[cyclePrev[slot]] <= 0 || slot < 0);
                        targetEnemy = (short)slot;
                    }
                } else
                if(data[7] == 1)
                {
                    if(1 == action && (slotFlags[actingMember] & 1) == 0)
                    {
                        // UP and DOWN cycle commands with wrap-around, only before the member
                        // acts.
                        actionIndex[actingMember]--;
                        if(actionIndex[actingMember] < 0)
                            actionIndex[actingMember] = (short)(actionLimit - 1);
                    } else
                    if(6 == action && (slotFlags[actingMember] & 1) == 0)
                    {
                        actionIndex[actingMember]++;
                        if(actionIndex[actingMember] >= actionLimit)
                            actionIndex[actingMember] = 0;
                    } else
                    if(2 == action)
                    {
                        // LEFT and RIGHT hand the turn to another living member; the loop ends
                        // only if one is alive.
                        do
                        {
                            actingMember++;
                            if(actingMember >= partySize)
                                actingMember = 0;
                        } while(alive[actingMember] == -1);
                    } else
                    if(5 == action)
                    {
                        do
                        {
                            actingMember--;
                            if(actingMember < 0)
                                actingMember = partySize - 1;
                        } while(alive[actingMember] == -1);
                    }
                } else
                if(data[7] == 14)
                {
                    // Picks the ally to heal, skipping downed members.
                    if(2 == action)
                    {
                        do
                        {
                            targetMember++;
                            if(targetMember >= partySize)
                                targetMember = 0;
                        } while(alive[targetMember] == -1);
                    } else
                    if(5 == action)
                    {
                        do
                        {
                            targetMember--;
                            if(targetMember < 0)
                                targetMember = partySize - 1;
                        } while(alive[targetMember] == -1);
                    }
                } else
                {
                    return false;
                }
            } else
            if((slotFlags[actingMember] & 1) == 0)
            {
                // Per quickUseKeys, key 49 (KEY_NUM1) uses slots 0, 1 and 3 and key 51 (KEY_NUM3) uses
                // slots 2 and 4. The first stocked slot in that order wins.
                for(short j2 = 0; j2 < quickUseKeys.length; j2++)
                    if(itemCounts[j2] > 0 && quickUseKeys[j2] == key)
                    {
                        amount = useItem(j2, actingMember);
                        actionFrames = 0;
                        targetMember = actingMember;
                        data[7] = 11;
                        break;
                    }

            }
            // For a battle, processPacket acts only once bit 0 is set, as command 3 does.
            processPacket(data);
            // Battles never ask for a map redraw.
            return false;
        } else
        {
            return false;
        }
        return true;
    }

    /**
     * Skill ids; each indexes moveIndexes and skillLevels, so valid ids are 0 to 16.
     */
    public static short ACTION_7 = 7;

    public static short ACTION_8 = 8;

    public static short ACTION_13 = 13;

    public static short ACTION_14 = 14;

    // string table indexes of the skill names
    public static final short moveIndexes[] = {
        336, 337, 338, 339, 340, 341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351,
        352
    };

    /**
     * Known skill ids per member, the first learnedCount of them used; room for 30.
     */
    public short learnedSkills[][] = new short[2][30];



    /**
     * Fires a hit box when (x, y) lies inside it and its type bit matches flag; types are 2, 4, 8
     * or 16 as loadMap sets them. A box is skipped while bit 0 of rec[1] is set. Every listed
     * record that is not hidden is pushed, and true means something was pushed, which collidesAt
     * treats as a blocked step.
     */
    public final boolean triggerHitBox(byte[] rec, int x, int y, int flag) {
        boolean dirty = false;
        // the record covers the cells rec[2]..rec[4] by rec[3]..rec[5], 24 pixels each, with a 1 pixel margin
        if (x < rec[2] * 24 - 1
                || x > rec[4] * 24 + 24 + 1)
            return false;
        if (y < rec[3] * 24 - 1
                || y > rec[5] * 24 + 24 + 1)
            return false;
        if ((rec[1] & 0x1) == 0 && (rec[1] & flag) != 0) {
            // Remembered so a battle or rest started here can mark this box.
            currentRecord = rec;
            byte count = rec[6];
            // rec[6] counts the record ids stored from rec[7] on.
            for (int i = 0; i < count; i++) {
                byte[] entry = findEntry(rec[6 + i + 1]);
                if (entry != null
                        && (entry[5] & 0x8) == 0) {
                    dirty |= collectMatching(entry);
                }
            }
            // Type-16 boxes push their records but never block movement.
            if ((rec[1] & 0x10) != 0)
                return false;
        }
        return dirty;
    }

    public final boolean processAction(byte[] packet) {
        // Clears bit 0 and sets bit 4, so renderScene runs this only on the record's first frame.
        packet[5] &= 0xFFFFFFFE;
        packet[5] |= 0x10;
        // Type 20: bit 5 hides the record for good through addEntry; a follow-up type 20 record is
        // pushed and GameMidlet.showStringById gets byte 11. The record then ends through the
        // final return true.
        if (packet[4] == 20) {
            if ((packet[5] & 0x20) != 0) {
                addEntry(packet);
            }
            byte[] reply = new byte[27];
            setPacketHeader(reply, (byte)-5, (byte)20);
            reply[11] = -7;
            collectMatching(reply);
            GameMidlet.instance.showStringById(packet[11]);
        }

        if (packet[4] == 2) {
            // The page counter starts at 0; processPacket raises it to 1 and returns false, so the
            // dialog stays.
            packet[12] = 0;
            textOffset = 0;
            return processPacket(packet);
        }

        if (packet[4] == 15) {
            // A new shop starts both sides at the top and lists its goods with 4 visible rows,
            // prices at x 90 (10 + priceX). Returning false keeps the shop under its list.
            shopSide = 0;
            byte[] reply = new byte[120];
            buyCursor = 0;
            sellCursor = 0;
            buyScroll = 0;
            sellScroll = 0;
            scrollOffset = 0;
            menuCursor = 0;
            setPacketHeader(reply, (byte)-3, (byte)8);

            listTop = 23;
            visibleRows = 4;
            listTop = 30;
            priceX = 80;
            buildBuyMenu(reply, packet);

            collectMatching(reply);
            return false;
        }

        // These actions only clear actionFrames and are not passed on to processPacket.
        if (packet[4] == 4 || packet[4] == 13 || packet[4] == 17
                || packet[4] == 16 || packet[4] == 23) {
            actionFrames = 0;
            return false;
        }

        if (packet[4] == 3) {
            walkSteps = 0;
            scrollOffset = 0;
            cursorIndex = 0;
            actingMember = 0;
            // Members with HP take their own index in alive.
            for (int i = 0; i < 2; i++) {
                if (currentHp[i] > 0) {
                    alive[i] = i;
                } else {
                    nextMember();
                }
            }
            // Re-arms the hit box that started the battle; victory sets the bit again in
            // processPacket, so only a won battle keeps the box from firing.
            currentRecord[1] &= 0xFFFFFFFE;
            packet[7] = 0;
            actionFrames = 0;
            // Position 1, which cyclePrev maps to enemyHealth[0], the first slot filled below.
            targetEnemy = (short)slotOrder[0];
            for (int i = 0; i < 3; i++) {
                enemyHealth[i] = 0;
            }
            // The number of damage slots filled is (packet[14] >> 3) + 1, so 16 fills 3;
            // enemyHealth holds 3, so packet[14] must stay below 24.
            for (int i = 0; i < ((packet[14] >> 3) + 1); i++) {
                enemyHealth[i] = getMaxHp((short)packet[11]);
                // Bit 5 doubles each enemy's HP.
                if ((packet[5] & 0x20) != 0)
                    enemyHealth[i] *= 2;
            }
            battleExperience = 0;

            // The bits of enemyPicture from bit 10 up, plus 8, pick the image, and the low byte is the
            // second argument; 0x0C05 gives 11 and 5.
            enemyPicture = enemyPictures[packet[11]];
            enemyImages[0] = GameMidlet.loadPatchedImage(
                    8 + (enemyPicture >> 10), enemyPicture & 0xFF);
            // Frees images 0 and 1 before loading the battle images renderScene draws (5-8, 10,
            // 11); processPacket frees them when the battle ends.
            GameMidlet.imageCache[0] = null;
            GameMidlet.imageCache[1] = null;
            System.gc();

            GameMidlet.imageCache[6] = GameMidlet.loadImage(17);
            GameMidlet.imageCache[10] = GameMidlet.loadImage(15);
            GameMidlet.imageCache[11] = GameMidlet.loadImage(16);
            GameMidlet.imageCache[7] = GameMidlet.loadImage(18);
            GameMidlet.imageCache[8] = GameMidlet.loadImage(22);
            GameMidlet.imageCache[5] = GameMidlet.loadImage(19);

            // processPacket does nothing for an unfinished battle and returns false, so it stays.
            return processPacket(packet);
        }

        if (packet[4] == 8) {
            // 255 means the list was last cancelled, so it starts from the top.
            if (cursorIndex == 255) {
                cursorIndex = 0;
                scrollOffset = 0;
            }
            // A cursor beyond a shrunk list moves back, scrolling one row per step: 3 rows with
            // cursor 5 end at cursor 2, with scroll lowered by 3 but not below 0.
            while (cursorIndex >= packet[11]) {
                cursorIndex--;
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            packet[5] &= 0xFFFFFFFE;
            return processPacket(packet);
        }

        // processPacket returns false for these types, so they stay.
        if (packet[4] == 11 || packet[4] == 24) {
            scrollOffset = 0;
            packet[5] &= 0xFFFFFFFE;
            return processPacket(packet);
        }

        if (packet[4] == 12) {
            // Rest record: full HP and MP for each member; it then ends through the final return
            // true.
            for (int i = 0; i < partySize; i++) {
                currentHp[i] = maxHp[i];
                currentMp[i] = maxMp[i];
            }
            if ((packet[5] & 0x20) != 0)
                addEntry(packet);
            // With bit 0 of the current record set, triggerHitBox skips that record from then on.
            currentRecord[1] |= 0x1;
        }

        if (packet[4] == 5) {
            // Counted for saveGame. Type 5 finishes itself and clears bit 4 so a later push runs
            // it again.
            gainCount++;
            packet[5] |= 0x1;
            packet[5] &= 0xFFFFFFEF;

            // A negative first amount switches the message to the loss wording.
            if (packet[13] < 0) {
                stringTable[8] = "\u5931\u53bb";
            } else {
                stringTable[8] = "\u5f97\u5230 ";
            }
            // pairs of (item id, amount) follow byte 11; item id 99 stands for gold
            for (int i = 0; i < packet[11]; i++) {
                if (i > 0) {
                    stringTable[8] = stringTable[8] + "\u548c ";
                }
                if (packet[11 + i * 2 + 1] == 99) {
                    // Gold counts in hundreds: pair (99, 3) adds 300 G, and the total is capped at
                    // 99999.
                    gold += packet[11 + i * 2 + 2] * 100;
                    stringTable[8] = stringTable[8] + Math.abs(packet[11 + i * 2 + 2]*100) + " G";
                    if (gold > 99999) {
                        gold = 99999;
                    }
                } else {
                    // Item amounts go straight onto the slot count, so a negative amount removes
                    // items.
                    itemCounts[packet[11 + i * 2 + 1]] += packet[11 + i * 2 + 2];
                    String gainedName = splitText(stringTable[itemIds[packet[11 + i * 2 + 1]]],1);
                    stringTable[8] = stringTable[8]
                            + Math.abs(packet[11 + i * 2 + 2]) + " \u4e2a"
                            + gainedName;
                }
            }
            // The message is shown in a dialog reading stringTable[8], with hero face frame 0.
            byte[] respPacket = new byte[27];
            setPacketHeader(respPacket, (byte) -5, (byte) 2);
            respPacket[13] = -5;
            respPacket[14] = 0;
            respPacket[15] = 0x01;
            respPacket[16] = 8;
            collectMatching(respPacket);
            if ((packet[5] & 0x20) != 0)
                addEntry(packet);
        }

        if (packet[4] == 19) {
            return false;
        }

        // All other types, and those above that did not return, end at once; renderScene then
        // marks them finished.
        return true;
    }

    /**
     * Undoes addEntry: shows the record again, removes its id from entryIds and, only when the id
     * was listed, adds its sprite back.
     */
    public final void removeEntry(byte[] entry) {
        entry[5] &= ~8;
        entry[5] &= ~1;
        // entry id is stored little-endian in bytes 2 and 3
        short id = (short) ((entry[2] & 0xff) + (entry[3] & 0xff) * 256);
        short i;
        for (i = 0; i < entryIdCount; i++) {
            if (entryIds[i] == id) {
                entryIdCount--;
                updateEntry(entry, true);
                break;
            }
        }
        // close the gap left by the removed id
        for (; i < entryIdCount; i++) {
            entryIds[i] = entryIds[i + 1];
        }
    }

    /**
     * Hides a record for good: sets hidden and finished, adds its id to entryIds once and removes
     * its sprite. saveGame stores entryIds and loadMap applies them, so the record stays hidden
     * across maps and loads.
     */
    public final void addEntry(byte[] entry) {
        entry[5] |= 8;
        entry[5] |= 1;
        // Same id formula as removeEntry and loadMap: byte 2 plus 256 × byte 3, the map.
        short id = (short) ((entry[2] & 0xff) + (entry[3] & 0xff) * 256);
        short i;
        for (i = 0; i < entryIdCount && entryIds[i] != id; i++) {
        }
        if (i == entryIdCount) {
            entryIds[entryIdCount++] = id;
        }
        updateEntry(entry, false);
    }



    public static short[] enemyPictures;



    public static int textOffset;

    /**
     * Inverse of cyclePrev: turns an enemyHealth index into a selection position, so index 0 is
     * position 1 and cyclePrev[1] is 0 again.
     */
    public int[] slotOrder = {1, 2, 0};

    /**
     * Four white copies one pixel off in each direction, then the black text on top, give a
     * one-pixel outline.
     */
    public static final void drawOutlinedText(Graphics g, String text,
                                              int x, int y, int anchor) {
        g.setColor(16777215);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(0);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws a three-pixel line: horizontal when y1 equals y2, vertical when x1 equals x2, both for
     * a single point and nothing for a diagonal.
     */
    public static final void drawDoubleLine(Graphics g, int x1, int y1,
                                            int x2, int y2) {
        if (y1 == y2) {
            g.setColor(1103820);
            g.drawLine(x1, y1, x2, y2);
            g.setColor(2975602);
            g.drawLine(x1, y1 + 1, x2, y2 + 1);
            g.setColor(1103820);
            g.drawLine(x1, y1 + 2, x2, y2 + 2);
        }
        if (x1 == x2) {
            g.setColor(1103820);
            g.drawLine(x1, y1, x2, y2);
            g.setColor(2975602);
            g.drawLine(x1 + 1, y1, x2 + 1, y2);
            g.setColor(1103820);
            g.drawLine(x1 + 2, y1, x2 + 2, y2);
        }
    }

    /**
     * Five nested rectangles 0 to 4 px in, then a 16 × 16 corner piece at each corner.
     */
    public static final void drawFramedBox(Graphics g,
                                           int x1, int y1, int x2, int y2) {
        g.setColor(2975602);
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x1, y1, x1, y2);
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x1, y2, x2, y2);

        g.drawLine(x1 + 2, y1 + 2, x2 - 2, y1 + 2);
        g.drawLine(x1 + 2, y1 + 2, x1 + 2, y2 - 2);
        g.drawLine(x2 - 2, y1 + 2, x2 - 2, y2 - 2);
        g.drawLine(x1 + 2, y2 - 2, x2 - 2, y2 - 2);

        g.setColor(144214);
        g.drawLine(x1 + 4, y1 + 4, x2 - 4, y1 + 4);
        g.drawLine(x1 + 4, y1 + 4, x1 + 4, y2 - 4);
        g.drawLine(x2 - 4, y1 + 4, x2 - 4, y2 - 4);
        g.drawLine(x1 + 4, y2 - 4, x2 - 4, y2 - 4);

        g.setColor(1103820);
        g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
        g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 1);
        g.drawLine(x2 - 1, y1 + 1, x2 - 1, y2 - 1);
        g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1);

        g.drawLine(x1 + 3, y1 + 3, x2 - 3, y1 + 3);
        g.drawLine(x1 + 3, y1 + 3, x1 + 3, y2 - 3);
        g.drawLine(x2 - 3, y1 + 3, x2 - 3, y2 - 3);
        g.drawLine(x1 + 3, y2 - 3, x2 - 3, y2 - 3);

        // corner pieces are cut from one vertical strip of 16x16 tiles
        g.setClip(x1, y1, 16, 16);
        g.drawImage(GameMidlet.loadImage(7), x1, y1, 20);
        g.setClip(x2 - 15, y1, 16, 16);
        g.drawImage(GameMidlet.loadImage(7), x2 - 15, y1 - 16, 20);
        g.setClip(x1, y2 - 15, 16, 16);
        g.drawImage(GameMidlet.loadImage(7), x1, y2 - 47, 20);
        g.setClip(x2 - 15, y2 - 15, 16, 16);
        // Tile i of the strip sits at y 16·i, so y2 − 63 puts tile 3 (rows 48-63) in the clip that
        // starts at y2 − 15; the other corners use tiles 0, 1 and 2 the same way.
        g.drawImage(GameMidlet.loadImage(7), x2 - 15, y2 - 63, 20);
    }

    public static final void drawLineBox(Graphics g,
                                         int x1, int y1, int x2, int y2) {
        g.setColor(1103820);
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x1, y1, x1, y2);
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x1, y2, x2, y2);
    }

    public static int gold;
    public static short walkSteps;



    public static int menuCursor;

    public static int gainCount;

    /**
     * nextLine reads only stringTable, so the text is put into slot 0 first, replacing what was
     * there. Up to two lines of 155 px are drawn from y 139, 17 px apart, and the title is drawn
     * again centred at the top with each line.
     */
    public static final void drawNotice(Graphics g, String itemName, String status) {
        int lineWidth = 155;
        g.setColor(0);
        stringTable[0] = itemName;
        listTitle = status;

        int pageSize = 2;
        int pageY = 139;
        textOffset = 0;
        for (int pass = 0; pass < pageSize; pass++) {
            String line = nextLine(0, lineWidth);
            if (line != null) {
                g.setColor(16777215);
                g.drawString(status, 88, 3, 17);
                g.drawString(line, 6, pageY, 20);
                pageY += 17;
            }
        }
    }

    /**
     * Fills the whole screen, then draws member 0's box on the left half and, with two members and
     * member 1 alive, member 1's on the right; each box is three lines high.
     */
    public final void drawStatusBars(Graphics g) {
        g.setColor(3018792);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(GameMenu.menuFont);
        int h = GameMenu.menuFont.getHeight();
        int boxH = (h * 3);
        int barW = 30;
        int y0 = 8;
        g.setColor(7618929);
        g.fillRect(0, y0, getWidth() / 2, boxH);
        drawLineBox(g, 0, y0, getWidth() / 2, y0 + boxH);

        g.setColor(1103820);
        g.drawLine(1, y0 + h + 2, getWidth() / 2, y0 + h + 2);

        g.setClip(0, y0 + h + 3, 24, 20);
        // Face strip frames are 20 px tall: member 0 shows frame 0, and member 1's copy is raised
        // 20 px to show frame 1.
        g.drawImage(GameMidlet.imageCache[5], 2, y0 + h + 3, 20);

        g.setClip(0, y0, getWidth() / 2, boxH);
        g.setColor(16777215);
        g.drawString("" + characterNames[0], getWidth() / 4, y0 + 1, 17);
        g.drawString("HP:", barW, y0 + h + 2, 20);
        g.drawString("MP:", barW, y0 + 2 * h, 20);

        g.drawString(currentHp[0] + "", barW + 20, y0 + h + 2, 20);
        g.drawString(currentMp[0] + "", barW + 20, y0 + 2 * h, 20);

        g.setClip(0, 0, getWidth(), getHeight());

        if (partySize == 2 && currentHp[1] > 0) {
            g.setColor(7618929);
            g.fillRect(getWidth() / 2, y0, getWidth() / 2, boxH);
            drawLineBox(g, getWidth() / 2, y0, getWidth(), y0 + boxH);

            g.setColor(1103820);
            g.drawLine(getWidth() / 2 + 1, y0 + h + 2, getWidth() - 1, y0 + h + 2);

            g.setClip(getWidth() / 2 + 1, y0 + h + 3, 24, 20);
            g.drawImage(GameMidlet.imageCache[5], getWidth() / 2 + 1, y0 + h - 17, 20);

            g.setClip(getWidth() / 2, y0, getWidth() / 2, boxH);
            g.setColor(16777215);
            g.drawString("" + characterNames[1], getWidth() / 4 * 3, y0 + 1, 17);
            g.drawString("HP:", getWidth() / 2 + barW, y0 + h + 2, 20);
            g.drawString("MP:", getWidth() / 2 + barW, y0 + 2 * h, 20);

            g.drawString(currentHp[1] + "", getWidth() / 2 + barW + 24, y0 + h + 2, 20);
            g.drawString(currentMp[1] + "", getWidth() / 2 + barW + 24, y0 + 2 * h, 20);
        }
    }



    /**
     * Ids of records hidden for good, the first entryIdCount used; saved and loaded with the game.
     */
    public short[] entryIds = new short[540];

    public static short entryIdCount;


    public static String[] characterNames = {
            "\u9b3c\u773c",
            "\u9ed1\u66dc"
    };





    /**
     * Sum of the stored string bytes from the last loadStrings run.
     */
    public int stringChecksum;



    /**
     * Packed picture of the current enemy: animation row from bit 10 up, draw flags in bits 8-9,
     * low byte passed to loadPatchedImage.
     */
    public static int enemyPicture;


    public static Image[] enemyImages = new Image[2];






    /**
     * Hit box that fired last; battle and rest records mark it through bit 0 of byte 1.
     */
    public static byte[] currentRecord;

    public int[] maxMp = new int[2];


    /**
     * Experience earned in the battle, given to each member on victory.
     */
    public static short battleExperience;



    /**
     * x offset of the price column from the name column in shop lists.
     */
    public static short priceX;


    /**
     * 24 × 24 tiles cut by loadIcons, indexed by the low 7 bits of a tile byte.
     */
    public static Image[] icons;
    /**
     * Size in tiles of the loaded map window, mapRows by colCount.
     */
    public static short mapRows;
    public static short colCount;
    public short spriteCount;
    /**
     * The sprites list is kept packed: only the first spriteCount records of five shorts are live,
     * and deleting shifts later records down, so the drawing order always matches the order of
     * insertion.
     */

    public short[] sprites = new short[300];
    public static short[] frameWidths;
    public static short lastGain;
    public short[] pairValues = new short[2];
    public static int actingSlot = 0;
    /**
     * Tile id drawn under special tiles and used for tile value 127; bit 7 flips it.
     */
    public static byte fillTile;

    /**
     * The packed value holds an animation row in bits 10 and up (an index into frameWidths and frameHeights)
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
	int clipW = frameWidths[srcY];
	// Unless keepLeft is set, the image is shifted left by frameWidths so that its right part shows.
	// That only happens when at least 2 pixels of it remain.
	if (!keepLeft && (imgW - frameWidths[srcY] >= 2)) {
	    clipX = x - frameWidths[srcY];
	    clipW = imgW - frameWidths[srcY];
	}

	// The image is drawn fh above y while the clip starts fh below y, so image rows from 2·fh on
	// appear from y + fh. Example fh 10: rows 20 and on show from y + 10.
	graphics.setClip(x, y + frameHeights[srcY], clipW, getHeight());
	graphics.drawImage(image, clipX, y - frameHeights[srcY],
			   Graphics.TOP | Graphics.LEFT);

	// Flag bit 0 fills the band y to y + fh with image rows fh to 2·fh, joining the picture into
	// one piece.
	if ((flags & 0x1) > 0) {
	    graphics.setClip(x, y, clipW, frameHeights[srcY]);
	    graphics.drawImage(image, clipX, y - frameHeights[srcY],
			       Graphics.TOP | Graphics.LEFT);
	}

	// Flag bit 1 fills the same band with image rows 0 to fh instead, drawn after bit 0 so it
	// wins.
	if ((flags & 0x2) > 0) {
	    graphics.setClip(x, y, clipW, frameHeights[srcY]);
	    graphics.drawImage(image, clipX, y,
			       Graphics.TOP | Graphics.LEFT);
	}

	graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public final void drawEntries(Graphics graphics, int layer, boolean above) {
	// five shorts per entry: type, item id, x, y, layer key
	for (int index = 0; index < spriteCount; index++) {
	    int pos = index * 5;
	    // above false keeps keys up to layer and above true only keys beyond it, so each sprite is
	    // drawn in exactly one pass.
	    if (above ^ (sprites[pos + 4] > layer))
		continue;

	    int w = 24;
	    int h = 24;
	    String label = "";
	    if (sprites[pos] == -4) {
		// Kind -4 sprites are 26 × 53 frames.
		w = 26;
		h = 53;
	    }

	    // Kind -11 with item 10 or more is a text label from stringTable, sized by the menu font.
	    if (sprites[pos] == -11) {
		if (sprites[pos + 1] < 10) {
		    w = 48;
		    h = 48;
		} else {
		    label = stringTable[sprites[pos + 1]];
		    w = GameMenu.menuFont.stringWidth(label);
		    h = GameMenu.menuFont.getHeight();
		}
	    }

	    // Skips sprites wholly outside the view.
	    if ((sprites[pos + 2] <= scrollX - w) ||
		(sprites[pos + 2] >= scrollX + getWidth()))
		continue;

	    if ((sprites[pos + 3] <= scrollY - h) ||
		(sprites[pos + 3] >= scrollY + getHeight()))
		continue;

	    if (sprites[pos] == -11) {
		if (sprites[pos + 1] >= 10) {
		    graphics.setFont(GameMenu.menuFont);
		    drawOutlinedText(graphics, label,
			     sprites[pos + 2] - scrollX,
			     sprites[pos + 3] - scrollY,
			     Graphics.TOP | Graphics.LEFT);
		}
	    } else if ((sprites[pos + 1] > 31) &&
		       (sprites[pos] == -4)) {
		// Kind -4 items above 31 use frame item − 32; updateEntry also keys them differently.
		Image image = getImage(sprites[pos], sprites[pos + 1] - 32);
		graphics.setClip(sprites[pos + 2] - scrollX,
				 sprites[pos + 3] - scrollY, w, h);
		if (null != image)
		    graphics.drawImage(image, sprites[pos + 2] - scrollX,
				       sprites[pos + 3] - scrollY +
				       getFrameOffset(sprites[pos], sprites[pos + 1] - 32),
				       Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, getWidth(), getHeight());
	    } else {
		Image image = getImage(sprites[pos],
					sprites[pos + 1]);
		int xOff = 0;
		short yOff = (short) getFrameOffset(sprites[pos],
						     sprites[pos + 1]);
		graphics.setClip(sprites[pos + 2] - scrollX,
				 sprites[pos + 3] - scrollY, w, h);

		if (null != image) {
		    // Kind -8 is drawn with transform 2, which in MIDP 2 is Sprite.TRANS_MIRROR, a
		    // horizontal flip.
		    if (sprites[pos] == -8)
			graphics.drawRegion(image, 0, 0, w, h, 2,
					    sprites[pos + 2] -
					    scrollX - xOff,
					    sprites[pos + 3] -
					    scrollY + yOff,
					    Graphics.TOP |
					    Graphics.LEFT);
		    else {
			graphics.drawImage(image, sprites[pos + 2]
					   - scrollX - xOff,
					   sprites[pos + 3] -
					   scrollY + yOff,
					   Graphics.TOP | Graphics.LEFT);
		    }
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
	    }
	}
    }

    /**
     * Bit 7 of a tile or of fillTile asks for a horizontal flip; the low 7 bits index icons.
     */
    public final void drawTiles(Graphics graphics, int width, int height, int offsetX,
			   int offsetY, int areaW, int areaH) {
	DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
	// The visible tile range; adding 23 covers a partly shown edge tile: offsetX 30 with areaW 176
	// gives columns 1 to 9.
	int startCol = offsetX / width;
	int endCol = (offsetX + areaW - 1 + 23) / width;
	int startRow = offsetY / height;
	int endRow = (offsetY + areaH - 1 + 23) / height;
	// Starts one tile left of the first column because each cell adds width before drawing.
	int offsetX2 = (startCol * width) - (scrollX - mapMinX) - width;
	int offsetY2 = (startRow * height) - (scrollY - mapMinY);
	// tiles drawn over a background tile chosen by fillTile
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
		    // A special tile first gets the fillTile icon beneath it, if that icon index exists.
		    if ((specialTiles[k] == (tile & 127)) &&
			((fillTile & 127) < icons.length)) {
			Image image =
			    icons[fillTile & 127];

			if ((fillTile & 0x80) != 0)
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
	    // Back to the first column for the next row.
	    offsetX2 = startCol * width - (scrollX - mapMinX) - width;
	}
    }

    /**
     * Adds (add true) or removes the map sprite of a record, then asks for a full redraw. Only
     * records with bit 1 of byte 5 set and tied to one map have sprites.
     */
    public final void updateEntry(byte[] record, boolean add) {
	int pos;
	short kind = -1;
	short lift = 0;
	if ((record[5] & 2) == 0)
	    return;

	if ((record[3] & 240) == 240)
	    return;

	// Bits 6-7 of record[6] choose the entry type, and bits 0-5 give the item id (0..63).
	// Positions are the column (record[10]) and row (record[9]) times 24.
	if ((record[6] & 192) == 64) {
	    // pos becomes the layer key offset from the row base: +24 for kinds -4, -8 and 127, while
	    // kind -11 takes −128, so it usually falls into the pass behind the player. Example: kind
	    // -4 at row 5, column 3 is placed at (72, 96) with key 144.
	    kind = -4;
	    lift = 24;
	    pos = 24;
	} else if ((record[6] & 192) == 128) {
	    kind = -8;
	    lift = 0;
	    pos = 24;
	} else if ((record[6] & 192) == 0) {
	    kind = 127;
	    lift = 0;
	    pos = 24;
	} else {
	    kind = -11;
	    lift = 0;
	    pos = -128;
	}
	byte itemID = (byte) (record[6] & 0xFFFFFF3F);
	if (itemID > 31 && kind == -4) {
	    // Kind -4 items above 31 are keyed 24 above the row base instead.
	    pos = -24;
	}

	int index1;
	int index2;
	if (!add) { // delete
	    boolean missing = true;
	    for (index1 = 0; index1 < spriteCount; index1++) {
		int offset = index1 * 5;
		if ((sprites[offset] != -1) &&
		    (sprites[offset] == kind) &&
		    (sprites[offset + 1] == itemID) &&
		    (sprites[offset + 2] == record[10] * 24) &&
		    (sprites[offset + 3] == record[9] * 24 - lift)) {
		    // Only the first match is removed; later sprites shift down one slot, keeping their
		    // order.
		    spriteCount--;
		    missing = false;
		    break;
		}
	    }
	    if (!missing) {
		for (; index1 < spriteCount; index1++) {
		    int offset = index1 * 5;
		    sprites[offset] =
			sprites[offset + 5];
		    sprites[offset + 1] =
			sprites[offset + 1 + 5];
		    sprites[offset + 2] =
			sprites[offset + 2 + 5];
		    sprites[offset + 3] =
			sprites[offset + 3 + 5];
		    sprites[offset + 4] =
			sprites[offset + 4 + 5];
		}
	    }

	} else { // add
	    index2 = spriteCount * 5;
	    // Adds are dropped once 60 sprites (300 shorts) are in use.
	    if (index2 < 0 || index2 + 5 > sprites.length)
		return;
	    sprites[index2] = kind;
	    sprites[index2 + 1] = itemID;
	    sprites[index2 + 2] = (short) (record[10] * 24);
	    sprites[index2 + 3] = (short) (record[9] * 24 - lift);
	    sprites[index2 + 4] = (short) (record[9] * 24 + pos);
	    spriteCount++;
	}
	fullRedraw = true;
    }

    public final void nextTurn(byte[] record) {
	int index;
	// Finds the first living member who has not acted.
	for (index = 0; index < partySize; index++) {
	    if (alive[index] != -1 && (slotFlags[index] & 1) == 0)
		break;
	}

	// record[7] becomes 2 when no living slot lacks flag bit 0, and 1 otherwise.
	if (index == partySize) {
	    actingSlot = 0;
	    record[7] = 2;
	} else {
	    record[7] = 1;
	    nextMember();
	}
    }

    /**
     * At least one slot must have alive not equal to -1, or this never ends. nextTurn calls it
     * only after finding such a slot.
     */
    public final void nextMember() {
	do {
	    actingMember++;
	    if (actingMember >= partySize) {
		actingMember = (byte) 0;
	    }
	} while (alive[actingMember] == -1);
    }

    public final int countAlive() {
	int count = 0;
	for (int i = 0; i < partySize; i++) {
	    if (alive[i] != -1) {
		count++;
	    }
	}
	return count;
    }

    /**
     * Gives at most the target's missing HP and returns the gain with bit 15 set as the HP marker.
     * Example: maxHp 120, currentHp 110, request 100: gain 10, returned as 10 | 0x8000;
     * renderScene masks bit 15 off to show it.
     */
    public final short healTarget(int amount) {
	lastGain = (short) amount;
	if (lastGain > (maxHp[targetMember] - currentHp[targetMember])) {
	    lastGain = (short) (maxHp[targetMember] - currentHp[targetMember]);
	}
	currentHp[targetMember] += lastGain;
	lastGain |= 0x8000;
	return lastGain;
    }

    /**
     * Map now loaded; records keep it, truncated to a byte, in byte 3.
     */
    public short currentMap;
    public byte[][] recordSlots = new byte[100][];
    public static short[] shortTable;
    public static Image[] iconBuffer = new Image[2];
    public int[] attack = new int[2];
    public int[] baseDefense = new int[2];
    public int[] agility = new int[2];
    public int[] baseIntellect = new int[2];
    public static boolean levelUp;
    public static boolean magicSkillLearned;
    public static boolean mpSkillLearned;
    public static int[] itemPrices;
    /**
     * Member levels, capped at 99.
     */
    public int[] level = new int[2];
    /**
     * Next crafting slot to fill, cycling through 0-2.
     */
    public static short ingredientSlot;
    public static int bonusGold;
    /**
     * Condition slots tested by collectMatching; slot 0 set to 1 switches both members to the
     * second growth table and gates member 1's skills.
     */
    public byte[] storyFlags = new byte[16];
    public static short ACTION_0 = 0;
    public static short ACTION_1 = 1;
    public static short ACTION_2 = 2;
    public static short ACTION_3 = 3;
    public static short ACTION_4 = 4;
    public static short ACTION_5 = 5;
    public static short ACTION_6 = 6;
    public static short ACTION_9 = 9;
    public static short ACTION_15 = 15;
    /**
     * Player sprite's top-left corner in map pixels.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Set once the second-table stats have been derived, so that happens only once.
     */
    public static boolean statsDerived = false;
    public static int victoryCount;

    /** Advances an event record; returns true once the record has been handled. */
    public final boolean processPacket(byte[] packet) {
        if (packet[4] == 2) {
            if ((packet[5] & 1) != 0) {
                // Byte 0 links a record that is hidden for good when this dialog closes.
                if (-1 != packet[0]) {
                    byte[] linked = findEntry(packet[0]);
                    if (null != linked) {
                        addEntry(linked);
                    }
                }
                // Bit 5 hides this dialog itself for good.
                if ((packet[5] & 32) != 0) {
                    addEntry(packet);
                }
                // Combining items works only at level 2 on tile (96, 432). It takes three each of
                // items 1 and 2 and one each of 10–14 and 17. Setting storyFlags[0] to 1 is the
                // flag that every later member-1 skill check requires.
                if (itemCounts[1] >= 3 && itemCounts[2] >= 3 && itemCounts[10] > 0
                        && itemCounts[11] > 0 && itemCounts[12] > 0 && itemCounts[13] > 0
                        && itemCounts[14] > 0 && itemCounts[17] > 0
                        && currentMap == 2 && playerX == 96 && playerY == 432)
                {
                    itemCounts[2] -= 3;
                    itemCounts[1] -= 3;
                    itemCounts[11]--;
                    itemCounts[10]--;
                    itemCounts[12]--;
                    itemCounts[13]--;
                    itemCounts[14]--;
                    itemCounts[17]--;
                    level[1] = 2;
                    storyFlags[0] = 1;
                }

                // derive both party members' stats from their levels once
                if (storyFlags[0] == 1 && !statsDerived) {
                    // Second table example: member 0 at level 5 gets 12 + 8·5 = 52 HP and 4 + 6·5
                    // = 34 MP.
                    for (int i = 0; i < 2; i++) {
                        maxHp[i] = 12 + 26 * i;
                        maxHp[i] += (8 + 4 * i) * level[i];
                        currentHp[i] = maxHp[i];

                        maxMp[i] = 4 + 8 * i;
                        maxMp[i] += (6 + 2 * i) * level[i];
                        currentMp[i] = maxMp[i];

                        attack[i] = (5 + 3 * i) * level[i] + 2 * i + 5;
                        baseDefense[i] = 5 * level[i] + 5 * i;
                        agility[i] = (5 + i) * level[i] + 4 * i;
                        baseIntellect[i] = (5 + 5 * i) * level[i];
                    }
                    statsDerived = true;
                }
                // Clears bit 4 so a later push starts the dialog again through processAction.
                packet[5] = (byte) (packet[5] & -17);
                return true;
            }
            // Not finished: moves on to the next page.
            packet[12] = (byte) (packet[12] + 1);
            return false;
        } else if (packet[4] == 8) {
            // A list acts only once finished; the choice then goes to the owner linked in byte 1.
            if ((packet[5] & 1) != 0) {
                short sel;
                if (cursorIndex == 255) {
                    sel = 255;
                } else {
                    // Reads the id half of the pair that buildBuyMenu stores at 13 + 2 × row.
                    // 255 means the selection was cancelled.
                    sel = (short) packet[11 + cursorIndex * 2 + 2];
                }
                if (packet[1] != -1) {
                    byte[] listOwner = findEntry(packet[1]);
                    // Without an owner, or when the owner reports done, the link is cleared and
                    // the list ends.
                    if (listOwner == null || handleSelection(sel, listOwner)) {
                        packet[1] = -1;
                        fullRedraw = true;
                        return true;
                    }
                    // The owner wants more: bit 0 is cleared so the list stays, and a shop
                    // rebuilds its rows for the current side.
                    packet[5] = (byte) (packet[5] & -2);
                    if (listOwner != null && listOwner[4] == 15) {
                        // Each list mode keeps its own remembered cursor. Mode 1 uses
                        // sellCursor/sellScroll, and the other mode uses buyCursor/buyScroll,
                        // which buildBuyMenu restores.
                        if (shopSide == 1) {
                            sellCursor = cursorIndex;
                            sellScroll = scrollOffset;
                            buildSellMenu(packet, listOwner);
                        } else {
                            buyCursor = cursorIndex;
                            buyScroll = scrollOffset;
                            buildBuyMenu(packet, listOwner);
                        }
                    }
                    return false;
                }
                // A list without an owner link just ends.
                return true;
            }
            return false;
        } else {
            if (packet[4] == 3) {
                // The battle acts only once finished; cursorIndex then holds the outcome.
                if ((packet[5] & 1) != 0) {
                    packet[5] = (byte) (packet[5] & -17);
                    // the map shows again under whatever follows the battle
                    fullRedraw = true;
                    enemyImages[0] = null;
                    System.gc();
                    if (0 == cursorIndex) {
                        String msg = "战斗胜利。";
                        battlesWon++;
                        // Drops come only when the clock's milliseconds modulo 100 are below 40.
                        // Byte 13 times 10 is gold (25 gives 250 G, capped at 99999); the low
                        // three bits of byte 14 count item pairs at 15 + 2i (slot) and 16 + 2i
                        // (amount), as loadMap stores them.
                        if (System.currentTimeMillis() % 100 < 40) {
                            if (packet[13] != 0 || (packet[14] & 7) != 0) {
                                msg += "得到 ";
                            }
                            if (packet[13] != 0) {
                                msg += "" + (packet[13] & 255) * 10 + " G";
                                gold += (packet[13] & 255) * 10;
                                if (gold > 99999) {
                                    gold = 99999;
                                }
                                msg += "，";
                            }
                            for (int i = 0; i < (packet[14] & 7); i++) {
                                msg += "" + packet[(1 + (14 + i * 2) + 1)] + " 个"
                                        + splitText(stringTable[itemIds[packet[(1 + (14 + i * 2) + 0)]]], 1);
                                msg += "，";
                                itemCounts[(packet[1 + (14 + i * 2 + 0)])] += packet[1 + (14 + i * 2) + 1];
                            }
                        }
                        int[] exp = new int[2];
                        // Both slots get battleExperience, so actingMember does not change the result.
                        exp[actingMember] = battleExperience;
                        exp[1 - actingMember] = battleExperience;
                        // Member 1 gains only with a party of two.
                        msg += gainExperience(exp[0], 0);
                        if (partySize > 1) {
                            msg += "，";
                            msg += gainExperience(exp[1], 1);
                        }
                        // Each of these unlocks needs levelUp and clears it, so at most one of
                        // them fires per victory.
                        if (storyFlags[0] == 1 && level[1] == 6 && levelUp) {
                            learnedSkills[1][learnedCount[1]++] = ACTION_0;
                            msg += ",学会" + splitText(stringTable[moveIndexes[ACTION_0]], 1);
                            levelUp = false;
                        }
                        if (storyFlags[0] == 1 && level[1] == 12 && levelUp) {
                            learnedSkills[1][learnedCount[1]++] = ACTION_1;
                            msg += ",学会" + splitText(stringTable[moveIndexes[ACTION_1]], 1);
                            levelUp = false;
                        }
                        if (storyFlags[0] == 1 && level[1] == 20 && levelUp) {
                            learnedSkills[1][learnedCount[1]++] = ACTION_2;
                            msg += ",学会" + splitText(stringTable[moveIndexes[ACTION_2]], 1);
                            levelUp = false;
                        }
                        if (storyFlags[0] == 1 && level[1] == 30 && levelUp) {
                            learnedSkills[1][learnedCount[1]++] = ACTION_4;
                            learnedSkills[1][learnedCount[1]++] = ACTION_3;
                            msg += ",学会" + splitText(stringTable[moveIndexes[ACTION_4]], 1);
                            msg += "和" + splitText(stringTable[moveIndexes[ACTION_3]], 1);
                            levelUp = false;
                        }

                        if (baseIntellect[1] + magicBuff >= 500 && storyFlags[0] == 1 && levelUp && !magicSkillLearned) {
                            learnedSkills[1][learnedCount[1]++] = ACTION_5;
                            msg += ",学会" + splitText(stringTable[moveIndexes[ACTION_5]], 1);
                            levelUp = false;
                            magicSkillLearned = true;
                        }

                        if (maxMp[1] >= 800 && storyFlags[0] == 1 && levelUp && !mpSkillLearned) {
                            learnedSkills[1][learnedCount[1]++] = ACTION_6;
                            msg += ",学会" + splitText(stringTable[moveIndexes[ACTION_6]], 1);
                            levelUp = false;
                            mpSkillLearned = true;
                        }

                        // Marks the hit box that started the battle as fired, so it stops
                        // triggering until clearHitBoxFlags re-arms it.
                        currentRecord[1] = (byte) (currentRecord[1] | 1);
                        if ((packet[5] & 32) != 0) {
                            addEntry(packet);
                        }
                        // The message text travels in stringTable[7], which byte 16 names. Bytes 13
                        // and 14 select the follow-up behaviour.
                        byte[] b = new byte[27];
                        setPacketHeader(b, (byte) -5, (byte) 2);
                        b[13] = -5;
                        b[14] = 0;
                        stringTable[7] = msg;
                        b[15] = 1;
                        b[16] = 7;
                        collectMatching(b);
                    } else {
                        // Any other outcome drops every record, the battle included.
                        activeEntries.removeAllElements();
                    }

                    // Loss: frees the battle images, reloads chapter 0 map 2, halves gold and
                    // fully heals both members, then pushes a dialog with face kind -4 frame 0. It
                    // returns here, before the shared cleanup below.
                    if (1 == cursorIndex) {
                        // release cached resources
                        GameMidlet.imageCache[0] = null;
                        GameMidlet.imageCache[1] = null;
                        GameMidlet.imageCache[6] = null;
                        GameMidlet.imageCache[7] = null;
                        GameMidlet.imageCache[8] = null;
                        GameMidlet.imageCache[10] = null;
                        GameMidlet.imageCache[11] = null;
                        System.gc();

                        String msg2 = "要小心！再去修炼吧！";
                        setStage(0, 2);
                        gold /= 2;
                        for (int i = 0; i < 2; i++) {
                            currentHp[i] = maxHp[i];
                            currentMp[i] = maxMp[i];
                        }
                        byte[] p = new byte[27];
                        setPacketHeader(p, (byte) -5, (byte) 2);
                        p[13] = -4;
                        p[14] = 0;
                        stringTable[7] = msg2;
                        p[15] = 1;
                        p[16] = 7;
                        collectMatching(p);
                        return true;
                    }
                    // Outcome 2 pushes its message dialog with hero face frame 0.
                    if (2 == cursorIndex) {
                        String msg = "我先逃啦，黑曜你断后！";
                        byte[] p9 = new byte[27];
                        setPacketHeader(p9, (byte) -5, (byte) 2);
                        p9[13] = -5;
                        p9[14] = 0;
                        stringTable[7] = msg;
                        p9[15] = 1;
                        p9[16] = 7;
                        collectMatching(p9);
                    }
                    if (0 == cursorIndex) {
                    }

                    // release cached resources
                    GameMidlet.imageCache[0] = null;
                    GameMidlet.imageCache[1] = null;
                    GameMidlet.imageCache[6] = null;
                    GameMidlet.imageCache[7] = null;
                    GameMidlet.imageCache[8] = null;
                    GameMidlet.imageCache[10] = null;
                    GameMidlet.imageCache[11] = null;
                    System.gc();
                    return true;
                }
                return false;
            }

            return false;
        }
    }

    /** Applies a menu selection to the record it belongs to. */
    public final boolean handleSelection(short choice,
            byte[] packet) {
        if (packet[4] == 3) {
            // State 7 waits for the skill list; 255 goes back to command choice.
            if (packet[7] == 7) {
                if (choice != 255) {
                    actionType = choice;
                    if (actionType != 99) {
                        // The skill's cost is paid here; backing out of state 3 or 14 with -7
                        // refunds it.
                        currentMp[actingMember] -= skillCost(actingMember, actionType);
                    }
                    actionFrames = 0;
                    short living = 0;
                    short lastLiving = 0;
                    // Counts living enemies over the slots filled at battle start, (byte 14 >> 3)
                    // + 1.
                    for (short slot = 0; slot < (packet[14] >> 3) + 1; slot = (short) (slot + 1)) {
                        if (enemyHealth[slot] > 0) {
                            living++;
                            lastLiving = (short) slotOrder[slot];
                        }
                    }
                    // With one living enemy it is hit directly, whatever the skill.
                    if (living == 1) {
                        targetEnemy = lastLiving;
                        packet[7] = 6;
                        return true;
                    }
                    // These skills take one target, chosen in state 3 from a living position.
                    if (actionType == 99 || actionType == ACTION_9 || actionType == ACTION_0 || actionType == ACTION_2 || actionType == ACTION_15 || actionType == ACTION_5) {
                        targetEnemy &= 15;
                        packet[7] = 3;
                        // step back to the previous slot that still has a positive value
                        while (enemyHealth[cyclePrev[targetEnemy]] <= 0 || targetEnemy < 0) {
                            if (--targetEnemy < 0) {
                                targetEnemy = 2;
                            }
                        }

                        return true;
                    }
                    // Every other skill hits all enemies; the healing ones among them are turned
                    // into an ally choice by renderScene before any damage.
                    targetEnemy |= 240;
                    packet[7] = 6;
                    return true;
                }
                packet[7] = 1;
            } else if (packet[7] == 12) {
                if (choice == 255) {
                    packet[7] = 1;
                } else {
                    amount = useItem(choice, actingMember);
                    // useItem results -1 and -2 both send the menu back to state 1.
                    if (amount == -1 || amount == -2) {
                        packet[7] = 1;
                    } else {
                        actionFrames = 0;
                        targetMember = actingMember;
                        packet[7] = 11;
                    }
                }
            } else if (packet[7] == 0) {
                // State 0 ignores choices.
                return false;
            }

            return true;
        }
        if (packet[4] == 24) {
            if (choice == 255) {
                return true;
            }
            String itemName = splitText(stringTable[itemIds[choice]], 1);
            byte resultDialog[];
            if (choice == 15) {
                stringTable[7] = new StringBuffer().append("使用").append(itemName).toString();
            }
            // Slots 3 to 14 leave the stock when placed; slot 15 does not.
            if (choice >= 3 && choice <= 14) {
                stringTable[7] = new StringBuffer().append("炼化").append(itemName).toString();
                itemCounts[choice]--;
            }
            // ingredients is a three-slot ring indexed by ingredientSlot. The new item replaces the
            // current slot, and a displaced id between 1 and 14 goes back to the inventory.
            short displaced = ingredients[ingredientSlot];
            ingredients[ingredientSlot] = choice;
            // Example: slots 4, 6, 0 with ingredientSlot 2: choosing 11 fills slot 2 and wraps to
            // 0, and the next choice replaces the 4 and returns it to stock.
            if (displaced != 0 && displaced < 15) {
                itemCounts[displaced]++;
            }
            ingredientSlot++;
            if (ingredientSlot >= 3) {
                ingredientSlot = 0;
            }
            // Reopens the ingredient list over the crafting screen; the result dialog pushed next
            // sits above it and shows first.
            handleInput(packet, 53);
            resultDialog = new byte[27];
            setPacketHeader(resultDialog, (byte) -5, (byte) 2);
            resultDialog[1] = -3;
            resultDialog[13] = -1;
            resultDialog[14] = -1;
            resultDialog[15] = 1;
            resultDialog[16] = 7;
            collectMatching(resultDialog);
            return true;
        }
        if (packet[4] == 11) {
            if (choice == 255) {
                return true;
            }
            // useItem returns -2 when this member may not use the item; other results get a
            // message built from the item name, with a different prefix for slots 15 to 23.
            if (useItem(choice, statusMember) == -2) {
                stringTable[7] = "现在还不能用！";
            } else {
                String itemName = splitText(stringTable[itemIds[choice]], 1);
                stringTable[7] = (new StringBuffer()).append("使用了一个").append(itemName).toString();
                if (choice >= 15 && choice <= 23) {
                    stringTable[7] = (new StringBuffer()).append("装备").append(itemName).toString();
                }
            }
            handleInput(packet, 53);
            byte resultDialog[] = new byte[27];
            setPacketHeader(resultDialog, (byte) -5, (byte) 2);
            resultDialog[1] = -3;
            resultDialog[13] = -1;
            resultDialog[14] = -1;
            resultDialog[15] = 1;
            resultDialog[16] = 7;
            collectMatching(resultDialog);
            return true;
        }
        if (packet[4] == 15) {
            if (choice != 255) {
                // Buying needs enough gold; selling pays half the price and refuses items priced
                // 0.
                if (shopSide == 0) {
                    if (shopPrice(choice, packet) > gold) {
                        stringTable[7] = "你的G不够！";
                    } else {
                        stringTable[7] = new StringBuffer().append("购买了一个").append(splitText(stringTable[itemIds[choice]], 1)).toString();
                        itemCounts[choice]++;
                        gold -= shopPrice(choice, packet);
                    }
                } else if (itemPrices[choice] == 0) {
                    stringTable[7] = "此物品不能买卖！";
                } else {
                    stringTable[7] = new StringBuffer().append("卖出了一个").append(splitText(stringTable[itemIds[choice]], 1)).toString();
                    itemCounts[choice]--;
                    gold += shopPrice(choice, packet) / 2;
                    if (gold > 99999) {
                        gold = 99999;
                    }
                }
                byte resultDialog[] = new byte[27];
                setPacketHeader(resultDialog, (byte) -5, (byte) 2);
                resultDialog[1] = -3;
                resultDialog[13] = -1;
                resultDialog[14] = -1;
                resultDialog[15] = 1;
                resultDialog[16] = 7;
                collectMatching(resultDialog);
                // false keeps the list; processPacket rebuilds it so counts and gold stay current.
                return false;
            } else {
                // Cancelling ends the shop itself and, with bit 5, hides it for good.
                packet[5] = (byte) (packet[5] | 1);
                packet[5] = (byte) (packet[5] & -17);
                if ((packet[5] & 32) != 0) {
                    addEntry(packet);
                }
                return true;
            }
        }
        // Any other owner is finished and passed to processPacket; the list itself stays, since
        // false is returned.
        packet[5] = (byte) (packet[5] | 1);
        packet[5] = (byte) (packet[5] & -17);
        processPacket(packet);
        return false;
    }

    /** An item's price in the shop, with the shop's factor. */
    public final int shopPrice(int slot, byte[] shop) {
        // The low nibble of shop byte 11 counts the goods; the high nibble sets the factor
        // ((nibble + 5) mod 16) + 5 in tenths, from 50% to 200%. Nibble 0 gives full price and 3
        // gives 13 tenths, so price 120 becomes 156. Since the mask comes after the shift, a
        // negative byte gives the same factor as its unsigned nibble.
        return itemPrices[slot] * (((shop[11] >> 4) + 5 & 15) + 5) / 10;
    }

    /** Writes a fresh header into a record buffer. */
    public final void setPacketHeader(byte[] packet, byte code, byte id) {
        // Both link bytes start at -1, so a fresh record has no linked entries. currentMap is
        // truncated to a byte.
        packet[2] = code;
        packet[3] = (byte) currentMap;
        packet[4] = id;
        packet[5] = (byte) 0;
        packet[0] = (byte) -1;
        packet[1] = (byte) -1;
    }

    /** Builds the selection menu from a multi-choice record and restores the saved cursor. */
    public final void buildBuyMenu(byte[] packet, byte[] choices) {
        // Goods item slots are stored from byte 12 of the shop record, up to 15 of them.
        for (byte i = 0; i < (choices[11] & 15); i = (byte) (i + 1)) {
            listNames[i] = stringTable[itemIds[choices[1 + (11 + i)]]];
            packet[1 + (11 + i * 2)] = i;
            packet[1 + (11 + i * 2) + 1] = choices[1 + (11 + i)];
        }

        packet[11] = (byte) (choices[11] & 15);
        // Links the list to the shop through the shop's id.
        packet[1] = choices[2];
        cursorIndex = buyCursor;
        scrollOffset = buyScroll;
        // A remembered cursor past the end moves to the last row, with scroll one row lower.
        if (cursorIndex >= packet[11]) {
            cursorIndex = packet[11] - 1;
            scrollOffset--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }
   /**
    * Block of /ojm holding this map's tiles.
    */
   public static int mapBlock;
   /**
    * Spawn point in map pixels.
    */
   public static int originX;
   public static int originY;
   /**
    * Bottom-right tile corner of the map window in pixels; mapMinX and mapMinY give the top-left.
    */
   public static int mapMaxX;
   public static int mapMaxY;
   /**
    * Hit boxes of the current map: type in byte 1 with bit 0 as fired mark, start and end tiles in
    * bytes 2-5.
    */
   public byte[][] hitBoxes = new byte[100][];
   public static short hitBoxCount;
   /**
    * Enemy codes, type × 100 + level, read by the stat functions.
    */
   public static short[] enemyCodes;
   public static short[] animW;
   /**
    * Tile ids the player can walk on.
    */
   public byte[] walkableTiles;
   public static int mapDataLength;
   /**
    * Two bytes per item slot, flags and amount, read by useItem.
    */
   public byte[] itemTypes;
   /**
    * Facing: 0 down, 1 left, 2 right, 3 up, as the dx and dy tables of collidesAt and tryMove
    * show.
    */
   public static short playerDir;
   public static short spriteWidth;
   public static short spriteHeight;
   /**
    * Body box inside the sprite, used for walking and hit tests.
    */
   public static short bodyX;
   public static short bodyW;

   /**
    * Lists every stocked slot with its count, links the list to the shop and restores the sell
    * side's cursor, moving it back a row if the list shrank.
    */
   public final void buildSellMenu(byte[] menu, byte[] src) {
      emptyMessage = "\u6ca1\u6709\u53ef\u5356\u7269\u54c1";
      byte count = 0;

      for(byte i = 0; i < this.itemCounts.length; ++i) {
         if (this.itemCounts[i] > 0) {
            listNames[count] = new StringBuffer().append(stringTable[itemIds[i]]).append(this.itemCounts[i]).toString();
            menu[11 + count * 2 + 1] = count;
            menu[11 + count * 2 + 2] = i;
            ++count;
         }
      }

      menu[11] = count;
      menu[1] = src[2];
      cursorIndex = sellCursor;
      scrollOffset = sellScroll;
      if (cursorIndex >= menu[11]) {
         cursorIndex = menu[11] - 1;
         --scrollOffset;
         if (scrollOffset < 0) {
            scrollOffset = 0;
         }

      }
   }

   /**
    * Pushes the record unless a condition in byte 9 fails, and returns whether it was pushed; bit
    * 0 is cleared so a reused record is not removed on the next scan.
    */
   public final boolean collectMatching(byte[] entry) {
      // Entries with the high flag bit set carry a condition: slot in the high nibble, operator in the low nibble
      if ((entry[5] & -128) != 0) {
         int slot = entry[9] >> 4 & 15;
         int op = entry[9] & 15;
         // Ops 0-3 compare the storyFlags slot, read unsigned, with entry[10]; ops 4-7 swap roles
         // and compare itemCounts[entry[10]] with the slot nibble taken as a number.
         if (op == 0 && (this.storyFlags[slot] & 255) == (entry[10] & 255) || op == 1 && (this.storyFlags[slot] & 255) > (entry[10] & 255) || op == 2 && (this.storyFlags[slot] & 255) < (entry[10] & 255) || op == 3 && (this.storyFlags[slot] & 255) != (entry[10] & 255) || op == 4 && this.itemCounts[entry[10]] == slot || op == 5 && this.itemCounts[entry[10]] > slot || op == 6 && this.itemCounts[entry[10]] < slot || op == 7 && this.itemCounts[entry[10]] != slot) {
            // Example: byte 9 0x21 with byte 10 3 pushes only while storyFlags[2] > 3.
            this.activeEntries.addElement(entry);
            entry[5] = (byte)(entry[5] & -2);
            return true;
         } else {
            return false;
         }
      } else {
         this.activeEntries.addElement(entry);
         entry[5] = (byte)(entry[5] & -2);
         return true;
      }
   }

   /**
    * Re-arms every hit box by clearing its fired bit; handleKey does this every 32 steps.
    */
   public final void clearHitBoxFlags() {
      for(short i = 0; i < hitBoxCount; ++i) {
         this.hitBoxes[i][1] = (byte)(this.hitBoxes[i][1] & ~1);
      }

   }

   /**
    * Reads hit boxes, tables, records and tiles for one map from /oje and /ojm, then its strings.
    * Every read is positional, so a change to either resource layout must be matched here step by
    * step.
    */
   public final void loadMap(short mapIndex) {
      try {
         this.mapData = null;
         System.gc();
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/oje"));
         // Three header bytes are skipped, then a two-byte hit box count follows.
         stream.read();
         stream.read();
         stream.read();
         int boxTotal = stream.read() * 256 + stream.read();
         hitBoxCount = 0;
         byte level = 0;
         int remaining = 0;

         for(int i = 0; i < boxTotal; ++i) {
            // Boxes come in groups, each led by its map byte and box count.
            if (remaining == 0) {
               level = (byte)stream.read();
               remaining = stream.read();
            }

            --remaining;
            int col = stream.read();
            int row = stream.read();
            // Size byte: width in the high nibble, height in the low; bytes 4 and 5 store the end
            // tile.
            int size = stream.read();
            int height = size & 15;
            int width = size >> 4;
            int flags = stream.read();
            byte[] entry = new byte[(flags & 63) + 7];
            entry[0] = level;
            // The top two flag bits pick type 2, 4, 8 or 16; the low six bits count the record ids
            // that follow.
            entry[1] = (byte)(2 << (flags >> 6));
            entry[2] = (byte)col;
            entry[3] = (byte)row;
            entry[4] = (byte)(width + col);
            entry[5] = (byte)(height + row);
            entry[6] = (byte)(flags & 63);

            for(int j = 0; j < entry[6]; ++j) {
               entry[6 + j + 1] = (byte)stream.read();
            }

            // Only boxes of this map or global ones (high nibble F) are kept.
            if (entry[0] == this.currentMap || (entry[0] & 240) == 240) {
               this.hitBoxes[hitBoxCount++] = entry;
            }
         }

         int mapTotal = stream.read();
         // Six bytes per map; only this map's entry is read: tile block, bounds in tiles and fill
         // tile.
         stream.skip(mapIndex * 6);
         mapBlock = stream.read();
         mapMinX = stream.read() * 24;
         mapMinY = stream.read() * 24;
         mapMaxX = stream.read() * 24;
         mapMaxY = stream.read() * 24;
         fillTile = (byte)stream.read();
         stream.skip((mapTotal - 1 - mapIndex) * 6);
         int spawnTotal = stream.read();

         int spawnIndex;
         for(spawnIndex = 0; spawnIndex < spawnTotal; ++spawnIndex) {
            // Spawn entries are four bytes: direction in the top three bits and chapter in the low
            // five, then map, x and y in tiles. The first match for chapter and map wins; without
            // one the last entry read is used.
            int packed = stream.read();
            playerDir = (short)(packed >> 5);
            int spawnChapter = packed & 31;
            int spawnLevel = stream.read();
            originX = stream.read() * 24;
            originY = stream.read() * 24;
            if (spawnChapter == this.chapter && spawnLevel == this.currentMap) {
               break;
            }
         }

         // Center the view on the spawn point, clamped to the map bounds
         scrollX = (short)(originX - (this.getWidth() / 2 & 4080));
         if (scrollX < mapMinX) {
            scrollX = (short)mapMinX;
         }

         if (scrollX > mapMaxX - this.getWidth() + 24) {
            scrollX = (short)(mapMaxX - this.getWidth() + 24);
         }

         scrollY = (short)(originY - (this.getHeight() / 2 & 4080));
         if (scrollY < mapMinY) {
            scrollY = (short)mapMinY;
         }

         if (scrollY > mapMaxY - this.getHeight() + 24) {
            scrollY = (short)(mapMaxY - this.getHeight() + 24);
         }

         // Skips the spawn entries after the match.
         stream.skip((spawnTotal - 1 - spawnIndex) * 4);
         int triggerCount = stream.read();
         this.startTriggers = new byte[triggerCount][];

         for(int j = 0; j < triggerCount; ++j) {
            int triggerSize = stream.read();
            this.startTriggers[j] = new byte[triggerSize];
            stream.readFully(this.startTriggers[j], 0, triggerSize);
         }

         int itemCount = stream.read();
         itemIds = new short[itemCount];
         itemPrices = new int[itemCount];
         this.itemTypes = new byte[itemCount * 2];

         for(int k = 0; k < itemCount; ++k) {
            itemIds[k] = (short)(stream.read() * 256 + stream.read());
            // Prices use two bytes as b1 · 1024 + b2 · 4, so 0 and 25 give 100.
            itemPrices[k] = stream.read() * 1024 + stream.read() * 4;
            this.itemTypes[k * 2] = (byte)stream.read();
            this.itemTypes[k * 2 + 1] = (byte)stream.read();
         }

         int animCount = stream.read();
         frameWidths = new short[animCount];
         frameHeights = new short[animCount];

         for(int k = 0; k < animCount; ++k) {
            frameWidths[k] = (short)stream.read();
            frameHeights[k] = (short)stream.read();
         }

         int frameCount = stream.read();
         enemyPictures = new short[frameCount];
         enemyCodes = new short[frameCount];
         animW = new short[frameCount];

         for(int k = 0; k < frameCount; ++k) {
            // Per enemy: a two-byte animation value, its code and a two-byte picture.
            animW[k] = (short)(stream.read() * 256 + stream.read());
            enemyCodes[k] = (short)stream.read();
            enemyPictures[k] = (short)(stream.read() * 256 + stream.read());
         }

         this.spriteCount = 0;
         // Dialog face kinds chosen by the top two bits of the face byte.
         byte[] dirTable = new byte[]{-4, -5, 127, -1};

         // An exception in this loop ends the record list early but keeps what was read; loading
         // then goes on.
         try {
            int entryTotal = stream.read() * 256 + stream.read();
            entryCount = 0;
            byte entryLevel = 0;
            int levelRemaining = 0;
            int idRemaining = 0;
            int nextId = 0;

            // Records come in map groups and, inside them, runs of consecutive ids, each run
            // giving a start id and a length.
            for(int n = 0; n < entryTotal; ++n) {
               if (levelRemaining == 0) {
                  entryLevel = (byte)stream.read();
                  levelRemaining = stream.read();
                  nextId = 0;
               }

               --levelRemaining;
               if (idRemaining == 0) {
                  nextId = stream.read();
                  idRemaining = stream.read();
               }

               --idRemaining;
               // Records are 27 bytes; byte 2 is the id and byte 3 the map, the key entryIds
               // holds.
               byte[] record = new byte[27];
               record[2] = (byte)nextId++;
               record[3] = entryLevel;
               record[4] = (byte)stream.read();
               record[5] = (byte)stream.read();
               // Bit 1 of the flags adds sprite data: packed kind and item in byte 6, row in 9,
               // column in 10.
               if ((record[5] & 2) != 0) {
                  record[6] = (byte)stream.read();
                  record[9] = (byte)stream.read();
                  record[10] = (byte)stream.read();
               }

               // Bit 7 adds the condition bytes 9 and 10 that collectMatching tests.
               if ((record[5] & -128) != 0) {
                  record[9] = (byte)stream.read();
                  record[10] = (byte)stream.read();
               }

               record[0] = -1;
               record[1] = -1;
               if (record[4] == 12) {
               }

               if (record[4] == 20) {
                  record[11] = (byte)stream.read();
               }

               if (record[4] == 13) {
                  record[11] = (byte)stream.read();
               }

               if (record[4] == 17) {
                  record[11] = (byte)stream.read();
               }

               if (record[4] == 16) {
                  record[11] = (byte)stream.read();
               }

               if (record[4] == 22) {
                  record[11] = (byte)stream.read();
               }

               if (record[4] == 23) {
                  record[11] = (byte)stream.read();
               }

               if (record[4] == 4) {
                  record[13] = (byte)stream.read();
                  record[11] = (byte)stream.read();
                  record[12] = (byte)stream.read();
               }

               if (record[4] == 15) {
                  record[11] = (byte)stream.read();

                  // Shop goods, one slot byte each from byte 12.
                  for(int k = 0; k < (record[11] & 15); ++k) {
                     record[11 + k + 1] = (byte)stream.read();
                  }
               }

               if (record[4] == 19) {
                  record[11] = (byte)stream.read();

                  // Amounts are read into the odd positions first, then item slots into the even
                  // ones.
                  for(int k = 0; k < (record[11] & 7); ++k) {
                     record[12 + k * 2 + 1] = (byte)stream.read();
                  }

                  for(int k = 0; k < (record[11] & 7); ++k) {
                     record[12 + k * 2] = (byte)stream.read();
                  }
               }

               if (record[4] == 5) {
                  record[11] = (byte)stream.read();

                  int k;
                  // Amounts go to 13 + 2k and item ids (99 for gold) to 12 + 2k; processAction
                  // reads them as pairs.
                  for(k = 0; k < record[11]; ++k) {
                     record[11 + k * 2 + 2] = (byte)stream.read();
                  }

                  for(k = 0; k < record[11]; ++k) {
                     record[11 + k * 2 + 1] = (byte)stream.read();
                  }
               }

               if (record[4] == 3) {
                  // Battle: enemy code in 11, gold in 13, enemy count and drop count in 14, then
                  // drop amounts and slots.
                  record[11] = (byte)stream.read();
                  record[13] = (byte)stream.read();
                  record[14] = (byte)stream.read();
                  record[12] = (byte)stream.read();

                  for(int k = 0; k < (record[14] & 7); ++k) {
                     record[14 + k * 2 + 2] = (byte)stream.read();
                  }

                  for(int k = 0; k < (record[14] & 7); ++k) {
                     record[14 + k * 2 + 1] = (byte)stream.read();
                  }
               }

               if (record[4] == 2) {
                  // Dialog: face from the packed byte, text id in byte 16.
                  record[15] = 1;
                  int packedDir = stream.read();
                  record[16] = (byte)stream.read();
                  record[13] = dirTable[packedDir >> 6];
                  record[14] = (byte)(packedDir & 63);
               }

               // Records of other maps are dropped.
               if (record[3] == this.currentMap || (record[3] & 240) == 240) {
                  this.entries[entryCount] = record;
                  ++entryCount;
               }
            }

         } catch (Exception ignored) {
         }
         stream.close();

         // Mark entries whose id is already in the stored id list
         for(int k = 0; k < entryCount; ++k) {
            for(int m = 0; m < entryIdCount; ++m) {
               short entryId = (short)((this.entries[k][2] & 255) + (this.entries[k][3] & 255) * 256);
               if (this.entryIds[m] == entryId) {
                  this.entries[k][5] |= 8;
                  break;
               }
            }
         }

         System.gc();
         // Tile resource header: three bytes, block count, one more byte.
         stream = new DataInputStream(this.getClass().getResourceAsStream("/ojm"));
         stream.read();
         stream.read();
         stream.read();
         int tableCount = stream.read();
         stream.read();
         // Sums the size words of the first mapBlock blocks, each counting one less, to find where
         // this map's block begins.
         int offset = tableCount * 2;

         for(int k = 0; k < mapBlock; ++k) {
            int chunkSize = stream.read() * 256 + stream.read() - 1;
            offset += chunkSize;
         }

         ++offset;
         stream.skip(offset);
         // Line count and length of the stored grid, swapped by the layout below.
         int sizeA = stream.read();
         int sizeB = stream.read();
         mapDataLength = stream.read() * 65536 + stream.read() * 256 + stream.read();
         byte defaultFill = (byte)stream.read();
         this.walkableTiles = new byte[stream.read()];
         stream.readFully(this.walkableTiles);

         for(int k = 0; k < this.walkableTiles.length; ++k) {
            // The default fill id is replaced in the walkable list by this map's fill tile; a fill
            // byte of 255 (-1) means none was set, so the default is used.
            if (this.walkableTiles[k] == (defaultFill & 127) && fillTile != -1) {
               this.walkableTiles[k] = (byte)(fillTile & 127);
            }
         }

         if (fillTile == -1) {
            fillTile = defaultFill;
         }

         // Two skipped bytes, then the layout byte.
         stream.read();
         stream.read();
         int layout = stream.read();
         int rowMin = mapMinY / 24;
         int colMin = mapMinX / 24;
         int rowMax = mapMaxY / 24;
         int colMax = mapMaxX / 24;
         // Only the window between the map bounds is kept, so mapData holds colCount × mapRows
         // tiles.
         colCount = (short)(colMax - colMin + 1);
         mapRows = (short)(rowMax - rowMin + 1);
         this.mapData = new byte[colCount * mapRows];
         int lineCount;
         int lineLength;
         // Bits 0-1 of the layout give the orientation; rotated layouts swap the line count and length
         if ((layout & 3) != 1 && (layout & 3) != 2) {
            lineCount = sizeB;
            lineLength = sizeA;
         } else {
            lineCount = sizeA;
            lineLength = sizeB;
         }

         byte[] line = new byte[lineLength];

         int k;
         for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
            stream.readFully(line);
            // Bit 2: mirrored line, 127 marks a cell copied from the opposite half
            if ((layout & 4) > 0) {
               for(k = 0; k < lineLength / 2; ++k) {
                  if (line[lineLength - 1 - k] == 127) {
                     line[lineLength - 1 - k] = line[k];
                  }
               }
            }

            // Layout 0: lines are rows, copied as they are; layout 3: rows reversed left to right.
            // Example: with colMin 2, line[2] lands in mapData column 0.
            if ((layout & 3) == 0 && lineIndex >= rowMin && lineIndex <= rowMax) {
               for(k = colMin; k <= colMax; ++k) {
                  this.mapData[k - colMin + (lineIndex - rowMin) * colCount] = line[k];
               }
            }

            if ((layout & 3) == 3 && lineIndex >= rowMin && lineIndex <= rowMax) {
               for(k = colMin; k <= colMax; ++k) {
                  this.mapData[k - colMin + (lineIndex - rowMin) * colCount] = line[lineLength - 1 - k];
               }
            }

            // Layout 1: lines are columns read from their end; layout 2: lines are columns in
            // reverse order.
            if ((layout & 3) == 1 && lineIndex >= colMin && lineIndex <= colMax) {
               for(k = rowMin; k <= rowMax; ++k) {
                  this.mapData[lineIndex - colMin + (k - rowMin) * colCount] = line[lineLength - 1 - k];
               }
            }

            if ((layout & 3) == 2 && lineCount - 1 - lineIndex >= colMin && lineCount - 1 - lineIndex <= colMax) {
               for(k = rowMin; k <= rowMax; ++k) {
                  this.mapData[lineCount - 1 - lineIndex - colMin + (k - rowMin) * colCount] = line[k];
               }
            }
         }

         stream.close();
         System.gc();
         // Strings load after the tile data; they key on currentMap.
         this.loadStrings();
      } catch (Exception ignored) {
      }

      // These sprite and body sizes are set even when loading failed.
      spriteWidth = 26;
      spriteHeight = 52;
      bodyX = 2;
      bodyY = 26;
      bodyW = 22;
      bodyH = 22;
      // One step is 12 px, half a tile.
      moveStep = 12;
   }

	/**
	 * currentMap and chapter are set first because loadMap filters boxes, records, spawns and
	 * strings by them; updateEntries then builds the sprites, and the player starts at the spawn
	 * point.
	 */
	public final void setStage(int chapterIndex, int mapIndex) {

		currentMap = (short) mapIndex;

		chapter = (short) chapterIndex;

		loadMap((short) mapIndex);

		updateEntries();

		playerX = (short) originX;
		playerY = (short) originY;
	}


	/**
	 * Cuts the tile sheet into 24 × 24 icons in row-major order, then drops the sheet; adding 23
	 * counts a partly filled last row or column as a tile.
	 */
	public static final void loadIcons() {

		tileImage = GameMidlet.loadPatchedImage(6, 0x1);
		int columns = (tileImage.getWidth() + 23) / 24;
		int rows = (tileImage.getHeight() + 23) / 24;
		icons = new Image[columns * rows];
		for(int k = 0; k < columns * rows; k++) {

			// Row-major order: for a 72x48 image, columns is 3 and tile 4 is cut at (24, 24).
			icons[k] = Image.createImage(tileImage, k % columns * 24, k / columns * 24, 24, 24, 0);
		}

		tileImage = null;
	}

	/**
	 * Reads /ojd and keeps the strings of the current map and global ones in stringTable, clearing
	 * others.
	 */
	public final void loadStrings() {
		byte pairBuf[] = new byte[514];
		byte textBuf[] = new byte[1000];
		int checksum = 0;
		int totalId = 0;
		int count = 0;
		long startTime = System.currentTimeMillis();
		try {

			DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/ojd"));

			is.read();

			is.read();

			is.read();

			// Header: three skipped bytes, the string count, then two 16-bit halves of depth.
			int stringCount = is.read() * 256 + is.read();

			depth = is.read() * 256 + is.read();

			depth *= 65536;

			depth += is.read() * 256 + is.read();

			byte stringMaps[] = new byte[stringCount];
			byte stringLengths[] = new byte[stringCount];

			is.readFully(stringMaps);

			// Map bytes are stored as differences and summed here: stored 2, 0, 3 give 2, 2, 5.
			for(int j = 1; j < stringCount; j++) {

				stringMaps[j] += stringMaps[j - 1];

			}

			is.readFully(stringLengths);

			int id = 0;

			while(id < stringCount) {

				// Strings come in runs: a two-byte start id and a one-byte length.
				int baseId = is.read() * 256 + is.read();

				totalId += baseId;

				int len = is.read();

				for(int j = 0; j < len; j++) {

					int bufIdx = 0;

					is.readFully(pairBuf, 0, (stringLengths[id + j] & 0xff) * 2);

					// each character is stored as two masked bytes and rebuilt as UTF-8
					for(int k = 0; k < (stringLengths[id + j] & 0xff); k++) {

						// The checksum covers the bytes as stored, before unmasking, and ends up
						// in stringChecksum.
						checksum += (pairBuf[k * 2] & 0xff) + (pairBuf[k * 2 + 1] & 0xff);

						pairBuf[k * 2] ^= 0xc;

						pairBuf[k * 2 + 1] ^= 0x85;

						// A zero high byte after unmasking is a one-byte character; otherwise the
						// 16-bit value becomes a three-byte UTF-8 sequence.
						if(pairBuf[k * 2 + 1] == 0) {

							textBuf[bufIdx++] = pairBuf[k * 2];
						}
						else {

							textBuf[bufIdx++] = (byte)(0xe0 | (pairBuf[k * 2 + 1] >> 4 & 0xf));

							textBuf[bufIdx++] = (byte)(0x80 | (pairBuf[k * 2 + 1] << 2 & 0x3c) | (pairBuf[k * 2] >> 6 & 0x3));

							textBuf[bufIdx++] = (byte)(0x80 | (pairBuf[k * 2] & 0x3f));
						}
					}

					// The terminator is not part of the string; only bufIdx bytes are decoded.
					textBuf[bufIdx] = 0;
					// Once a matching entry has been read, the first non-matching one ends the
					// load. This return also skips setting loadSpeed and stringChecksum.
					if((stringMaps[id + j] & 0xff) == currentMap) {

						stringTable[baseId + j] = new String(textBuf, 0, bufIdx, "UTF-8");
						count = 1;
					}
					else {

						if(count != 0) {
							is.close();
							return;
						}

						// Strings of other maps are cleared unless marked global.
						if((stringMaps[id + j] & 0xf0) != 0xf0) {

							stringTable[baseId + j] = null;
						}
					}
				}

				id += len;
			}

			is.close();
		}
		catch(Exception _ex) {
		}

		// Only map 240 sets loadSpeed: elapsed ms × 1000 over the sum of run start ids.
		if(currentMap == 240)
			loadSpeed = (int)(System.currentTimeMillis() - startTime) * 1000 / totalId;
		stringChecksum = checksum;
	}

	public final boolean isPassable(int x, int y) {

		// Points outside the map bounds are blocked. Example: x 50 with mapMinX 24 is column 1.
		if(x < mapMinX || x >= mapMaxX + 24 || y < mapMinY || y >= mapMaxY + 24)
			return false;
		byte mask = mapData[colCount * ((y - mapMinY) / 24) + (x - mapMinX) / 24];

		// A tile value of 127 takes on fillTile.
		if((mask & 0x7f) == 127)
			mask = fillTile;

		// A tile is walkable only if its low 7 bits match an entry of walkableTiles; the high bit is
		// ignored.
		for(short i = 0; i < walkableTiles.length; i++) {

			if((mask & 0x7f) == (walkableTiles[i] & 0x7f))
				return true;
		}
		return false;
	}

	/**
	 * Moves the view a pixel at a time until the target is at least 48 px from the left and top
	 * edges and at most width − 48 − marginX from the left (height likewise), never past the map
	 * bounds. With width 176 and marginX 26 the target must lie within 102 px of scrollX. Returns
	 * whether the view moved.
	 */
	public final boolean scrollView(int targetX, int targetY, int marginX, int marginY) {
		boolean moved = false;
		short sx = scrollX;
		short sy = scrollY;
		while(targetX - sx < 48 && sx > mapMinX) {
			sx--;
			moved = true;
		}

		while(targetX - sx > getWidth() - 48 - marginX && sx < mapMaxX - getWidth() + 24) {
			sx++;
			moved = true;
		}

		while(targetY - sy < 48 && sy > mapMinY) {
			sy--;
			moved = true;
		}

		while(targetY - sy > getHeight() - 48 - marginY && sy < mapMaxY - getHeight() + 24) {
			sy++;
			moved = true;
		}
		scrollX = sx;
		scrollY = sy;

		return moved;
	}

	/**
	 * New-game reset of both members, inventory, gold and counters; levels and storyFlags are kept
	 * and choose the stat formulas.
	 */
	public final void resetState() {
		for(int i = 0; i < 2; i++) {

			// storyFlags[0] == 1 selects the other growth table. For example, at level 5 the second
			// member gets 98 HP instead of 39.
			if(storyFlags[0] == 1) {

				maxHp[i] = currentHp[i] = (8 + 4 * i) * level[i] + 12 + 26 * i;
				maxMp[i] = currentMp[i] = (6 + 2 * i) * level[i] + 4 + 8 * i;
			}
			else {

				// First table example: member 0 at level 1 gets 8 + 12 = 20 HP and 10 MP.
				maxHp[i] = currentHp[i] = (8 - 2 * i) * level[i] + 12 - 3 * i;
				maxMp[i] = currentMp[i] = (6 - 2 * i) * level[i] + 4;
			}
			totalExperience[i] = experience[i] = 0;
			equipment[i][0] = -1;
			equipment[i][1] = -1;
			equipment[i][2] = -1;
			defenseBonus[i] = 0;
			attackBonus[i] = 0;
			magicBonus[i] = 0;
			learnedCount[i] = 0;
			attackBuff = 0;
			defenseBuff = 0;
			magicBuff = 0;
			magicSkillLearned = false;
			mpSkillLearned = false;
		}

		for(int i = 0; i < 3; i++) {

			ingredients[i] = 0;
		}

		ingredientSlot = 0;

		for(int i = 0; i < itemCounts.length; i++) {

			itemCounts[i] = 0;
		}

		gold = 0;
		partySize = 1;
		// A new game starts with one item in slot 15.
		itemCounts[15] = 1;

		battlesWon = 0;
		playTimeMs = 0L;
		gainCount = 0;

		for(int i = 0; i < 2; i++) {

			if(storyFlags[0] == 1) {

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
		// Soft keys and non-direction keys return 2 without moving or setting fullRedraw.
		if(keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == -8 || keyCode == -11)

			return 2;
		int gameAction = getGameAction(keyCode);
		// UP gives direction 3, DOWN 0, LEFT 1, RIGHT 2, matching the offset tables of collidesAt.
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

		// Alternates the walking frame each press.
		animFrame = (short)(1 - animFrame);

		byte result = 0;
		// 18 = 16 | 2: boxes of type 2 or 16 one step ahead are tested, and a type-2 box that
		// pushed a record blocks the step.
		if(!collidesAt(playerDir, playerX, playerY, 18)) {

			result |= 2;
			if(tryMove(playerDir)) {
				walkSteps++;
				// walkSteps wraps to 0 at 32, and 0 % 10 passes, so the refill below happens at
				// steps 10, 20, 30 and 32.
				if(walkSteps >= 32) {
					clearHitBoxFlags();
					walkSteps = 0;
				}
				if(walkSteps % 10 == 0) {

					for(int i = 0; i < 2; i++) {
						// Each refill adds 1% of max HP and 0.5% of max MP: maxHp 250 adds 2,
						// maxMp 150 adds 0.
						currentHp[i] += maxHp[i] / 100;
						if(currentHp[i] > maxHp[i])
							currentHp[i] = maxHp[i];
						currentMp[i] += maxMp[i] / 200;
						if(currentMp[i] > maxMp[i])
							currentMp[i] = maxMp[i];
					}
				}
			}
			else {
				// With this order, (dir + 2) % 4 is a side direction, not the reverse. For
				// example, down becomes right, and with slideFlipped set, ^3 turns it to left instead.
				// This lets the player slide along a wall.
				int dir = (short)((playerDir + 2) % 4);

				if(slideFlipped)
					dir ^= 3;
				if(!collidesAt(dir, playerX, playerY, 18)) {
					if(tryMove(dir)) {

						playerDir = (short)dir;
						walkSteps++;

						if(walkSteps >= 32) {
							clearHitBoxFlags();

							walkSteps = 0;
						}
						if(walkSteps % 10 == 0) {

							for(int i = 0; i < 2; i++) {

								currentHp[i] += maxHp[i] / 100;

								if(currentHp[i] > maxHp[i])
									currentHp[i] = maxHp[i];

								currentMp[i] += maxMp[i] / 200;

								if(currentMp[i] > maxMp[i])
									currentMp[i] = maxMp[i];
							}
						}
					}
					else
						slideFlipped = !slideFlipped;
				}
				else
					result = 0;
			}
			// Keeps the player inside the view margins.
			scrollView(playerX, playerY, spriteWidth, spriteHeight);
		}
		fullRedraw = true;

		return result;
	}

	/**
	 * Tests the body centre, moved one step in dir unless flag has bit 8, against each hit box,
	 * stopping at the first that returns true. Example: playerX 100, bodyX 2, bodyW 22 give x 113,
	 * and moving left with moveStep 12 tests x 101.
	 */
	public final boolean collidesAt(int dir, int localX, int localY, int flag) {
		int dx[] = {
			0, -moveStep, moveStep, 0
		};
		int dy[] = {
			moveStep, 0, 0, -moveStep
		};
		int hbX = localX + bodyX + bodyW / 2;
		int hbY = localY + bodyY + bodyH / 2;
		if((flag & 8) == 0) {

			hbX += dx[dir];
			hbY += dy[dir];
		}
		for(short i = 0; i < hitBoxCount; i++) {

			if(triggerHitBox(hitBoxes[i], hbX, hbY, flag))
				return true;
		}
		return false;
	}

	/**
	 * Frame dir · 2 + animFrame of the hero strip, drawn 4 px above playerY.
	 */
	public final void drawPlayer(Graphics g) {
		Image img = getImage(-5, playerDir * 2 + animFrame);
		int x = 0;
		int y = getFrameOffset(-5, playerDir * 2 + animFrame);
		int baseX = playerX - scrollX;
		int baseY = playerY - scrollY - 4;
		g.setClip(baseX, baseY, spriteWidth, spriteHeight);
		g.drawImage(img, baseX + x, baseY + y, 20);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Checks the two corners of the body's leading edge at the new spot; moving down, those are
	 * the bottom-left and bottom-right points one pixel in. Each axis then moves only if the
	 * sprite stays inside the map window, and true means the position changed.
	 */
	public final boolean tryMove(int dir) {
		int dx[] = {
			0, -moveStep, moveStep, 0
		};
		int dy[] = {
			moveStep, 0, 0, -moveStep
		};
		int newX = playerX + dx[dir];
		int newY = playerY + dy[dir];
		int x1[] = {
			bodyX + 1, bodyX + 1, bodyX + bodyW - 1, bodyX + 1
		};
		int y1[] = {
			bodyY + bodyH - 1, bodyY + 1, bodyY + 1, bodyY + 1
		};
		int x2[] = {
			bodyX + bodyW - 1, bodyX + 1, bodyX + bodyW - 1, bodyX + bodyW - 1
		};
		int y2[] = {
			bodyY + bodyH - 1, bodyY + bodyH - 1, bodyY + bodyH - 1, bodyY + 1
		};
		if(isPassable(newX + x1[dir], newY + y1[dir]) && isPassable(newX + x2[dir], newY + y2[dir])) {
			boolean moved = false;
			if(newX >= mapMinX && newX + spriteWidth <= mapMinX + colCount * 24) {
				if(newX != playerX) {
					moved = true;

					playerX = newX;
				}
			}
			if(newY >= mapMinY && newY + spriteHeight <= mapMinY + mapRows * 24) {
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


	/**
	 * Enemy code is type × 100 + level; types 0 to 2 each have their own line, others give 0,
	 * capped at 999. Example: 105 is type 1, level 5: 10·5 + 10 = 60 HP.
	 */
	public final int getMaxHp(short enemy) {
		int hp = 0;
		int levelIdx = enemyCodes[enemy] % 100;

		if(enemyCodes[enemy] / 100 == 0)
			hp = 5 * levelIdx + 10;
		if(enemyCodes[enemy] / 100 == 1)
			hp = 10 * levelIdx + 10;
		if(enemyCodes[enemy] / 100 == 2)
			hp = levelIdx + 4;
		if(hp >= 999)
			hp = 999;
		return hp;
	}

	/**
	 * Same scheme: code 105 gives 12·5 + 8 = 68.
	 */
	public final int getAttack(short enemy) {
		int power = 0;
		int levelIdx = enemyCodes[enemy] % 100;
		if(enemyCodes[enemy] / 100 == 0)
			power = 6 * levelIdx + 4;
		if(enemyCodes[enemy] / 100 == 1)
			power = 12 * levelIdx + 8;
		if(enemyCodes[enemy] / 100 == 2)
			power = levelIdx + 3;
		if(power >= 999)
			power = 999;
		return power;
	}

	/**
	 * Same scheme: code 5 (type 0, level 5) gives 4·5 − 3 = 17.
	 */
	public final int getDefense(short enemy) {
		int def = 0;
		int levelIdx = enemyCodes[enemy] % 100;
		if(enemyCodes[enemy] / 100 == 0)
			def = 4 * levelIdx - 3;
		if(enemyCodes[enemy] / 100 == 1)
			def = 8 * levelIdx - 6;
		if(enemyCodes[enemy] / 100 == 2)
			def = 5 * levelIdx + 15;
		if(def >= 999)
			def = 999;
		return def;
	}

	/**
	 * Same scheme: type 2 at level 3 gives 15·3 + 5 = 50.
	 */
	public final int getSpeed(short enemy) {
		int spd = 0;
		int levelIdx = enemyCodes[enemy] % 100;
		if(enemyCodes[enemy] / 100 == 0)
			spd = 4 * levelIdx;
		if(enemyCodes[enemy] / 100 == 1)
			spd = 8 * levelIdx;
		if(enemyCodes[enemy] / 100 == 2)
			spd = 15 * levelIdx + 5;
		if(spd >= 999)
			spd = 999;
		return spd;
	}

	/**
	 * Divisor for magic damage and multiplier for type 2 hits; code 5 gives 13.
	 */
	public final int getResistance(short enemy) {
		int cost = 0;
		int levelIdx = enemyCodes[enemy] % 100;
		if(enemyCodes[enemy] / 100 == 0)
			cost = 2 * levelIdx + 3;
		if(enemyCodes[enemy] / 100 == 1)
			cost = 5 * levelIdx + 5;
		if(enemyCodes[enemy] / 100 == 2)
			cost = 10 * levelIdx + 10;
		if(cost >= 999)
			cost = 999;
		return cost;
	}

	/**
	 * 32-bit value from the string resource header.
	 */
	public static int depth;
	public static int loadSpeed;
	public static Image tileImage;
	public static Image tileset[];
	public static Image playerImg[] = new Image[2];
	public static int keyHeld;
	/**
	 * Face strip for kind -4, with 53-px frames.
	 */
	public static Image backImage;
	/**
	 * Experience toward the next level; gainExperience subtracts each threshold it passes.
	 */
	public int experience[] = new int[2];
	public int cooldown[] = new int[2];
	/**
	 * Item slot equipped per member and stat slot, or -1; useItem fills index 0 to 3 from the
	 * item's stat field.
	 */
	public short equipment[][] = new short[2][4];
	public int ammo[] = new int[2];
	/**
	 * Bonus from equipment, set by useItem.
	 */
	public int defenseBonus[] = new int[2];
	public int flashTimers[] = new int[2];
	/**
	 * Raised by one per use of item 5 and shared by both members; defenseBuff and magicBuff do the
	 * same with items 6 and 7.
	 */
	public static int attackBuff;
	public static int bonusCount;
	/**
	 * 0 or 1, the walking frame.
	 */
	public static short animFrame;
	/**
	 * Chooses which side handleKey tries when blocked.
	 */
	public static boolean slideFlipped;
	/**
	 * Play time in ms, grown by paint.
	 */
	public static long playTimeMs;
	public static int battlesWon;


    public static short[] itemCodes;
    public int[] defense = new int[2];    //防御力
    public int[] speed = new int[2]; //速度
    public int[] magic = new int[2];  //魔法
    public static short settingValue = 1;
    public int[] hp = new int[2];
    public int[] mp = new int[2];
    /**
     * Lifetime experience, never reduced by levelling.
     */
    public int[] totalExperience = new int[2];
    public short[] item_count = new short[50];  //条目数量
    // 装备带来的属性加成
    public int[] attackBonus = new int[2];
    public int[] magicBonus = new int[2];
    public static int defenseBuff;
    public static int magicBuff;
    public byte[] gameFlags = new byte[16];
    public static short ACTION_10 = 10;
    public static short ACTION_11 = 11;
    public static short ACTION_12 = 12;
    public static short ACTION_16 = 16;
    // 技能名称在文本表中的位置
    public static final short[] nameIndexes = {
            (short) 336,
            (short) 337,
            (short) 338,
            (short) 339,
            (short) 340,
            (short) 341,
            (short) 342,
            (short) 343,
            (short) 344,
            (short) 345,
            (short) 346,
            (short) 347,
            (short) 348,
            (short) 349,
            (short) 350,
            (short) 351,
            (short) 352};
    // 学会技能的等级，负数表示第二个角色
    public static final byte[] skillLevels = {0, 0, 0, 0, 0, 0, 0, 4, -4, 5, 10, 10, -10, 16, -16, 25, 30};
    public static int counterA;
    public static int bonusC;
    public static short partySize2;
    public static int bonusD;
    //升到下一级所需经验
    public int nextLevelExp;

    // 计算我方对敌人造成的伤害
    public final int calcPlayerDamage(short enemy, short skill) {
        // enemyCodes packs an enemy as type*100 + level. For example, 215 is type 2 at level 15.
        int enemyLevel = enemyCodes[enemy] % 100;
        // Base hit: half the attack total minus a quarter of enemy defence, floored at 0, plus 1,
        // so at least 1. Example: attack 30 against code 5 (defence 17): 15 − 4 = 11, giving 12.
        int damage = (attack[actingMember] + attackBonus[actingMember] + attackBuff) / 2 - getDefense(enemy) / 4;
        if (damage < 0) {
            damage = 0;
        }
        damage++;
        int magic = baseIntellect[actingMember] + magicBonus[actingMember] + magicBuff;
        // The full 17/20/23 set adds 50 to the base hit; the 18/21/24 set adds 100 to magic.
        if (equipment[actingMember][0] == 17 && equipment[actingMember][1] == 20 && equipment[actingMember][2] == 23) {
            damage += 50;
        }
        if (equipment[actingMember][0] == 18 && equipment[actingMember][1] == 21 && equipment[actingMember][2] == 24) {
            magic += 100;
        }
        // Physical skills recompute from scratch, so the 50 from the set counts only for the base
        // hit and for ids not listed.
        if (skill == ACTION_9) {
            damage = (attack[actingMember] + attackBonus[actingMember] + attackBuff) * 6 / 10 - getDefense(enemy) / 4;
            if (damage < 0) {
                damage = 0;
            }
            damage++;
        } else if (skill == ACTION_10) {
            damage = (attack[actingMember] + attackBonus[actingMember] + attackBuff) / 2 - getDefense(enemy) / 4;
            if (damage < 0) {
                damage = 0;
            }
            damage++;
        } else if (skill == ACTION_15) {
            damage = attack[actingMember] + attackBonus[actingMember] + attackBuff - getDefense(enemy) / 4;
            if (damage < 0) {
                damage = 0;
            }
            damage++;
        } else if (skill == ACTION_16) {
            damage = (attack[actingMember] + attackBonus[actingMember] + attackBuff) * 15 / 20 - getDefense(enemy) / 4;
            if (damage < 0) {
                damage = 0;
            }
            damage++;
        } else if (skill == ACTION_0) {
            // Magic skills scale magic over resistance: magic 40 against resistance 13 gives 400 /
            // 13 = 30 for ACTION_0.
            damage = 10 * magic / getResistance(enemy);
        } else if (skill == ACTION_1) {
            damage = 10 * magic / getResistance(enemy);
        } else if (skill == ACTION_2) {
            damage = 80 * magic / getResistance(enemy);
        } else if (skill == ACTION_3) {
            damage = 80 * magic / getResistance(enemy);
        } else if (skill == ACTION_5) {
            damage = 300 * magic / getResistance(enemy);
        } else if (skill == ACTION_6) {
            damage = 500 * magic / getResistance(enemy);
        }
        if (damage < 0) {
            damage = 0;
        }
        return damage;
    }

    // 技能消耗
    public final int skillCost(int actor, short skill) {
        // Costs: 7, 8, 9 and 0 cost 5; 10, 1, 2 and 15 cost 10; 16 and 3 cost 20; 11 to 14 cost
        // 30; 4 costs 50; 5 costs 500; 6 costs 800; any other id, 99 included, costs 0.
        if (skill != ACTION_7 && skill != ACTION_8) {
            if (skill == ACTION_9) {
                return 5;
            }
            if (skill == ACTION_0) {
                return 5;
            }
            if (skill == ACTION_10) {
                return 10;
            }
            if (skill != ACTION_11 && skill != ACTION_12) {
                if (skill == ACTION_1) {
                    return 10;
                }
                if (skill != ACTION_13 && skill != ACTION_14) {
                    if (skill == ACTION_2) {
                        return 10;
                    }
                    if (skill == ACTION_15) {
                        return 10;
                    }
                    if (skill == ACTION_16) {
                        return 20;
                    }
                    if (skill == ACTION_4) {
                        return 50;
                    }
                    if (skill == ACTION_3) {
                        return 20;
                    }
                    if (skill == ACTION_5) {
                        return 500;
                    }
                    if (skill == ACTION_6) {
                        return 800;
                    }
                    return 0;
                }
                return 30;
            }
            return 30;
        }
        return 5;
    }

    // 计算敌人对我方角色造成的伤害
    public final int calcEnemyDamage(short enemy, short skill, int actor) {
        int enemyLevel = enemyCodes[enemy] % 100;
        // Half the enemy attack minus a quarter of the member's defence total; the full 16/19/22
        // set removes 50. Floored at 0, then 1 is added, so at least 1.
        int damage = getAttack(enemy) / 2 - (baseDefense[actor] + defenseBuff + defenseBonus[actor]) / 4;
        if (equipment[actor][0] == 16 && equipment[actor][1] == 19 && equipment[actor][2] == 22) {
            damage -= 50;
        }
        if (damage < 0) {
            damage = 0;
        }
        damage++;
        int magic = baseIntellect[actor] + magicBonus[actor] + magicBuff;
        // Type 2 enemies instead scale the member's attack total by resistance over magic: attack
        // 40, resistance 30 and magic 60 give 20.
        if (enemyCodes[enemy] / 100 == 2) {
            int power = attack[actor] + attackBonus[actor] + attackBuff;
            if (equipment[actor][0] == 17 && equipment[actor][1] == 20 && equipment[actor][2] == 23) {
                power += 50;
            }
            if (equipment[actor][0] == 18 && equipment[actor][1] == 21 && equipment[actor][2] == 24) {
                magic += 100;
            }
            damage = power * getResistance(enemy) / magic;
        }
        if (damage < 0) {
            damage = 0;
        }
        return damage;
    }

    // 打倒敌人获得的经验
    public final int enemyExperience(short enemy) {
        int enemyLevel = enemyCodes[enemy] % 100;
        // Example: level 6 gives 36 / 3 + 6 / 3 + 2 = 16.
        return enemyLevel * enemyLevel / 3 + enemyLevel / 3 + 2;
    }

    // 按新等级设置角色属性
    public final void applyLevelStats(int newLevel, int actor) {
        // storyFlags[0] == 1 selects a second set of growth rates for both characters.
        if (storyFlags[0] == 1) {
            int hpGain = (8 + 4 * actor) * newLevel - (8 + 4 * actor) * level[actor];
            int mpGain = (6 + 2 * actor) * newLevel - (6 + 2 * actor) * level[actor];
            // HP and MP grow by the per-level rate times the levels gained, so raises already in
            // the max survive, while the other stats are recomputed outright. Example: member 0 on
            // the first table going from 4 to 5 gains 8 max HP.
            maxHp[actor] += hpGain;
            maxMp[actor] += mpGain;
            attack[actor] = (5 + 3 * actor) * newLevel + 2 * actor + 5;
            baseDefense[actor] = 5 * newLevel + 5 * actor;
            agility[actor] = (5 + actor) * newLevel + 4 * actor;
            baseIntellect[actor] = (5 + 5 * actor) * newLevel;
        } else {
            int hpGain = (8 - 2 * actor) * newLevel - (8 - 2 * actor) * level[actor];
            int mpGain = (6 - 2 * actor) * newLevel - (6 - 2 * actor) * level[actor];
            maxHp[actor] += hpGain;
            maxMp[actor] += mpGain;
            attack[actor] = (5 - actor) * newLevel + actor + 5;
            baseDefense[actor] = (5 - 3 * actor) * newLevel + 2 * actor;
            agility[actor] = (5 - 2 * actor) * newLevel + 3 * actor;
            baseIntellect[actor] = (5 - 2 * actor) * newLevel + 3 * actor;
        }
        if (maxHp[actor] >= 999) {
            maxHp[actor] = 999;
        }
        if (maxMp[actor] >= 999) {
            maxMp[actor] = 999;
        }
        if (attack[actor] >= 999) {
            attack[actor] = 999;
        }
        if (baseDefense[actor] >= 999) {
            baseDefense[actor] = 999;
        }
        if (agility[actor] >= 999) {
            agility[actor] = 999;
        }
        if (baseIntellect[actor] >= 999) {
            baseIntellect[actor] = 999;
        }
    }

    // 增加经验值，返回提示文字(含升级和学会的技能)
    public final String gainExperience(int amount, int actor) {
        totalExperience[actor] += amount;
        experience[actor] += amount;
        String message = new StringBuffer().append(characterNames[actor]).append("\u83b7\u5f97").append(amount).append("\u70b9\u7ecf\u9a8c")
                .toString();
        // levelUp reports only this call; processPacket reads it afterwards.
        levelUp = false;
        int currentLevel = level[actor];
        if (currentLevel == 1) {
            nextLevelExp = 6;
        }
        if (currentLevel >= 2) {
            // Threshold: 6 at level 1, else 6L² + 30 − 36/L: 36 at level 2, 72 at level 3.
            nextLevelExp = 6 * currentLevel * currentLevel + 30 - 36 / currentLevel;
        }
        int newLevel = level[actor] + 1;
        if (level[actor] >= 99) {
            level[actor] = 99;
        }
        // At most one level per call; if the rest still reaches the threshold, it drops to 1.
        if (experience[actor] >= nextLevelExp) {
            experience[actor] -= nextLevelExp;
            if (experience[actor] >= nextLevelExp) {
                experience[actor] = 1;
            }
            applyLevelStats(newLevel, actor);
            currentHp[actor] = maxHp[actor];
            currentMp[actor] = maxMp[actor];
            message = new StringBuffer().append(message).append("\u3002").append(characterNames[actor]).append("\u5347\u4e3a").append(newLevel)
                    .append("\u7ea7").toString();
            levelUp = true;
            // skillLevels holds learn levels, positive for member 0 and negated for member 1;
            // skills whose level lies above the old level and up to the new one are learned, each
            // only once.
            for (int skill = 0; skill < skillLevels.length; skill++) {
                int learnLevel = skillLevels[skill];
                if (actor == 1) {
                    learnLevel = -learnLevel;
                }
                if (learnLevel > level[actor] && learnLevel <= newLevel) {
                    int known;
                    for (known = 0; known < learnedCount[actor] && learnedSkills[actor][known] != skill; known++) {}
                    if (known == learnedCount[actor]) {
                        learnedSkills[actor][learnedCount[actor]] = (short) skill;
                        learnedCount[actor]++;
                        message = new StringBuffer().append(message).append("\uff0c\u5b66\u4f1a").append(splitText(stringTable[nameIndexes[skill]], 1))
                                .toString();
                    }
                }
            }
            level[actor] = newLevel;
            if (level[actor] >= 99) {
                level[actor] = 99;
            }
            return message;
        }
        return message;
    }

    // 使用道具或装备；-1:没有该道具，-2:不能使用
    public final short useItem(short item, int actor) {
        if (itemCounts[item] <= 0) {
            return -1;
        }
        // Byte 1 of the item's pair is the amount; bits 5-6 of byte 0 pick the stat: currentHp,
        // currentMp, maxHp or maxMp.
        int flags = itemTypes[item * 2] & 0xff;
        int amount = itemTypes[item * 2 + 1] & 0xff;
        int[][] stats = {currentHp, currentMp, maxHp, maxMp, attackBonus, defenseBonus, magicBonus};
        int statIndex = (flags & 0x60) >> 5;
        // Items 5, 6 and 7 work only for member 0.
        if (item != 5 && item != 6 && item != 7 || actor == 0) {
            int value;
            // Bit 7: a permanent raise by (low five bits) · 256 + amount.
            if ((flags & 0x80) != 0) {
                value = (flags & 0x1f) * 256 + amount;
                stats[statIndex][actor] += value;
            } else {
                // Otherwise bits 2-3 name the member allowed, 3 meaning either.
                int owner = (flags & 0xc) >> 2;
                if (owner != 3 && owner != actor) {
                    return -2;
                }
                if ((flags & 0x10) != 0) {
                    // 按上限的百分比回复
                    value = stats[statIndex % 2 + 2][actor] * amount / 100;
                    // Example: amount 50 on HP with maxHp 200 restores 100; statIndex 0 reads
                    // stats[2], maxHp.
                    stats[statIndex][actor] += value;
                } else {
                    // 装备，替换下来的装备放回背包
                    if (equipment[actor][statIndex] >= 0) {
                        itemCounts[equipment[actor][statIndex]]++;
                    }
                    equipment[actor][statIndex] = item;
                    statIndex += 4;
                    value = amount;
                    // The bonus array is statIndex + 4: attackBonus, defenseBonus or magicBonus.
                    stats[statIndex][actor] = amount;
                }
            }
            if (item == 5) {
                attackBuff++;
            }
            if (item == 6) {
                defenseBuff++;
            }
            if (item == 7) {
                magicBuff++;
            }
            itemCounts[item]--;
            // Current HP and MP are clamped to their max after any change.
            if (stats[0][actor] > stats[2][actor]) {
                stats[0][actor] = stats[2][actor];
            }
            if (stats[1][actor] > stats[3][actor]) {
                stats[1][actor] = stats[3][actor];
            }
            if (statIndex == 0) {
                value |= 0x8000;
            }
            // Any change to stat 2 or above, equipment included, reports -1; HP gains carry bit
            // 15.
            if (statIndex > 1) {
                return -1;
            }
            return (short) value;
        }
        return -2;
    }

    // 存档
    public final boolean saveGame() {
        try {
            // One record in the store named "oj": added when the store is empty, else record 1 is
            // replaced. The field order must match loadGame exactly, and the record grows with the
            // learned skill counts.
            RecordStore store = RecordStore.openRecordStore("oj", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeShort(currentMap);
            out.writeShort(chapter);
            out.writeShort(scrollX);
            out.writeShort(scrollY);
            out.writeLong(playTimeMs);
            out.writeInt(battlesWon);
            out.writeInt(gainCount);
            out.writeByte(GameMenu.mode);
            // partySize is stored as one byte, so only -128..127 round-trips.
            out.writeByte(partySize);
            out.writeShort(playerX);
            out.writeShort(playerY);
            out.writeShort(playerDir);
            out.writeInt(gold);
            out.writeInt(bonusD);
            for (int i = 0; i < storyFlags.length; i++) {
                out.writeByte(storyFlags[i]);
            }
            for (int actor = 0; actor < 2; actor++) {
                out.writeInt(maxHp[actor]);
                out.writeInt(currentHp[actor]);
                out.writeInt(maxMp[actor]);
                out.writeInt(currentMp[actor]);
                out.writeInt(level[actor]);
                out.writeInt(totalExperience[actor]);
                out.writeInt(experience[actor]);
                out.writeInt(attack[actor]);
                out.writeInt(baseDefense[actor]);
                out.writeInt(agility[actor]);
                out.writeInt(baseIntellect[actor]);
                for (int slot = 0; slot < 4; slot++) {
                    out.writeShort(equipment[actor][slot]);
                }
                out.writeShort(attackBonus[actor]);
                out.writeShort(defenseBonus[actor]);
                out.writeShort(magicBonus[actor]);
                // The shared buffs are written in each member's block; loadGame reads them back
                // twice, and the second read wins.
                out.writeShort(attackBuff);
                out.writeShort(defenseBuff);
                out.writeShort(magicBuff);
                out.writeShort(learnedCount[actor]);
                for (short skill = 0; skill < learnedCount[actor]; skill++) {
                    out.writeShort(learnedSkills[actor][skill]);
                }
            }
            for (int i = 0; i < itemCounts.length; i++) {
                out.writeShort(itemCounts[i]);
            }
            // Ids of records hidden for good, so loadMap hides them again after a load.
            out.writeShort(entryIdCount);
            for (short i = 0; i < entryIdCount; i++) {
                out.writeShort(entryIds[i]);
            }
            byteStream.flush();
            byte[] bytes = byteStream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            byteStream.close();
            out.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 读档
    public final boolean loadGame() {
        RecordStore store = null;
        try {
            // Reads record 1 in saveGame's order and only sets fields; nothing is reloaded or
            // redrawn here.
            store = RecordStore.openRecordStore("oj", true);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            currentMap = in.readShort();
            chapter = in.readShort();
            scrollX = in.readShort();
            scrollY = in.readShort();
            playTimeMs = in.readLong();
            battlesWon = in.readInt();
            gainCount = in.readInt();
            GameMenu.mode = in.readByte();
            partySize = (short) in.readByte();
            playerX = in.readShort();
            playerY = in.readShort();
            playerDir = in.readShort();
            gold = in.readInt();
            bonusD = in.readInt();
            for (int i = 0; i < storyFlags.length; i++) {
                storyFlags[i] = in.readByte();
            }
            for (int actor = 0; actor < 2; actor++) {
                maxHp[actor] = in.readInt();
                currentHp[actor] = in.readInt();
                maxMp[actor] = in.readInt();
                currentMp[actor] = in.readInt();
                level[actor] = in.readInt();
                totalExperience[actor] = in.readInt();
                experience[actor] = in.readInt();
                attack[actor] = in.readInt();
                baseDefense[actor] = in.readInt();
                agility[actor] = in.readInt();
                baseIntellect[actor] = in.readInt();
                for (int slot = 0; slot < 4; slot++) {
                    equipment[actor][slot] = in.readShort();
                }
                attackBonus[actor] = in.readShort();
                defenseBonus[actor] = in.readShort();
                magicBonus[actor] = in.readShort();
                attackBuff = in.readShort();
                defenseBuff = in.readShort();
                magicBuff = in.readShort();
                learnedCount[actor] = in.readShort();
                for (int skill = 0; skill < learnedCount[actor]; skill++) {
                    learnedSkills[actor][skill] = in.readShort();
                }
            }
            for (int i = 0; i < itemCounts.length; i++) {
                itemCounts[i] = in.readShort();
            }
            entryIdCount = in.readShort();
            for (int i = 0; i < entryIdCount; i++) {
                entryIds[i] = in.readShort();
            }
            byteStream.close();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                // If opening failed, store is null and this call throws; the empty catch absorbs
                // that and false is returned.
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
            return false;
        }
    }
}
