import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
  public static Display display;
  public static GameCanvas instance;
  public short chapter;
  public short lastChapter;
  public int frameCount;
  public static int keyCode = 48;
  public static int cellSize = 48;
  public boolean running2 = true;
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
  public static short mapWidth;
  public static short mapHeight;
  public byte[] mapData;
  public static int layerCount;
  public static int mapCols;
  public static int mapRows;
  public static int mapMinX;
  public static int offsetX;
  public static int mapMinY;
  public static int offsetY;
  public boolean battleOver;
  public short eventIndex;
  public short[] flags = new short[300];
  public static short flagCount;
  public byte[][] imageData;
  public static short entryCount;
  public byte[][] entries = new byte[100][];
  public Vector activeEntries = new Vector();
  public static short eventCount;
  public short[] variables = new short[540];
  public byte[][] savedEntries = new byte[100][];
  public static short savedEntryCount;
  public static short[] itemIds;
  public static short[] itemCounts;
  public static short[] equipIds;
  public static short[] skillIds;
  public static short[] enemyIds;
  public static Image[] faceImages = new Image[2];
  public static int selectedIndex;
  public static short cursorX;
  public static short cursorY;
  public short[] heroHp = new short[2];
  public static int money;
  public static int experience;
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
  public static int animFrame;
  public static int animTimer;
  public static int animX;
  public static int animY;
  public static short moveStep;
  public static short moveSpeed = 4;
  public static short moveCount;
  public static Image mapTiles;
  public static Image background;
  public static short[] npcData;
  public static int[] colorTable;
  public byte[] saveData;
  public static int saveSlot;
  public static byte difficulty;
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
  public static short itemCount;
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
  public static short boardY;
  public static short playerOffsetX;
  public static short boardH;
  public static boolean playerMoving;
  public static short stepCount;
  public static boolean visible = false;
  public static boolean paused = false;
  public static int loadProgress;
  public static long gamePlayTime;
  public static long lastGamePlayTime = 0L;
  public static int shakeX;
  public static int shakeY;
  public static short frameDelayMs = 150;
  public int waitCounter = 0;
  public int waitLimit;

  public GameCanvas() {
    new Thread(this).start();
    instance = this;
  }

  /**
   * Yields until frameDelayMs has passed, then repaints only while shown. At 150 ms this gives
   * about six to seven frames per second.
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
   * While any entry without bit 8 of byte 5 is active, keys go to that entry and this always
   * returns false. A true result from handleEvent forces a full redraw. Otherwise only bit 2 of
   * the handleKey result lets paint go on.
   */
  public final boolean checkKey(int key) {
    if (hasVisibleEntry()) {
      if (handleEvent(key))
        battleOver = true;
      return false;
    } else {
      int action = handleKey(key);
      if ((action & 2) != 0) {
        return true;
      }
    }
    return false;
  }

  public final void keyPressed(int param1) {
    running2 = false;
    keyCode = param1;
    repaint();
  }

  public final void keyReleased(int param1) {
    running2 = true;
  }

  public final void hideNotify() {
    visible = false;
  }

  public final void showNotify() {
    visible = true;
    // Forces a full redraw and clears any stale key when the canvas is shown again.
    this.battleOver = true;
    keyCode = 48;
    System.gc();
    repaint();
  }

  /**
   * Splits at the two-character marker "/n", not a newline. Index 1 gives the text after it and
   * any other index the text before it. "A/nB" gives "A" for 0 and "B" for 1. Without a marker,
   * index 1 gives the whole string and the others "".
   */
  public static final String releaseInfo(String info, int index) {
    int itemlen = info.indexOf("/n");
    String ret0 = "";
    String ret1 = info;
    if (-1 == itemlen) {
      return index == 1 ? ret1 : ret0;
    }

    ret0 = info.substring(0, itemlen);
    ret1 = info.substring(itemlen + 2);

    return index == 1 ? ret1 : ret0;
  }

  /**
   * Here 48 serves as the idle key code and cellSize holds the last key seen. A new key acts at
   * once, a held one repeats once it has been down over 300 ms, and anything else becomes 48.
   */
  public final void paint(Graphics param1) {
    int lastKey = 48;

    if (cellSize != keyCode) {
      lastKey = cellSize = keyCode;
      lastKeyTime = System.currentTimeMillis();
    } else if (System.currentTimeMillis() - lastKeyTime > 300) {
      // a held key repeats once it has been down for 300 ms
      lastKey = cellSize;
    } else {
      lastKey = 48;
    }
    if (lastKey != 48) {
      // Gaps of 10 s or more add only 5000 ms, so time spent paused or suspended is not counted in
      // full. A 3 s gap adds 3000 ms, a 60 s gap adds 5000 ms.
      if ((System.currentTimeMillis() - lastGamePlayTime) < 10000)
        gamePlayTime += (System.currentTimeMillis() - lastGamePlayTime);
      else
        gamePlayTime += 5000;
      lastGamePlayTime = System.currentTimeMillis();
    }
    // Keys the entries or handleKey did not pass on are dropped, and the frame is still drawn.
    if (!checkKey(lastKey)) {
      keyCode = 48;
      drawScene(param1);
      return;
    }

    if (lastKey == -6) {

      GameMenu gameMenu = new GameMenu();

      gameMenu.parent = this;

      gameMenu.updateFunctions();

      display.setCurrent(gameMenu);

      return;

    }
    if (lastKey == Canvas.KEY_NUM5 && (chapter == 0 || chapter == 2) && playerXInAmap == 168
        && playerYInAmap == 192 && playerDirection == 3) {

      byte[] event = new byte[0x1b];
      setEventInfo(event, (byte) 0xfb, (byte) 0x18);
      event[7] = 0;
      collectMatching(event);
      lastKey = keyCode = 48;

    } else if (lastKey == -7) {
      byte[] event = new byte[0x1b];
      setEventInfo(event, (byte) 0xfb, (byte) 0x0b);
      event[7] = 0;
      collectMatching(event);
      lastKey = keyCode = 48;
    }

    // If either collidesAt check reports true, this frame is not drawn.
    if (lastKey == -5 || lastKey == -6) {
      if (collidesAt(playerDirection, playerXInAmap, playerYInAmap, 8))
        return;
      if (collidesAt(playerDirection, playerXInAmap, playerYInAmap, 4))
        return;
    }
    drawScene(param1);
    // running2 is false while a key is held, so keyCode is kept and the next paint can repeat it.
    // It is cleared once the key is released.
    if (running2) {
      keyCode = 48;
    }
  }

  /**
   * battleOver works as a full-redraw flag. Sprites are drawn in two passes split at the player's
   * base y, with the player between them. Any exception drops the rest of the frame.
   */
  public final void drawScene(Graphics graphics2d) {
    try {
      if (battleOver) {
        battleOver = false;
        drawTiles(graphics2d, 24, 24, scrollX - mapMinX, scrollY - mapMinY,
            getWidth(),
            getHeight());
        drawSprites(graphics2d, playerYInAmap + boardY + boardH, false);
        drawPlayer(graphics2d);
        drawSprites(graphics2d, playerYInAmap + boardY + boardH, true);
      }
      drawEntries(graphics2d);
    } catch (Exception exception) {

    }
  }

  public final Image getImage(int param1, int param2) {
    // For these codes the low 7 bits of param2 index anim.
    if (param1 == 127 || param1 == -8) {
      return anim[param2 & 0x7F];
    } else if (param1 == -4) {
      return background;
    } else if (param1 == -5) {
      return mapTiles;
    }
    return null;
  }

  public final int getButtonOffset(int param1, int param2) {
    if (param1 == -5) {
      return -52 * param2;
    } else if (param1 == -4) {
      return -53 * param2;
    }
    return 0;
  }

  public final void resetView() {
    setStage(0, 0);
    runTriggers(0, 0);
  }

  /**
   * Wraps text from showIdx to maxWidth. A '\n' ends the line and is consumed. A character that
   * would overflow is left for the next call. A '\r' is not appended, but its width still counts.
   * Returns null only when nothing is left to show.
   */
  public static final String nextLine(int index, int maxWidth) {
    String lines = contentForShow[index];
    int start = showIdx;
    int total = 0;
    StringBuffer temp = new StringBuffer();
    int i;
    for (i = start; i < lines.length(); i++) {
      if (lines.charAt(i) == '\n') {
        showIdx = i + 1; // skip '\n'
        return temp.toString();
      }
      int width = GameMenu.resourceFont.charWidth(lines.charAt(i));
      if (total + width > maxWidth) {
        showIdx = i; // return index of the char that exceeds dialogue width.
        return temp.toString();
      } else {
        if (lines.charAt(i) != '\r')
          temp.append(lines.charAt(i));
        total += GameMenu.resourceFont.charWidth(lines.charAt(i));
      }
    }

    showIdx = i;
    if (total > 0)
      return temp.toString();

    return null;
  }

  /**
   * True once showIdx has reached the end of the text.
   */
  public static final boolean isLineEnd(int index) {
    return contentForShow[index].length() == showIdx ? true : false;
  }

  /**
   * If every entry is hidden (bit 8 of byte 5), the bottom one is still handled. Afterwards,
   * entries with bit 1 of byte 5 set are removed. Types 3 and 8 in byte 4 never report true.
   */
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
    boolean res = handleInput(temp, key);
    for (i = activeEntries.size() - 1; i >= 0; i--) {
      if ((((byte[]) activeEntries.elementAt(i))[5] & 1) != 0)
        activeEntries.removeElementAt(i);
    }
    if (temp[4] == 3 || temp[4] == 8)
      res = false;
    return res;

  }

  /**
   * Unlike handleEvent, nothing is drawn when all entries are hidden.
   */
  public final void drawEntries(Graphics graphics2d) {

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
    if ((event[5] & 8) != 0)
      return;

    boolean flag = renderScene(graphics2d, event);
    // Byte 4 is read before removal, since this entry may be dropped below.
    byte eventvalue = event[4];
    for (i = activeEntries.size() - 1; i >= 0; i--) {
      if ((((byte[]) activeEntries.elementAt(i))[5] & 1) != 0)
        activeEntries.removeElementAt(i);
    }
    // A true result draws the next entry in the same frame, except after type 3.
    if ((flag == true) && eventvalue != 3) {
      drawEntries(graphics2d);
    }
  }

  public final void clearEntries() {
    // eventCount is reset together with the active list.
    eventCount = 0;
    activeEntries.removeAllElements();
  }

  public final boolean hasVisibleEntry() {
    for (int i = 0; i < activeEntries.size(); i++) {
      if ((((byte[]) activeEntries.elementAt(i))[5] & 8) == 0)
        return true;
    }
    return false;
  }

  public final byte[] findEntry(byte type) {

      for (int i = 0; i < activeEntries.size(); i++) {
          byte[] event = (byte[]) activeEntries.elementAt(i);
        // Active entries match the current chapter, or any chapter when the high nibble of byte 3
        // is 0xF0. Stored entries are then matched by type alone.
        if (event[2] == type && (event[3] == chapter || (event[3] & 0xf0) == 0xf0)) {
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
   * Each imageData row is unsigned x, unsigned y, then entry types. Only entries that are not
   * hidden are collected.
   */
  public final void runTriggers(int playerXInAmap , int playerYInAmap) {

    for (int i = 0; i < imageData.length; i++) {
      if (playerXInAmap == (imageData[i][0] & 0xff)) {
        if (playerYInAmap == (imageData[i][1] & 0xff)) {
          for (int j = 0; j < imageData[i].length - 2; j++) {
            byte[] event = findEntry(imageData[i][2 + j]);
            if ((event[5] & 8) == 0) {
              collectMatching(event);
            }
          }
        }
      }
    }
  }

  public final void updateEntries() {
    byte[] event;
    for (int i = 0; i < entryCount; i++) {
      event = entries[i];
      if ((event[5] & 8) == 0) {
        updateEntry(event, true);
      }
    }

  }

}
