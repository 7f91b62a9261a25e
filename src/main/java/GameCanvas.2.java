import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;

/**
 * Handles a key press for the packet in data; data[4] selects the screen and data[7] the sub-state
 * of the data[4] == 3 screen. Keys a branch does not handle return false without calling
 * processPacket.
 */
public class GameCanvas extends FullCanvas implements Runnable
{

    public static Display display;
    public static int cellSize = 48;
    /**
     * String table looked up by id; moveIndexes reaches up to 352, so it must keep at least 353
     * entries.
     */
    public static String itemNames2[] = new String[360];
    /**
     * Display names of the current list, packed in list order.
     */
    public static String itemNames[] = new String[50];
    public static short itemCount;
    public static short animIds[];
    public static short actionFlag;
    public static short amount;
    public static int cursorIndex;
    public static int scrollOffset;
    public short actionIndex[] = new short[2];
    public static short actionType;
    public static String emptyMessage;
    public static String statusText;
    public static int cooldownTimer;
    public static int lastSelection;
    public static boolean blinkOn;
    public int damageValues[] = new int[3];
    public static short activeSlot;
    /**
     * Maps a selection position to a damageValues index: position 0 reads damageValues[2], 1 reads
     * [0], 2 reads [1].
     */
    public int cyclePrev[] = {
        2, 0, 1
    };
    public static int coinCount;
    public static int savedIndex;
    public static int maxHealth;
    public static int escapeCount;
    public static short visibleRows;
    /**
     * Entry count of the data[7] == 1 action menu; actionIndex wraps within 0..actionLimit-1, and
     * entries 0 to 3 each have a branch below.
     */
    public static short actionLimit = 4;

    public static short itemIds[];

    /**
     * alive, slotFlags, actionIndex and the hp arrays hold two entries, so partySize must stay at
     * 1 or 2.
     */
    public static short partySize = 1;

    public int alive[] = new int[2];
    public int slotFlags[] = new int[2];
    public static int columnIndex;
    public static int lockTimer;
    public int maxHp[] = new int[2];
    public int baseHp[] = new int[2];
    public int accumulated[] = new int[2];


    /**
     * Indexed by slot; itemIds[slot] gives the itemNames2 id, read only for slots with a positive
     * count.
     */
    public short itemCounts[] = new short[50];
    public short learnedCount[] = new short[2];

    /**
     * The three chosen ingredient ids; they are reset to 0 after every refining attempt.
     */
    public short consumables[] = new short[3];

