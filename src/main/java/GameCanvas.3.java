import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public static GameCanvas instance;

    public static int cellSize = 48;

    /**
     * Returns true when the point lies within the record's area and collectMatching reported a
     * change for at least one listed entry.
     */
    public final boolean refreshVisible(byte[] rec, int x, int y, int flag) {
        boolean dirty = false;
        // the record covers the cells rec[2]..rec[4] by rec[3]..rec[5], 24 pixels each, with a 1 pixel margin
        if (x < rec[2] * 24 - 1
                || x > rec[4] * 24 + 24 + 1)
            return false;
        if (y < rec[3] * 24 - 1
                || y > rec[5] * 24 + 24 + 1)
            return false;
        // Only records with bit 0 clear that share a bit with flag are scanned, and currentRecord
        // is set to rec; the ids follow the count in rec[6], so rec must hold at least 7 + rec[6]
        // bytes.
        if ((rec[1] & 0x1) == 0 && (rec[1] & flag) != 0) {
            currentRecord = rec;
            byte count = rec[6];
            for (int i = 0; i < count; i++) {
                byte[] entry = findEntry(rec[6 + i + 1]);
                // Entries that addEntry has marked with bit 3 are skipped.
                if (entry != null
                        && (entry[5] & 0x8) == 0) {
                    dirty |= collectMatching(entry);
                }
            }
            // Bit 4 of the record forces false even when an entry matched.
            if ((rec[1] & 0x10) != 0)
                return false;
        }
        return dirty;
    }

    public final boolean processAction(byte[] packet) {
        // Every packet starts with bit 0 cleared and bit 4 set; action 5 reverses both later.
        packet[5] &= 0xFFFFFFFE;
        packet[5] |= 0x10;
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
            packet[12] = 0;
            textOffset = 0;
            return processPacket(packet);
        }

        if (packet[4] == 15) {
            lastSelection = 0;
            byte[] reply = new byte[120];
            coinCount = 0;
            savedIndex = 0;
            maxHealth = 0;
            escapeCount = 0;
            scrollOffset = 0;
            menuCursor = 0;
            setPacketHeader(reply, (byte)-3, (byte)8);

            itemCount = 23;
            visibleRows = 4;
            itemCount = 30;
            enemyLevel = 80;
            updateEntry(reply, packet);

            collectMatching(reply);
            return false;
        }

        // These actions only clear actionFlag and are not passed on to processPacket.
        if (packet[4] == 4 || packet[4] == 13 || packet[4] == 17
                || packet[4] == 16 || packet[4] == 23) {
            actionFlag = 0;
            return false;
        }

        if (packet[4] == 3) {
            loadIndex = 0;
            scrollOffset = 0;
            cursorIndex = 0;
            columnIndex = 0;
            for (int i = 0; i < 2; i++) {
                if (baseHp[i] > 0) {
                    alive[i] = i;
                } else {
                    advanceCursor();
                }
            }
            currentRecord[1] &= 0xFFFFFFFE;
            packet[7] = 0;
            actionFlag = 0;
            activeSlot = (short)slotOrder[0];
            for (int i = 0; i < 3; i++) {
                damageValues[i] = 0;
            }
            // The number of damage slots filled is (packet[14] >> 3) + 1, so 16 fills 3;
            // damageValues holds 3, so packet[14] must stay below 24.
            for (int i = 0; i < ((packet[14] >> 3) + 1); i++) {
                damageValues[i] = getMaxHp((short)packet[11]);
                if ((packet[5] & 0x20) != 0)
                    damageValues[i] *= 2;
            }
            baseStat = 0;

            // The bits of flagBits from bit 10 up, plus 8, pick the image, and the low byte is the
            // second argument; 0x0C05 gives 11 and 5.
            flagBits = animX[packet[11]];
            portraits[0] = GameMidlet.loadPatchedImage(
                    8 + (flagBits >> 10), flagBits & 0xFF);
            // Two cached images are dropped and the collector run before the six loads below, so
            // the old and new images need not be held at once.
            GameMidlet.imageCache[0] = null;
            GameMidlet.imageCache[1] = null;
            System.gc();

            GameMidlet.imageCache[6] = GameMidlet.loadImage(17);
            GameMidlet.imageCache[10] = GameMidlet.loadImage(15);
            GameMidlet.imageCache[11] = GameMidlet.loadImage(16);
            GameMidlet.imageCache[7] = GameMidlet.loadImage(18);
            GameMidlet.imageCache[8] = GameMidlet.loadImage(22);
            GameMidlet.imageCache[5] = GameMidlet.loadImage(19);

            return processPacket(packet);
        }

        if (packet[4] == 8) {
            // A cursor of 255 restarts at the top; the loop then pulls the cursor below the count
            // in packet[11], moving the scroll with it but never below 0.
            if (cursorIndex == 255) {
                cursorIndex = 0;
                scrollOffset = 0;
            }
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

        if (packet[4] == 11 || packet[4] == 24) {
            scrollOffset = 0;
            packet[5] &= 0xFFFFFFFE;
            return processPacket(packet);
        }

        if (packet[4] == 12) {
            for (int i = 0; i < partySize; i++) {
                baseHp[i] = maxHp[i];
                accumulated[i] = maxMp[i];
            }
            if ((packet[5] & 0x20) != 0)
                addEntry(packet);
            // With bit 0 of the current record set, refreshVisible skips that record from then on.
            currentRecord[1] |= 0x1;
        }

        if (packet[4] == 5) {
            bonusB++;
            packet[5] |= 0x1;
            packet[5] &= 0xFFFFFFEF;

            // The gain or loss wording is chosen from the first pair's amount alone (byte 13), so
            // every pair in the packet is worded with the first pair's sign.
            if (packet[13] < 0) {
                itemNames2[8] = "\u5931\u53bb";
            } else {
                itemNames2[8] = "\u5f97\u5230 ";
            }
            // pairs of (item id, amount) follow byte 11; item id 99 stands for gold
            for (int i = 0; i < packet[11]; i++) {
                if (i > 0) {
                    itemNames2[8] = itemNames2[8] + "\u548c ";
                }
                if (packet[11 + i * 2 + 1] == 99) {
                    // Gold amounts come in hundreds and are capped only from above at 99999; an
                    // amount of -3 takes 300 off and shows "300 G", since the text uses the
                    // absolute value.
                    gold += packet[11 + i * 2 + 2] * 100;
                    itemNames2[8] = itemNames2[8] + Math.abs(packet[11 + i * 2 + 2]*100) + " G";
                    if (gold > 99999) {
                        gold = 99999;
                    }
                } else {
                    itemCounts[packet[11 + i * 2 + 1]] += packet[11 + i * 2 + 2];
                    String itemNameNumberRound = pickLine(itemNames2[itemIds[packet[11 + i * 2 + 1]]],1);
                    itemNames2[8] = itemNames2[8]
                            + Math.abs(packet[11 + i * 2 + 2]) + " \u4e2a"
                            + itemNameNumberRound;
                }
            }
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

        // Actions 20, 12, 5 and any type not handled above end here and return true.
        return true;
    }

    public final void removeEntry(byte[] entry) {
        entry[5] &= ~8;
        entry[5] &= ~1;
        // entry id is stored little-endian in bytes 2 and 3
        short id = (short) ((entry[2] & 0xff) + (entry[3] & 0xff) * 256);
        short i;
        for (i = 0; i < entryCount3; i++) {
            if (entryIds[i] == id) {
                // The count drops before the shift, so the loop below stops one short of the old
                // end and reads entryIds[i + 1] only inside it; if the id is absent, i already
                // equals the count and nothing moves.
                entryCount3--;
                updateEntryState(entry, true);
                break;
            }
        }
        // close the gap left by the removed id
        for (; i < entryCount3; i++) {
            entryIds[i] = entryIds[i + 1];
        }
    }

    public final void addEntry(byte[] entry) {
        entry[5] |= 8;
        entry[5] |= 1;
        short id = (short) ((entry[2] & 0xff) + (entry[3] & 0xff) * 256);
        short i;
        // The scan keeps each id stored once; entryIds holds at most 540.
        for (i = 0; i < entryCount3 && entryIds[i] != id; i++) {
        }
        if (i == entryCount3) {
            entryIds[entryCount3++] = id;
        }
        updateEntryState(entry, false);
    }

    public static short itemCount;
    public static String[] itemNames = new String[50];

    public static int cursorIndex;

    public static short[] animX;

    public short[] actionIndex = new short[2];

    public static short[] animIds;

    public static int textOffset;

    public int[] slotOrder = {1, 2, 0};

    public static final void drawOutlinedText(Graphics g, String text,
                                              int x, int y, int anchor) {
        g.setColor(16777215);
        // The white copies, offset one pixel each way, go first so the black text drawn last gets
        // a white outline.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(0);
        g.drawString(text, x, y, anchor);
    }

    public static final void drawDoubleLine(Graphics g, int x1, int y1,
                                            int x2, int y2) {
        // Only horizontal or vertical lines are drawn, three pixels wide with the middle one in
        // another colour; any other line draws nothing, and a single point takes both branches.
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
        // Each corner shifts the strip up 16 more pixels, so tiles 0 to 3 are top-left, top-right,
        // bottom-left and bottom-right; the clip is left on the last corner.
        g.drawImage(GameMidlet.loadImage(7), x2 - 15, y1 - 16, 20);
        g.setClip(x1, y2 - 15, 16, 16);
        g.drawImage(GameMidlet.loadImage(7), x1, y2 - 47, 20);
        g.setClip(x2 - 15, y2 - 15, 16, 16);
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

    public static String statusText;
    public static int gold;
    public static short loadIndex;

    public static int lastSelection;

    public static short visibleRows;

    public static int menuCursor;

    public static int bonusB;

    public static final void drawNotice(Graphics g, String itemName, String status) {
        int MAP_H = 155;
        g.setColor(0);
        itemNames2[0] = itemName;
        statusText = status;

        int pageSize = 2;
        int pageY = 139;
        textOffset = 0;
        // Up to two lines are drawn, 17 pixels apart from y 139, reading from the start of the
        // text.
        for (int pass = 0; pass < pageSize; pass++) {
            String line = nextLine(0, MAP_H);
            if (line != null) {
                g.setColor(16777215);
                g.drawString(status, 88, 3, 17);
                g.drawString(line, 6, pageY, 20);
                pageY += 17;
            }
        }
    }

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
        g.drawImage(GameMidlet.imageCache[5], 2, y0 + h + 3, 20);

        g.setClip(0, y0, getWidth() / 2, boxH);
        g.setColor(16777215);
        g.drawString("" + characterNames[0], getWidth() / 4, y0 + 1, 17);
        g.drawString("HP:", barW, y0 + h + 2, 20);
        g.drawString("MP:", barW, y0 + 2 * h, 20);

        g.drawString(baseHp[0] + "", barW + 20, y0 + h + 2, 20);
        g.drawString(accumulated[0] + "", barW + 20, y0 + 2 * h, 20);

        // The clip must go back to the full screen before the second panel; the method ends with
        // the clip on that panel.
        g.setClip(0, 0, getWidth(), getHeight());

        // The second panel appears only for a party of two whose second member has HP above 0.
        if (partySize == 2 && baseHp[1] > 0) {
            g.setColor(7618929);
            g.fillRect(getWidth() / 2, y0, getWidth() / 2, boxH);
            drawLineBox(g, getWidth() / 2, y0, getWidth(), y0 + boxH);

            g.setColor(1103820);
            g.drawLine(getWidth() / 2 + 1, y0 + h + 2, getWidth() - 1, y0 + h + 2);

            g.setClip(getWidth() / 2 + 1, y0 + h + 3, 24, 20);
            // The image sits 20 pixels higher than in the first panel, so the same 24 by 20 clip
            // shows the next frame down.
            g.drawImage(GameMidlet.imageCache[5], getWidth() / 2 + 1, y0 + h - 17, 20);

            g.setClip(getWidth() / 2, y0, getWidth() / 2, boxH);
            g.setColor(16777215);
            g.drawString("" + characterNames[1], getWidth() / 4 * 3, y0 + 1, 17);
            g.drawString("HP:", getWidth() / 2 + barW, y0 + h + 2, 20);
            g.drawString("MP:", getWidth() / 2 + barW, y0 + 2 * h, 20);

            g.drawString(baseHp[1] + "", getWidth() / 2 + barW + 24, y0 + h + 2, 20);
            g.drawString(accumulated[1] + "", getWidth() / 2 + barW + 24, y0 + 2 * h, 20);
        }
    }

    public byte[][] entries = new byte[100][];

    public static Display display;

    public short[] entryIds = new short[540];

    public static short entryCount3;

    public static short[] itemIds;

    public static String[] characterNames = {
            "\u9b3c\u773c",
            "\u9ed1\u66dc"
    };
    public static short partySize = 1;

    public static int columnIndex;

    public static int savedIndex;

    public static int coinCount;

    public static int maxHealth;

    public int frame;

    public static String[] itemNames2 = new String[30 * 12];

    public int[] alive = new int[2];

    public static int flagBits;

    public static int escapeCount;

    public static Image[] portraits = new Image[2];

    public static short activeSlot;

    public int[] damageValues = new int[3];

    public static int scrollOffset;

    public int[] maxHp = new int[2];

    public int[] baseHp = new int[2];

    public static byte[] currentRecord;

    public int[] maxMp = new int[2];

    public static short actionFlag;

    public static short baseStat;

    public int[] accumulated = new int[2];

    public short[] itemCounts = new short[50];

    public static short enemyLevel;

}
