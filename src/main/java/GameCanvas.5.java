import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Game screen and thread that also holds party, inventory and battle state. Event records are byte
 * arrays: byte 4 is the record type, byte 5 a bit-flag field, and bytes 0 and 1 are links to other
 * entries, with -1 meaning none.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public static Display display;
    public short playerLevel;
    public static String[] itemNames2 = new String[360];
    public static String[] itemNames = new String[50];
    public static Image[] portraits;
    public boolean battleOver;
    public byte[][] recordSlots = new byte[100][];
    public Vector activeEntries = new Vector();
    public static short[] shortTable;
    public static Image[] iconBuffer = new Image[2];
    public static short actionFlag;
    public static short amount;
    public static int cursorIndex;
    public static int scrollOffset;
    public static short baseStat;
    public static short actionType;
    public static int cooldownTimer;
    public static int lastSelection;
    public int[] attack = new int[2];
    public int[] baseDefense = new int[2];
    public int[] agility = new int[2];
    public int[] baseIntellect = new int[2];
    public static boolean levelUp;
    public static boolean attacking;
    public static boolean buttonDown;
    public int[] damageValues = new int[3];
    public static short activeSlot;
    public int[] slotOrder = {1, 2, 0};
    public int[] cyclePrev = {2, 0, 1};
    public static byte[] currentRecord;
    public static int coinCount;
    public static int savedIndex;
    public static int maxHealth;
    public static int escapeCount;
    public static short[] itemIds;
    public static int[] itemPrices;
    public static short partySize = 1;
    public static int columnIndex;
    public static int lockTimer;
    public int[] maxHp = new int[2];
    public int[] baseHp = new int[2];
    public int[] maxMp = new int[2];
    public int[] accumulated = new int[2];
    public int[] level = new int[2];
    public static int gold;
    public short[] itemCounts = new short[50];
    public short[] learnedCount = new short[2];
    public short[] consumables = new short[3];
    public static short difficulty;
    public static int bonusGold;
    public byte[] bagCounts = new byte[16];
    public static short ACTION_0 = 0;
    public static short ACTION_1 = 1;
    public static short ACTION_2 = 2;
    public static short ACTION_3 = 3;
    public static short ACTION_4 = 4;
    public static short ACTION_5 = 5;
    public static short ACTION_6 = 6;
    public static short ACTION_9 = 9;
    public static short ACTION_15 = 15;
    public static final short[] moveIndexes = {336, 337, 338, 339, 340, 341, 342, 343, 344, 345, 346, 347, 348, 349,
            350, 351, 352};
    public short[][] learnedSkills = new short[2][30];
    public static int playerX;
    public static int playerY;
    public static boolean busy = false;
    public static int victoryCount;

    /** Advances an event record; returns true once the record has been handled. */
    public final boolean processPacket(byte[] packet) {
        if (packet[4] == 2) {
            if ((packet[5] & 1) != 0) {
                if (-1 != packet[0]) {
                    byte[] p1 = findEntry(packet[0]);
                    if (null != p1) {
                        addEntry(p1);
                    }
                }
                if ((packet[5] & 32) != 0) {
                    addEntry(packet);
                }
                // Combining items works only at level 2 on tile (96, 432). It takes three each of
                // items 1 and 2 and one each of 10–14 and 17. Setting bagCounts[0] to 1 is the
                // flag that every later member-1 skill check requires.
                if (itemCounts[1] >= 3 && itemCounts[2] >= 3 && itemCounts[10] > 0
                        && itemCounts[11] > 0 && itemCounts[12] > 0 && itemCounts[13] > 0
                        && itemCounts[14] > 0 && itemCounts[17] > 0
                        && playerLevel == 2 && playerX == 96 && playerY == 432)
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
                    bagCounts[0] = 1;
                }

                // derive both party members' stats from their levels once
                if (bagCounts[0] == 1 && !busy) {
                    for (int i = 0; i < 2; i++) {
                        // Worked example at level 2: member 0 gets 12 + 8×2 = 28 HP, 4 + 6×2 = 16
                        // MP and 15 attack. Member 1 gets 38 + 12×2 = 62 HP, 12 + 8×2 = 28 MP and
                        // 23 attack.
                        maxHp[i] = 12 + 26 * i;
                        maxHp[i] += (8 + 4 * i) * level[i];
                        baseHp[i] = maxHp[i];

                        maxMp[i] = 4 + 8 * i;
                        maxMp[i] += (6 + 2 * i) * level[i];
                        accumulated[i] = maxMp[i];

                        attack[i] = (5 + 3 * i) * level[i] + 2 * i + 5;
                        baseDefense[i] = 5 * level[i] + 5 * i;
                        agility[i] = (5 + i) * level[i] + 4 * i;
                        baseIntellect[i] = (5 + 5 * i) * level[i];
                    }
                    busy = true;
                }
                // & -17 clears bit 4 of the flags and leaves bit 0, which marks the record as
                // handled.
                packet[5] = (byte) (packet[5] & -17);
                return true;
            }
            // While bit 0 is clear, byte 12 counts calls and wraps as a byte.
            packet[12] = (byte) (packet[12] + 1);
            return false;
        } else if (packet[4] == 8) {
            if ((packet[5] & 1) != 0) {
                short sel;
                if (cursorIndex == 255) {
                    sel = 255;
                } else {
                    // Reads the id half of the pair that applyResultPacket stores at 13 + 2 × row.
                    // 255 means the selection was cancelled.
                    sel = (short) packet[11 + cursorIndex * 2 + 2];
                }
                // A linked entry is required. Without one, the record counts as handled.
                if (packet[1] != -1) {
                    byte[] peng = findEntry(packet[1]);
                    if (handleSelection(sel, peng)) {
                        packet[1] = -1;
                        battleOver = true;
                        return true;
                    }
                    // Clears bit 0 so the record is processed again next time.
                    packet[5] = (byte) (packet[5] & -2);
                    if (peng != null && peng[4] == 15) {
                        // Each list mode keeps its own remembered cursor. Mode 1 uses
                        // savedIndex/escapeCount, and the other mode uses coinCount/maxHealth,
                        // which applyResultPacket restores.
                        if (lastSelection == 1) {
                            savedIndex = cursorIndex;
                            escapeCount = scrollOffset;
                            buildItemMenu(packet, peng);
                        } else {
                            coinCount = cursorIndex;
                            maxHealth = scrollOffset;
                            applyResultPacket(packet, peng);
                        }
                    }
                    return false;
                }
                return true;
            }
            return false;
        } else {
            if (packet[4] == 3) {
                if ((packet[5] & 1) != 0) {
                    packet[5] = (byte) (packet[5] & -17);
                    iconBuffer[0] = null;
                    System.gc();
                    Object o = null;
                    if (0 == cursorIndex) {
                        String msg = "战斗胜利。";
                        victoryCount++;
                        // Loot is given only when the current millisecond count mod 100 is below
                        // 40, roughly 40% of victories.
                        if (System.currentTimeMillis() % 100 < 40) {
                            if (packet[13] != 0 || (packet[14] & 7) != 0) {
                                msg += "得到 ";
                            }
                            if (packet[13] != 0) {
                                // Byte 13 is read unsigned and times 10. For example, the byte -56
                                // reads as 200 and gives 2000 G.
                                msg += "" + (packet[13] & 255) * 10 + " G";
                                gold += (packet[13] & 255) * 10;
                                if (gold > 99999) {
                                    gold = 99999;
                                }
                                msg += "，";
                            }
                            for (int i = 0; i < (packet[14] & 7); i++) {
                                // Up to seven loot pairs follow byte 14: the item index at 15 + 2i
                                // and the count at 16 + 2i.
                                msg += "" + packet[(1 + (14 + i * 2) + 1)] + " 个"
                                        + pickLine(itemNames2[itemIds[packet[(1 + (14 + i * 2) + 0)]]], 1);
                                msg += "，";
                                itemCounts[(packet[1 + (14 + i * 2 + 0)])] += packet[1 + (14 + i * 2) + 1];
                            }
                        }
                        int[] exp = new int[2];
                        // Both slots get baseStat, so columnIndex does not change the result.
                        exp[columnIndex] = baseStat;
                        exp[1 - columnIndex] = baseStat;
                        msg += gainExp(exp[0], 0);
                        if (partySize > 1) {
                            msg += "，";
                            msg += gainExp(exp[1], 1);
                        }
                        // Each skill check clears levelUp, so at most one of these blocks can fire
                        // per victory. Level 30 adds two skills at once. learnedCount[1] is the
                        // next free index in the 30-entry row.
                        if (bagCounts[0] == 1 && level[1] == 6 && levelUp) {
                            learnedSkills[1][learnedCount[1]++] = ACTION_0;
                            msg += ",学会" + pickLine(itemNames2[moveIndexes[ACTION_0]], 1);
                            levelUp = false;
                        }
                        if (bagCounts[0] == 1 && level[1] == 12 && levelUp) {
                            learnedSkills[1][learnedCount[1]++] = ACTION_1;
                            msg += ",学会" + pickLine(itemNames2[moveIndexes[ACTION_1]], 1);
                            levelUp = false;
                        }
                        if (bagCounts[0] == 1 && level[1] == 20 && levelUp) {
                            learnedSkills[1][learnedCount[1]++] = ACTION_2;
                            msg += ",学会" + pickLine(itemNames2[moveIndexes[ACTION_2]], 1);
                            levelUp = false;
                        }
                        if (bagCounts[0] == 1 && level[1] == 30 && levelUp) {
                            learnedSkills[1][learnedCount[1]++] = ACTION_4;
                            learnedSkills[1][learnedCount[1]++] = ACTION_3;
                            msg += ",学会" + pickLine(itemNames2[moveIndexes[ACTION_4]], 1);
                            msg += "和" + pickLine(itemNames2[moveIndexes[ACTION_3]], 1);
                            levelUp = false;
                        }

                        if (baseIntellect[1] + bonusGold >= 500 && bagCounts[0] == 1 && levelUp && !attacking) {
                            learnedSkills[1][learnedCount[1]++] = ACTION_5;
                            msg += ",学会" + pickLine(itemNames2[moveIndexes[ACTION_5]], 1);
                            levelUp = false;
                            attacking = true;
                        }

                        if (maxMp[1] >= 800 && bagCounts[0] == 1 && levelUp && !buttonDown) {
                            learnedSkills[1][learnedCount[1]++] = ACTION_6;
                            msg += ",学会" + pickLine(itemNames2[moveIndexes[ACTION_6]], 1);
                            levelUp = false;
                            buttonDown = true;
                        }

                        currentRecord[1] = (byte) (currentRecord[1] | 1);
                        if ((packet[5] & 32) != 0) {
                            addEntry(packet);
                        }
                        // The message text travels in itemNames2[7], which byte 16 names. Bytes 13
                        // and 14 select the follow-up behaviour.
                        byte[] b = new byte[27];
                        setPacketHeader(b, (byte) -5, (byte) 2);
                        b[13] = -5;
                        b[14] = 0;
                        itemNames2[7] = msg;
                        b[15] = 1;
                        b[16] = 7;
                        collectMatching(b);
                    } else {
                        // Any result other than victory drops all pending entries.
                        activeEntries.removeAllElements();
                    }

                    if (1 == cursorIndex) {
                        // release cached resources
                        ImagePool.images[0] = null;
                        ImagePool.images[1] = null;
                        ImagePool.images[6] = null;
                        ImagePool.images[7] = null;
                        ImagePool.images[8] = null;
                        ImagePool.images[10] = null;
                        ImagePool.images[11] = null;
                        System.gc();

                        String msg2 = "要小心！再去修炼吧！";
                        setStage(0, 2);
                        // Defeat halves gold with integer division (99 → 49) and restores both
                        // members' HP and MP to their maximums.
                        gold /= 2;
                        for (int i = 0; i < 2; i++) {
                            baseHp[i] = maxHp[i];
                            accumulated[i] = maxMp[i];
                        }
                        byte[] p = new byte[27];
                        setPacketHeader(p, (byte) -5, (byte) 2);
                        p[13] = -4;
                        p[14] = 0;
                        itemNames2[7] = msg2;
                        p[15] = 1;
                        p[16] = 7;
                        collectMatching(p);
                        return true;
                    }
                    if (2 == cursorIndex) {
                        String msg = "我先逃啦，黑曜你断后！";
                        byte[] p9 = new byte[27];
                        setPacketHeader(p9, (byte) -5, (byte) 2);
                        p9[13] = -5;
                        p9[14] = 0;
                        itemNames2[7] = msg;
                        p9[15] = 1;
                        p9[16] = 7;
                        collectMatching(p9);
                    }
                    if (0 == cursorIndex) {
                    }

                    // release cached resources
                    ImagePool.images[0] = null;
                    ImagePool.images[1] = null;
                    ImagePool.images[6] = null;
                    ImagePool.images[7] = null;
                    ImagePool.images[8] = null;
                    ImagePool.images[10] = null;
                    ImagePool.images[11] = null;
                    System.gc();
                    return true;
                }
                return false;
            }

            return false;
        }
    }

    /** Applies a menu selection to the record it belongs to. */
    public final boolean handleSelection(short s,
            byte[] packet) {
        if (packet[4] == 3) {
            if (packet[7] == 7) {
                if (s != 255) {
                    actionType = s;
                    // Action 99 costs no MP.
                    if (actionType != 99) {
                        accumulated[columnIndex] -= getSkillCost(columnIndex, actionType);
                    }
                    actionFlag = 0;
                    short s1 = 0;
                    short s2 = 0;
                    // Counts the slots with a positive damage value and remembers the last one. If
                    // exactly one is found, it is chosen without a target step.
                    for (short s3 = 0; s3 < (packet[14] >> 3) + 1; s3 = (short) (s3 + 1)) {
                        if (damageValues[s3] > 0) {
                            s1++;
                            s2 = (short) slotOrder[s3];
                        }
                    }
                    if (s1 == 1) {
                        activeSlot = s2;
                        packet[7] = 6;
                        return true;
                    }
                    if (actionType == 99 || actionType == ACTION_9 || actionType == ACTION_0 || actionType == ACTION_2 || actionType == ACTION_15 || actionType == ACTION_5) {
                        activeSlot &= 15;
                        packet[7] = 3;
                        // step back to the previous slot that still has a positive value
                        while (damageValues[cyclePrev[activeSlot]] <= 0 || activeSlot < 0) {
                            if (--activeSlot < 0) {
                                activeSlot = 2;
                            }
                        }

                        return true;
                    }
                    activeSlot |= 240;
                    packet[7] = 6;
                    return true;
                }
                packet[7] = 1;
            } else if (packet[7] == 12) {
                if (s == 255) {
                    packet[7] = 1;
                } else {
                    amount = applyEffect(s, columnIndex);
                    // applyEffect results -1 and -2 both send the menu back to state 1.
                    if (amount == -1 || amount == -2) {
                        packet[7] = 1;
                    } else {
                        actionFlag = 0;
                        lockTimer = columnIndex;
                        packet[7] = 11;
                    }
                }
            } else if (packet[7] == 0) {
                return false;
            }

            return true;
        }
        if (packet[4] == 24) {
            if (s == 255) {
                return true;
            }
            String s3 = pickLine(itemNames2[itemIds[s]], 1);
            byte abyte0[];
            if (s == 15) {
                itemNames2[7] = new StringBuffer().append("使用").append(s3).toString();
            }
            if (s >= 3 && s <= 14) {
                itemNames2[7] = new StringBuffer().append("炼化").append(s3).toString();
                itemCounts[s]--;
            }
            // consumables is a three-slot ring indexed by difficulty. The new item replaces the
            // current slot, and a displaced id between 1 and 14 goes back to the inventory.
            short s5 = consumables[difficulty];
            consumables[difficulty] = s;
            if (s5 != 0 && s5 < 15) {
                itemCounts[s5]++;
            }
            difficulty++;
            if (difficulty >= 3) {
                difficulty = 0;
            }
            handleInput(packet, 53);
            abyte0 = new byte[27];
            setPacketHeader(abyte0, (byte) -5, (byte) 2);
            abyte0[1] = -3;
            abyte0[13] = -1;
            abyte0[14] = -1;
            abyte0[15] = 1;
            abyte0[16] = 7;
            collectMatching(abyte0);
            return true;
        }
        if (packet[4] == 11) {
            if (s == 255) {
                return true;
            }
            // -2 means the item cannot be used right now. Any other result is reported as a use
            // or, for ids 15–23, as equipping.
            if (applyEffect(s, cooldownTimer) == -2) {
                itemNames2[7] = "现在还不能用！";
            } else {
                String s4 = pickLine(itemNames2[itemIds[s]], 1);
                itemNames2[7] = (new StringBuffer()).append("使用了一个").append(s4).toString();
                if (s >= 15 && s <= 23) {
                    itemNames2[7] = (new StringBuffer()).append("装备").append(s4).toString();
                }
            }
            handleInput(packet, 53);
            byte abyte1[] = new byte[27];
            setPacketHeader(abyte1, (byte) -5, (byte) 2);
            abyte1[1] = -3;
            abyte1[13] = -1;
            abyte1[14] = -1;
            abyte1[15] = 1;
            abyte1[16] = 7;
            collectMatching(abyte1);
            return true;
        }
        if (packet[4] == 15) {
            if (s != 255) {
                if (lastSelection == 0) {
                    // The price factor in tenths is ((high nibble of byte 11 + 5) & 15) + 5,
                    // because + binds before &. A high nibble of 0 gives 10 (full price), 5 gives
                    // 15 (150%) and 11 gives 5 (50%), so the range is 50% to 200%.
                    if (itemPrices[s] * (((packet[11] >> 4) + 5 & 15) + 5) / 10 > gold) {
                        itemNames2[7] = "你的G不够！";
                    } else {
                        itemNames2[7] = new StringBuffer().append("购买了一个").append(pickLine(itemNames2[itemIds[s]], 1)).toString();
                        itemCounts[s]++;
                        gold -= itemPrices[s] * (((packet[11] >> 4) + 5 & 15) + 5) / 10;
                    }
                } else if (itemPrices[s] == 0) {
                    itemNames2[7] = "此物品不能买卖！";
                } else {
                    itemNames2[7] = new StringBuffer().append("卖出了一个").append(pickLine(itemNames2[itemIds[s]], 1)).toString();
                    itemCounts[s]--;
                    // Selling pays half the buy price. For example, a price of 100 with a factor
                    // of 10 sells for 50. Gold is capped at 99999.
                    gold += itemPrices[s] * (((packet[11] >> 4) + 5 & 15) + 5) / 10 / 2;
                    if (gold > 99999) {
                        gold = 99999;
                    }
                }
                byte abyte2[] = new byte[27];
                setPacketHeader(abyte2, (byte) -5, (byte) 2);
                abyte2[1] = -3;
                abyte2[13] = -1;
                abyte2[14] = -1;
                abyte2[15] = 1;
                abyte2[16] = 7;
                collectMatching(abyte2);
                // Returns false so the shop stays open after each trade. Cancelling (255) closes
                // it.
                return false;
            } else {
                packet[5] = (byte) (packet[5] | 1);
                packet[5] = (byte) (packet[5] & -17);
                if ((packet[5] & 32) != 0) {
                    addEntry(packet);
                }
                return true;
            }
        }
        // Any other record type is marked handled, bit 4 is cleared, and the record is fed back
        // through processPacket.
        packet[5] = (byte) (packet[5] | 1);
        packet[5] = (byte) (packet[5] & -17);
        processPacket(packet);
        return false;
    }

    /** Writes a fresh header into a record buffer. */
    public final void setPacketHeader(byte[] packet, byte code, byte id) {
        // Both link bytes start at -1, so a fresh record has no linked entries. playerLevel is
        // truncated to a byte.
        packet[2] = code;
        packet[3] = (byte) playerLevel;
        packet[4] = id;
        packet[5] = (byte) 0;
        packet[0] = (byte) -1;
        packet[1] = (byte) -1;
    }

    /** Builds the selection menu from a multi-choice record and restores the saved cursor. */
    public final void applyResultPacket(byte[] packet, byte[] choices) {
        // The number of choices is the low nibble of choices[11] (0–15). Each row writes the pair
        // (row index, choice id) at 12 + 2i and 13 + 2i.
        for (byte i = 0; i < (choices[11] & 15); i = (byte) (i + 1)) {
            itemNames[i] = itemNames2[itemIds[choices[1 + (11 + i)]]];
            packet[1 + (11 + i * 2)] = i;
            packet[1 + (11 + i * 2) + 1] = choices[1 + (11 + i)];
        }

        packet[11] = (byte) (choices[11] & 15);
        packet[1] = choices[2];
        cursorIndex = coinCount;
        scrollOffset = maxHealth;
        // If the list shrank below the saved cursor, the cursor moves to the last row and
        // scrolling moves up one, never below 0. For example, 3 choices with a saved cursor of 5
        // gives row 2.
        if (cursorIndex >= packet[11]) {
            cursorIndex = packet[11] - 1;
            scrollOffset--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }
}