    public final boolean handleInput(byte data[], int key)
    {
        // Game actions from Canvas: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT.
        int i = getGameAction(key);
        if(data[4] == 2)
        {
            if(key == 53 || key == -5 || key == -6 || key == -7)
            {
                // Masked to 0..255 so byte values above 127 are not passed as negatives.
                if(isLineEnd(data[16]& 0xff))
                    data[5] |= 1;
                processPacket(data);
            }
        } else
        if(data[4] == 24)
        {
            if(key == 53 || key == -5 || key == -6)
            {
                // List layout: byte 11 holds the entry count, and entry k takes bytes 12+2k (list
                // position) and 13+2k (slot). Slots 3 to 15 give at most 13 entries, so the last
                // byte written is 37.
                byte csSend[] = new byte[120];
                emptyMessage = "\u6ca1\u6709\u53ef\u7528\u7269\u54c1";
                statusText = "\u70bc\u5316\u7269";
                setPacketHeader(csSend, (byte)-3, (byte)8);
                itemCount = 23;
                visibleRows = 5;
                itemCount = (byte)30;
                byte i1 = 0;
                // Only slots 3 through 15 are offered as refining material.
                for(byte j1 = 3; j1 < 16; j1++)
                {
                    if(itemCounts[j1] <= 0)
                        continue;
                    itemNames[i1] = (new StringBuffer()).append(itemNames2[itemIds[j1]]).append(itemCounts[j1]).toString();
                    csSend[11 + i1 * 2 + 1] = i1;
                    csSend[11 + i1 * 2 + 2] = j1;
                    i1++;
                }

                // The count is written only after the loop, once it is known.
                csSend[11] = i1;
                csSend[1] = data[2];
                collectMatching(csSend);
            }
            else if (key == -7)
            {
                // sort the three chosen ingredients ascending so recipes can be matched in one order
                if(consumables[0] > consumables[1])
                {
                     short r ;
                   r =   consumables[0];
                    consumables[0] = consumables[1];
                    consumables[1] = r ;
                }
                if(consumables[0] > consumables[2])
                {
                    short r ;
                    r =   consumables[0];
                    consumables[0] = consumables[2];
                    consumables[2] = r ;
                }
                 if(consumables[1] > consumables[2])
                 {
                     short r ;
                     r =   consumables[1];
                     consumables[1] = consumables[2];
                     consumables[2] = r ;
                 }
                // Each ascending triple maps to one itemCounts slot. Because of the sort above, a
                // new recipe must be written with its ids in ascending order.
                if(consumables[0] == 4 && consumables[1] == 6 && consumables[2] == 11)
                {
                    String old = itemNames2[itemIds[16]] ;
                    old = pickLine(old,1);
                    // The result message goes into itemNames2[7], which the result packet below
                    // refers to.
                    itemNames2[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[16]++;
                } else
                if(consumables[0] == 4 && consumables[1] == 8 && consumables[2] == 13)
                {
                    String old = itemNames2[itemIds[19]] ;
                    old = pickLine(old,1);
                    itemNames2[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[19]++;
                } else
                if(consumables[0] == 6 && consumables[1] == 8 && consumables[2] == 14)
                {
                    String old = itemNames2[itemIds[22]] ;
                    old = pickLine(old,1);
                    itemNames2[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[22]++;
                } else
                if(consumables[0] == 4 && consumables[1] == 5 && consumables[2] == 10)
                {
                    String old = itemNames2[itemIds[17]] ;
                    old = pickLine(old,1);
                    itemNames2[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[17]++;
                } else
                if(consumables[0] == 5 && consumables[1] == 8 && consumables[2] == 11)
                {
                    String old = itemNames2[itemIds[20]] ;
                    old = pickLine(old,1);
                    itemNames2[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[20]++;
                } else
                if(consumables[0] == 11 && consumables[1] == 12 && consumables[2] == 13)
                {
                    String old = itemNames2[itemIds[23]] ;
                    old = pickLine(old,1);
                    itemNames2[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[23]++;
                } else
                if(consumables[0] == 4 && consumables[1] == 7 && consumables[2] == 12)
                {
                    String old = itemNames2[itemIds[18]] ;
                    old = pickLine(old,1);
                    itemNames2[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                     itemCounts[18]++;
                } else
                if(consumables[0] == 4 && consumables[1] == 9 && consumables[2] == 14)
                {
                    String old = itemNames2[itemIds[21]] ;
                    old = pickLine(old,1);
                    itemNames2[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                   itemCounts[21]++;
                } else
                if(consumables[0] == 8 && consumables[1] == 9 && consumables[2] == 10)
                {
                    String old = itemNames2[itemIds[24]] ;
                    old = pickLine(old,1);
                    itemNames2[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[24]++;
                } else
                if(consumables[0] == 3 && consumables[1] == 4 && consumables[2] == 8)
                {
                    String old = itemNames2[itemIds[1]] ;
                    old = pickLine(old,1);
                    itemNames2[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[1]++;
                } else
                if(consumables[0] == 3 && consumables[1] == 4 && consumables[2] == 9)
                {
                    String old = itemNames2[itemIds[2]] ;
                    old = pickLine(old,1);
                    itemNames2[7] = "\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" +old;
                    itemCounts[2]++;
                } else
                {
                    // With no matching recipe, no count changes.
                    itemNames2[7] = "\u70bc\u5316\u5931\u8d25";
                }
                byte pkg[] = new byte[27];
                setPacketHeader(pkg, (byte)-5, (byte)2);
                pkg[1] = -3;
                pkg[13] = -1;
                pkg[14] = -1;
                pkg[15] = 1;
                // 7 is the itemNames2 slot the result message was written into above.
                pkg[16] = 7;
                collectMatching(pkg);
                // Cleared after every attempt, whether it succeeded or failed.
                for(int i2 = 0; i2 < 3; i2++)
                    consumables[i2] = 0;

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
                byte csSend[] = new byte[120];
                emptyMessage = "\u6ca1\u6709\u53ef\u7528\u7269\u54c1";
                statusText = "\u67e5\u770b\u7269\u54c1";
                setPacketHeader(csSend, (byte)-3, (byte)8);
                itemCount = 23;
                visibleRows = 5;
                itemCount = (byte)30;
                byte i1 = 0;
                // Unlike the refining list, this one covers all 50 slots.
                for(byte j1 = 0; j1 < itemCounts.length; j1++)
                {
                    if(itemCounts[j1] <= 0)
                        continue;
                    itemNames[i1] = (new StringBuffer()).append(itemNames2[itemIds[j1]]).append(itemCounts[j1]).toString();
                    csSend[11 + i1 * 2 + 1] = i1;
                    csSend[11 + i1 * 2 + 2] = j1;
                    i1++;
                }

                csSend[11] = i1;
                csSend[1] = data[2];
                collectMatching(csSend);
            } else
            if(key == -7 || key == -8 || key == -11)
            {
                data[7] = -1;
                data[5] |= 1;
            } else
            if(i == 2 || i == 5)
            {
                // Flips between 0 and 1 when the value is 0 or 1.
                cooldownTimer = 1 - cooldownTimer;
            } else
            if(i == 6 || i == 1)
            {
                // up/down: nothing changes, only redraw
            } else
            {
                return false;
            }
            // A party of one always shows member 0, so the toggle is undone.
            if(partySize == 1)
                cooldownTimer = 0;
            processPacket(data);
        } else
        if(data[4] == 8)
        {
            // May be null; every use below checks for that first.
            byte subData[] = findEntry(data[1]);
            if(key == 53 || key == -5 || key == -6)
            {
                // Confirming an empty list sets cursorIndex to 255, the same as cancelling.
                if(data[11] == 0)
                    cursorIndex = 255;
                data[5] |= 1;
            } else
            if(key == -7 || key == -8 || key == -11)
            {
                cursorIndex = 255;
                data[5] |= 1;
            } else
            if(1 == i)
            {
                cursorIndex--;
                // Moving up from the first entry wraps to the last one and scrolls so the last
                // page fills the view. Example: 8 entries and 5 visible rows give cursor 7 and
                // scrollOffset 3.
                if(cursorIndex < scrollOffset)
                    if(cursorIndex < 0)
                    {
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
            if(6 == i)
            {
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
            if(2 == i)
            {
                // LEFT and RIGHT only switch when the sub-entry is of kind 15. lastSelection
                // records the side in use, and each side's scroll and cursor position is saved
                // before switching.
                if(subData != null && subData[4] == 15 && lastSelection == 1)
                {
                    escapeCount = scrollOffset;
                    savedIndex = cursorIndex;
                    lastSelection = 0;
                    applyResultPacket(data, subData);
                }
            } else
            if(5 == i)
            {
                if(subData != null && subData[4] == 15 && lastSelection == 0)
                {
                    maxHealth = scrollOffset;
                    coinCount = cursorIndex;
                    lastSelection = 1;
                    buildItemMenu(data, subData);
                }
            } else
            {
                return false;
            }
            processPacket(data);
            // Returns false for a sub-entry of another kind, even though the packet was already
            // processed.
            if(subData != null && subData[4] != 15)
                return false;
        } else
        if(data[4] == 3)
        {
            // quick-use keys for the first five item slots
            int as4[] = {
                49, 49, 51, 49, 51
            };
            if(key == -7)
            {
                // Backs out to state 1. Leaving state 14 or 3 adds the cost of actionType back to
                // the member's accumulated points.
                if(data[7] == 3 || data[7] == 12 || data[7] == 7 || data[7] == 14)
                {
                    if(data[7] == 14 || data[7] == 3)
                        accumulated[columnIndex] += getSkillCost(columnIndex, actionType);
                    data[7] = 1;
                }
            } else
            if(key != 49 && key != 51)
            {
                // Confirm is ignored while bit 0 of the member's slotFlags is set.
                if((key == 53 || key == -5 || key == -6) && (slotFlags[columnIndex] & 1) == 0)
                {
                    if(data[7] == 3)
                    {
                        data[7] = 6;
                        actionFlag = 0;
                    } else
                    if(data[7] == 1)
                    {
                        if(actionIndex[columnIndex] == 1)
                        {
                            blinkOn = false;
                            data[7] = 7;
                            // Ten bytes before the pairs, two per learned skill, and ten spare.
                            // Example: 4 skills give 28 bytes.
                            byte csSend[] = new byte[10 + 2 * learnedCount[columnIndex] + 10];
                            setPacketHeader(csSend, (byte)-5, (byte)8);
                            itemCount = 23;
                            visibleRows = 5;
                            itemCount = (byte)30;
                            emptyMessage = "\u6ca1\u6709\u53ef\u7528\u7edd\u6280";
                            statusText = "\u6280   \u80fd";
                            byte i1 = 0;
                            for(short j1 = 0; j1 < learnedCount[columnIndex]; j1++)
                            {
                                // Skills costing more than the accumulated points are left out of
                                // the list.
                                if(getSkillCost(columnIndex, learnedSkills[columnIndex][j1]) > accumulated[columnIndex])
                                    continue;
                                itemNames[j1] = itemNames2[moveIndexes[learnedSkills[columnIndex][j1]]];
                                csSend[11 + i1 * 2 + 1] = (byte)j1;
                                csSend[11 + i1 * 2 + 2] = (byte)learnedSkills[columnIndex][j1];
                                i1++;
                            }

                            csSend[11] = i1;
                            csSend[1] = data[2];
                            collectMatching(csSend);
                            return true;
                        }
                        if(actionIndex[columnIndex] == 0)
                        {
                            activeSlot &= 0xf;
                            // True for one 10 ms tick in every 200 ms.
                            if(System.currentTimeMillis() / 10L % 20L == 0L)
                                blinkOn = true;
                            else
                                blinkOn = false;
                            actionType = 99;
                            short s1 = 0;
                            short s3 = activeSlot;
                            // Counts the positions whose damageValues entry is positive; s3 ends
                            // at the last such position.
                            for(short j3 = 0; j3 < 3; j3++)
                                if(damageValues[cyclePrev[j3]] > 0)
                                {
                                    s1++;
                                    s3 = j3;
                                }

                            // With several choices, state 3 lets the player pick. The loop steps
                            // backward until it reaches a positive entry; it ends because at least
                            // two exist.
                            if(s1 > 1)
                            {
                                data[7] = 3;
                                int s2 ;
                                while(damageValues[cyclePrev[activeSlot]] <= 0 || activeSlot < 0)
                                {
                                    s2 = activeSlot;
                                    if(--s2 < 0)
                                        s2 = 2;
                                    activeSlot = (short)s2;
                                }
                            } else
                            {
                                // With one choice it is taken directly. With none, s3 still holds
                                // the current activeSlot.
                                activeSlot = s3;
                                data[7] = 6;
                                actionFlag = 0;
                            }
                            return true;
                        }
                        if(actionIndex[columnIndex] == 3)
                        {
                            data[5] |= 1;
                            cursorIndex = 2;
                            return processPacket(data);
                        }
                        if(actionIndex[columnIndex] == 2)
                        {
                            data[7] = 12;
                            // Only slots 0 to 4 are listed, so at most five pairs are written.
                            byte csSend[] = new byte[150];
                            setPacketHeader(csSend, (byte)-5, (byte)8);
                            itemCount = 23;
                            visibleRows = 5;
                            itemCount = (byte)30;
                            emptyMessage = "\u6ca1\u6709\u53ef\u7528\u7269\u54c1";
                            statusText = "\u7269   \u54c1";
                            byte i1 = 0;
                            for(byte j1 = 0; j1 < 5; j1++)
                            {
                                if(itemCounts[j1] <= 0)
                                    continue;
                                itemNames[i1] = (new StringBuffer()).append(itemNames2[itemIds[j1]]).append(itemCounts[j1]).toString();
                                csSend[11 + i1 * 2 + 1] = i1;
                                csSend[11 + i1 * 2 + 2] = j1;
                                i1++;
                            }

                            csSend[11] = i1;
                            csSend[1] = data[2];
                            collectMatching(csSend);
                            return true;
                        }
                        data[5] |= 1;
                    } else
                    if(data[7] == 14)
                    {
                        // Actions 7 and 8 add a fixed 100. Actions 13 and 14 add the target's
                        // missing hp; for example, maxHp 120 and baseHp 80 add 40.
                        if(actionType == ACTION_7 || actionType == ACTION_8)
                            addEnergy(100);
                        else
                        if(actionType == ACTION_13 || actionType == ACTION_14)
                            addEnergy(maxHp[lockTimer] - baseHp[lockTimer]);
                        data[7] = 11;
                        actionFlag = 0;
                    }
                    return true;
                }
                if(data[7] == 3)
                {
                    // UP or RIGHT steps backward and DOWN or LEFT forward, skipping positions with
                    // no positive damageValues. The do-while always moves at least once, and it
                    // ends only if some position is positive.
                    int i3 = activeSlot;
                    if(1 == i || 5 == i)
                    {
                        int j4;
                        do
                        {
                            j4 = i3;
                            if(--j4 < 0)
                                j4 = 2;
                            i3 = (short)j4;
                        } while(damageValues[cyclePrev[i3]] <= 0 || i3 < 0);
                        activeSlot = (short)i3;
                    } else
                    if(6 == i || 2 == i)
                    {
                        int k3;
                        do
                        {
                            k3 = i3;
                            if(++k3 == 3)
                                k3 = 0;
                            i3 = (short)k3;
                        } while(damageValues[cyclePrev[i3]] <= 0 || i3 < 0);
                        activeSlot = (short)i3;
                    }
                } else
                if(data[7] == 1)
                {
                    if(1 == i && (slotFlags[columnIndex] & 1) == 0)
                    {
                        actionIndex[columnIndex]--;
                        // Wraps around; with actionLimit 4, moving up from 0 gives 3.
                        if(actionIndex[columnIndex] < 0)
                            actionIndex[columnIndex] = (short)(actionLimit - 1);
                    } else
                    if(6 == i && (slotFlags[columnIndex] & 1) == 0)
                    {
                        actionIndex[columnIndex]++;
                        if(actionIndex[columnIndex] >= actionLimit)
                            actionIndex[columnIndex] = 0;
                    } else
                    if(2 == i)
                    {
                        // Skips members whose alive is -1; the loop ends only if some member is
                        // not -1.
                        do
                        {
                            columnIndex++;
                            if(columnIndex >= partySize)
                                columnIndex = 0;
                        } while(alive[columnIndex] == -1);
                    } else
                    if(5 == i)
                    {
                        do
                        {
                            columnIndex--;
                            if(columnIndex < 0)
                                columnIndex = partySize - 1;
                        } while(alive[columnIndex] == -1);
                    }
                } else
                if(data[7] == 14)
                {
                    if(2 == i)
                    {
                        do
                        {
                            lockTimer++;
                            if(lockTimer >= partySize)
                                lockTimer = 0;
                        } while(alive[lockTimer] == -1);
                    } else
                    if(5 == i)
                    {
                        do
                        {
                            lockTimer--;
                            if(lockTimer < 0)
                                lockTimer = partySize - 1;
                        } while(alive[lockTimer] == -1);
                    }
                } else
                {
                    return false;
                }
            } else
            if((slotFlags[columnIndex] & 1) == 0)
            {
                // Per as4, key 49 (KEY_NUM1) uses slots 0, 1 and 3 and key 51 (KEY_NUM3) uses
                // slots 2 and 4. The first stocked slot in that order wins.
                for(short j2 = 0; j2 < as4.length; j2++)
                    if(itemCounts[j2] > 0 && as4[j2] == key)
                    {
                        amount = applyEffect(j2, columnIndex);
                        actionFlag = 0;
                        // The item's target is the member who used it.
                        lockTimer = columnIndex;
                        data[7] = 11;
                        break;
                    }

            }
            processPacket(data);
            return false;
        } else
        {
            return false;
        }
        return true;
    }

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
     * Up to 30 skills per member; learnedCount must not exceed 30.
     */
    public short learnedSkills[][] = new short[2][30];

}
