import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds both characters' stats, items and skills, and handles combat math, levelling, item use and
 * saving. Per-character arrays are indexed by 0 or 1.
 */
public class GameCanvas
        extends FullCanvas
        implements Runnable {

    public static Display display;
    public short chapter;
    public short playerLevel;
    public static int cellSize = 48;
    public static String[] itemNames2 = new String[360];
    public static Image[] icons;
    public static short scrollX;
    public static short scrollY;
    public static short colCount;
    public byte[] mapData;
    public static short entryCount3;
    public short[] entryIds = new short[540];
    public static short[] itemCodes;
    public short[] actionIndex = new short[2];
    public int[] attack = new int[2]; //攻击力
    public int[] defense = new int[2];    //防御力
    public int[] speed = new int[2]; //速度
    public int[] magic = new int[2];  //魔法
    //是否升级
    public static boolean levelUp;
    public static byte currentMode;
    public static String[] characterNames = {"鬼眼", "黑曜"};
    public static short settingValue = 1;
    //当前行动的角色
    public static int columnIndex;
    public int[] maxHp = new int[2];   //最大血量上限
    public int[] hp = new int[2];
    public int[] maxMp = new int[2];
    public int[] mp = new int[2];
    public int[] level = new int[2];
    public int[] totalExperience = new int[2];
    public int[] experience = new int[2];
    public static int gold;//金币数量
    public short[] item_count = new short[50];  //条目数量
    /**
     * Four equipment slots per character, each holding an item index, or a negative value when
     * empty.
     */
    public short[][] equipment = new short[2][4];
    public short[] learnedCount = new short[2];
    // 装备带来的属性加成
    public int[] attackBonus = new int[2];
    public int[] defenseBonus = new int[2];
    public int[] magicBonus = new int[2];
    // 道具永久提升的属性
    public static int attackBuff;
    public static int defenseBuff;
    public static int magicBuff;
    public byte[] gameFlags = new byte[16];
    public static short ACTION_0 = 0;
    public static short ACTION_1 = 1;
    public static short ACTION_2 = 2;
    public static short ACTION_3 = 3;
    public static short ACTION_4 = 4;
    public static short ACTION_5 = 5;
    public static short ACTION_6 = 6;
    public static short ACTION_7 = 7;
    public static short ACTION_8 = 8;
    public static short ACTION_9 = 9;
    public static short ACTION_10 = 10;
    public static short ACTION_11 = 11;
    public static short ACTION_12 = 12;
    public static short ACTION_13 = 13;
    public static short ACTION_14 = 14;
    public static short ACTION_15 = 15;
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
    public short[][] learnedSkills = new short[2][30];
    // 学会技能的等级，负数表示第二个角色
    public static final byte[] deltaTable = {0, 0, 0, 0, 0, 0, 0, 4, -4, 5, 10, 10, -10, 16, -16, 25, 30};
    public byte[] itemTypes;
    public static int counterA;
    public static int bonusC;
    public static short partySize2;
    public static int bonusD;
    public static long playTimeMs;
    public static int bonusA;
    public static int bonusB;
    //升到下一级所需经验
    public int nextLevelExp;

    // 计算我方对敌人造成的伤害
    public final int calcPlayerDamage(short enemy, short skill) {
        // itemCodes packs an enemy as type*100 + level. For example, 215 is type 2 at level 15.
        int enemyLevel = itemCodes[enemy] % 100;
        // This is a plain hit: half of total attack minus a quarter of enemy defense, floored at
        // 0, then plus 1, so it always does at least 1. For example, attack 40 against defense 20
        // gives 20-5+1 = 16.
        int damage = (attack[columnIndex] + attackBonus[columnIndex] + attackBuff) / 2 - enemyDefense(enemy) / 4;
        if (damage < 0) {
            damage = 0;
        }
        damage++;
        // This +50 only survives when no skill branch below reassigns damage.
        if (equipment[columnIndex][0] == 17 && equipment[columnIndex][1] == 20 && equipment[columnIndex][2] == 23) {
            damage += 50;
        }
        if (equipment[columnIndex][0] == 18 && equipment[columnIndex][1] == 21 && equipment[columnIndex][2] == 24) {
            magic[columnIndex] += 100;
        }
        if (skill == ACTION_9) {
            damage = (attack[columnIndex] + attackBonus[columnIndex] + attackBuff) * 6 / 10 - enemyDefense(enemy) / 4;
            if (damage < 0) {
                damage = 0;
            }
            damage++;
        } else if (skill == ACTION_10) {
            damage = (attack[columnIndex] + attackBonus[columnIndex] + attackBuff) / 2 - enemyDefense(enemy) / 4;
            if (damage < 0) {
                damage = 0;
            }
            damage++;
        } else if (skill == ACTION_15) {
            damage = attack[columnIndex] + attackBonus[columnIndex] + attackBuff - enemyDefense(enemy) / 4;
            if (damage < 0) {
                damage = 0;
            }
            damage++;
        } else if (skill == ACTION_16) {
            damage = (attack[columnIndex] + attackBonus[columnIndex] + attackBuff) * 15 / 20 - enemyDefense(enemy) / 4;
            if (damage < 0) {
                damage = 0;
            }
            damage++;
        } else if (skill == ACTION_0) {
            // Magic skills scale with total magic and divide by enemyResistance, which therefore
            // must not be 0. Unlike physical skills, they can deal 0.
            damage = 10 * (magic[columnIndex] + magicBonus[columnIndex] + magicBuff) / enemyResistance(enemy);
        } else if (skill == ACTION_1) {
            damage = 10 * (magic[columnIndex] + magicBonus[columnIndex] + magicBuff) / enemyResistance(enemy);
        } else if (skill == ACTION_2) {
            damage = 80 * (magic[columnIndex] + magicBonus[columnIndex] + magicBuff) / enemyResistance(enemy);
        } else if (skill == ACTION_3) {
            damage = 80 * (magic[columnIndex] + magicBonus[columnIndex] + magicBuff) / enemyResistance(enemy);
        } else if (skill == ACTION_5) {
            damage = 300 * (magic[columnIndex] + magicBonus[columnIndex] + magicBuff) / enemyResistance(enemy);
        } else if (skill == ACTION_6) {
            damage = 500 * (magic[columnIndex] + magicBonus[columnIndex] + magicBuff) / enemyResistance(enemy);
        }
        if (damage < 0) {
            damage = 0;
        }
        return damage;
    }

    // 技能消耗
    public final int skillCost(int actor, short skill) {
        // ACTION_7 and ACTION_8 cost 5, ACTION_11 to ACTION_14 cost 30, and any skill not listed
        // costs 0.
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
        int enemyLevel = itemCodes[enemy] % 100;
        // A quarter of the target's total defense is subtracted. The set bonus lowers damage
        // before the floor, so the hit still does at least 1.
        int damage = enemyAttack(enemy) / 2 - (defense[actor] + defenseBuff + defenseBonus[actor]) / 4;
        if (equipment[actor][0] == 16 && equipment[actor][1] == 19 && equipment[actor][2] == 22) {
            damage -= 50;
        }
        if (damage < 0) {
            damage = 0;
        }
        damage++;
        // Type 2 enemies use a magic formula: the actor's power times resistance, divided by the
        // actor's total magic.
        if (itemCodes[enemy] / 100 == 2) {
            int power = attack[actor] + attackBonus[actor] + attackBuff;
            if (equipment[actor][0] == 17 && equipment[actor][1] == 20 && equipment[actor][2] == 23) {
                power += 50;
            }
            if (equipment[actor][0] == 18 && equipment[actor][1] == 21 && equipment[actor][2] == 24) {
                magic[actor] += 100;
            }
            damage = power * enemyResistance(enemy) / (magic[actor] + magicBonus[actor] + magicBuff);
        }
        if (damage < 0) {
            damage = 0;
        }
        return damage;
    }

    // 打倒敌人获得的经验
    public final int enemyExperience(short enemy) {
        int enemyLevel = itemCodes[enemy] % 100;
        // For example, a level 15 enemy gives 75+5+2 = 82 experience.
        return enemyLevel * enemyLevel / 3 + enemyLevel / 3 + 2;
    }

    // 按新等级设置角色属性
    public final void applyLevelStats(int newLevel, int actor) {
        // gameFlags[0] == 1 selects a second set of growth rates for both characters.
        if (gameFlags[0] == 1) {
            // Each gain is the per-level rate times the levels gained. For example, flag 1 with
            // character 0 going from 2 to 3 adds 8 max hp. Attack, defense, speed and magic are
            // recomputed from the level alone.
            int hpGain = (8 + 4 * actor) * newLevel - (8 + 4 * actor) * level[actor];
            int mpGain = (6 + 2 * actor) * newLevel - (6 + 2 * actor) * level[actor];
            maxHp[actor] += hpGain;
            maxMp[actor] += mpGain;
            attack[actor] = (5 + 3 * actor) * newLevel + 2 * actor + 5;
            defense[actor] = 5 * newLevel + 5 * actor;
            speed[actor] = (5 + actor) * newLevel + 4 * actor;
            magic[actor] = (5 + 5 * actor) * newLevel;
        } else {
            int hpGain = (8 - 2 * actor) * newLevel - (8 - 2 * actor) * level[actor];
            int mpGain = (6 - 2 * actor) * newLevel - (6 - 2 * actor) * level[actor];
            maxHp[actor] += hpGain;
            maxMp[actor] += mpGain;
            attack[actor] = (5 - actor) * newLevel + actor + 5;
            defense[actor] = (5 - 3 * actor) * newLevel + 2 * actor;
            speed[actor] = (5 - 2 * actor) * newLevel + 3 * actor;
            magic[actor] = (5 - 2 * actor) * newLevel + 3 * actor;
        }
        // Every stat is capped at 999.
        if (maxHp[actor] >= 999) {
            maxHp[actor] = 999;
        }
        if (maxMp[actor] >= 999) {
            maxMp[actor] = 999;
        }
        if (attack[actor] >= 999) {
            attack[actor] = 999;
        }
        if (defense[actor] >= 999) {
            defense[actor] = 999;
        }
        if (speed[actor] >= 999) {
            speed[actor] = 999;
        }
        if (magic[actor] >= 999) {
            magic[actor] = 999;
        }
    }

    // 增加经验值，返回提示文字(含升级和学会的技能)
    public final String gainExperience(int amount, int actor) {
        totalExperience[actor] += amount;
        experience[actor] += amount;
        String message = new StringBuffer().append(characterNames[actor]).append("\u83b7\u5f97").append(amount).append("\u70b9\u7ecf\u9a8c")
                .toString();
        levelUp = false;
        int currentLevel = level[actor];
        if (currentLevel == 1) {
            nextLevelExp = 6;
        }
        if (currentLevel >= 2) {
            // For example, level 2 needs 6*4+30-18 = 36 experience and level 3 needs 54+30-12 =
            // 72.
            nextLevelExp = 6 * currentLevel * currentLevel + 30 - 36 / currentLevel;
        }
        int newLevel = level[actor] + 1;
        if (level[actor] >= 99) {
            level[actor] = 99;
        }
        if (experience[actor] >= nextLevelExp) {
            experience[actor] -= nextLevelExp;
            // Only one level is gained per call. Leftover experience that would cover the next
            // level too is reset to 1.
            if (experience[actor] >= nextLevelExp) {
                experience[actor] = 1;
            }
            // This must run before level[actor] is updated, because the hp and mp gains are
            // measured from the old level.
            applyLevelStats(newLevel, actor);
            hp[actor] = maxHp[actor];
            mp[actor] = maxMp[actor];
            message = new StringBuffer().append(message).append("\u3002").append(characterNames[actor]).append("\u5347\u4e3a").append(newLevel)
                    .append("\u7ea7").toString();
            levelUp = true;
            for (int skill = 0; skill < deltaTable.length; skill++) {
                int learnLevel = deltaTable[skill];
                if (actor == 1) {
                    learnLevel = -learnLevel;
                }
                // A skill is learned when its level falls in (old level, new level]. Entries of 0
                // never qualify because level is at least 1. For example, entry 7 gives character
                // 0 skill 7 on reaching level 7, and entry -4 gives character 1 skill 8 at level
                // 4.
                if (learnLevel > level[actor] && learnLevel <= newLevel) {
                    int known;
                    // This scans the learned list so a skill already known is not added twice.
                    for (known = 0; known < learnedCount[actor] && learnedSkills[actor][known] != skill; known++) {}
                    if (known == learnedCount[actor]) {
                        learnedSkills[actor][learnedCount[actor]] = (short) skill;
                        learnedCount[actor]++;
                        message = new StringBuffer().append(message).append("\uff0c\u5b66\u4f1a").append(getTextPart(itemNames2[nameIndexes[skill]], 1))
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
        if (item_count[item] <= 0) {
            return -1;
        }
        // itemTypes holds two bytes per item, a flag byte and an amount byte, so item n reads from
        // indexes 2n and 2n+1. Bits 0x60 of the flag byte pick the stat, giving 0 to 3.
        int flags = itemTypes[item * 2] & 0xff;
        int amount = itemTypes[item * 2 + 1] & 0xff;
        int[][] stats = {hp, mp, maxHp, maxMp, attackBonus, defenseBonus, magicBonus};
        int statIndex = (flags & 0x60) >> 5;
        if ((item == 5 || item == 6 || item == 7) && actor == 1) {
            int value = 0;
        }
        // Items 5, 6 and 7 can be used only by character 0. Character 1 gets -2.
        if (item != 5 && item != 6 && item != 7 || actor != 0) {
            int value;
            if ((flags & 0x80) != 0) {
                // A permanent raise uses the low five flag bits as the high byte, so the value can
                // reach 31*256+255 = 8191.
                value = (flags & 0x1f) * 256 + amount;
                stats[statIndex][actor] += value;
            } else {
                // Bits 0x0c name who may use the item: 3 means either character, otherwise only
                // the character with that index.
                int owner = (flags & 0xc) >> 2;
                if (owner != 3 && owner != actor) {
                    return -2;
                }
                if ((flags & 0x10) != 0) {
                    // 按上限的百分比回复
                    value = stats[statIndex % 2 + 2][actor] * amount / 100;
                    stats[statIndex][actor] += value;
                } else {
                    // 装备，替换下来的装备放回背包
                    if (equipment[actor][statIndex] >= 0) {
                        item_count[equipment[actor][statIndex]]++;
                    }
                    equipment[actor][statIndex] = item;
                    // The slot's bonus lives four rows further on in stats, so slot 0 sets
                    // attackBonus, slot 1 defenseBonus and slot 2 magicBonus.
                    statIndex += 4;
                    value = amount;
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
            item_count[item]--;
            // hp and mp are clamped to their caps after every use, including a permanent cap
            // raise.
            if (stats[0][actor] > stats[2][actor]) {
                stats[0][actor] = stats[2][actor];
            }
            if (stats[1][actor] > stats[3][actor]) {
                stats[1][actor] = stats[3][actor];
            }
            if (statIndex == 0) {
                // Bit 0x8000 tells an hp change apart from an mp change in the result. For
                // example, healing 30 hp returns (short)0x801E, a negative value.
                value |= 0x8000;
            }
            // Only hp and mp changes return their amount. Every other stat returns -1.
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
            // Fields are written in a fixed order that loadGame reads back in the same order.
            // Adding or moving a field means changing both.
            RecordStore store = RecordStore.openRecordStore("oj", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeShort(playerLevel);
            out.writeShort(chapter);
            out.writeShort(scrollX);
            out.writeShort(scrollY);
            out.writeLong(playTimeMs);
            out.writeInt(bonusA);
            out.writeInt(bonusB);
            out.writeByte(GameData.savedState);
            // settingValue is stored as one byte, so only -128..127 round-trips.
            out.writeByte(settingValue);
            // writeShort keeps only the low 16 bits of these ints. On load they come back
            // sign-extended.
            out.writeShort(counterA);
            out.writeShort(bonusC);
            out.writeShort(partySize2);
            out.writeInt(gold);
            out.writeInt(bonusD);
            for (int i = 0; i < gameFlags.length; i++) {
                out.writeByte(gameFlags[i]);
            }
            for (int actor = 0; actor < 2; actor++) {
                out.writeInt(maxHp[actor]);
                out.writeInt(hp[actor]);
                out.writeInt(maxMp[actor]);
                out.writeInt(mp[actor]);
                out.writeInt(level[actor]);
                out.writeInt(totalExperience[actor]);
                out.writeInt(experience[actor]);
                out.writeInt(attack[actor]);
                out.writeInt(defense[actor]);
                out.writeInt(speed[actor]);
                out.writeInt(magic[actor]);
                for (int slot = 0; slot < 4; slot++) {
                    out.writeShort(equipment[actor][slot]);
                }
                out.writeShort(attackBonus[actor]);
                out.writeShort(defenseBonus[actor]);
                out.writeShort(magicBonus[actor]);
                // The shared buffs are written once per character. Loading reads them twice and
                // keeps the last copy.
                out.writeShort(attackBuff);
                out.writeShort(defenseBuff);
                out.writeShort(magicBuff);
                // The skill list is stored with its count first, so its length varies.
                out.writeShort(learnedCount[actor]);
                for (short skill = 0; skill < learnedCount[actor]; skill++) {
                    out.writeShort(learnedSkills[actor][skill]);
                }
            }
            for (int i = 0; i < item_count.length; i++) {
                out.writeShort(item_count[i]);
            }
            out.writeShort(entryCount3);
            for (short i = 0; i < entryCount3; i++) {
                out.writeShort(entryIds[i]);
            }
            byteStream.flush();
            byte[] bytes = byteStream.toByteArray();
            // The save lives in a single record. The first save creates it as record 1, and later
            // saves overwrite it.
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
        try {
            RecordStore store = RecordStore.openRecordStore("oj", true);
            // With no save yet, getRecord throws and loadGame returns false.
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            playerLevel = in.readShort();
            chapter = in.readShort();
            scrollX = in.readShort();
            scrollY = in.readShort();
            playTimeMs = in.readLong();
            bonusA = in.readInt();
            bonusB = in.readInt();
            GameData.savedState = in.readByte();
            settingValue = (short) in.readByte();
            counterA = in.readShort();
            bonusC = in.readShort();
            partySize2 = in.readShort();
            gold = in.readInt();
            bonusD = in.readInt();
            for (int i = 0; i < gameFlags.length; i++) {
                gameFlags[i] = in.readByte();
            }
            for (int actor = 0; actor < 2; actor++) {
                maxHp[actor] = in.readInt();
                hp[actor] = in.readInt();
                maxMp[actor] = in.readInt();
                mp[actor] = in.readInt();
                level[actor] = in.readInt();
                totalExperience[actor] = in.readInt();
                experience[actor] = in.readInt();
                attack[actor] = in.readInt();
                defense[actor] = in.readInt();
                speed[actor] = in.readInt();
                magic[actor] = in.readInt();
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
            for (int i = 0; i < item_count.length; i++) {
                item_count[i] = in.readShort();
            }
            // entryIds is read up to the stored count. entryIds holds 540 entries, so the count
            // must not exceed that.
            entryCount3 = in.readShort();
            for (int i = 0; i < entryCount3; i++) {
                entryIds[i] = in.readShort();
            }
            byteStream.close();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
