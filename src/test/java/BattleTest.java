/*
 * Drives a new game on map 0 into battles by walking, then checks the battle record's bytes and
 * the party's and enemies' arrays after each key. The tests run in name order and share one game,
 * so each starts where the previous one left the player: a_ escapes a battle, b_ re-enters the
 * same zone and wins, and c_ walks to the other zone and loses. inBattle and settle read the
 * topmost record from Phone.top(): byte 4 of 3 marks a battle, and byte 7 of 1 or 3 marks the
 * battle waiting on the player.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles in the two encounter zones of map 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
    /**
     * Set once in start and never replaced, so position, items and figures carry over from one
     * test to the next.
     */
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Phone.newGame();
    }

    static boolean inBattle()
    {
        return Phone.top() != null && Phone.top()[4] == 3;
    }

    /** Frames until the battle waits for the player again, or has ended. */
    static void settle()
    {
        // Capped at 20 frames so that a battle whose byte 7 never returns to 1 or 3 cannot hang
        // the test; the loop also stops once the battle record leaves the top.
        for (int i = 0; i < 20 && inBattle() && Phone.top()[7] != 1 && Phone.top()[7] != 3; i++)
            Phone.frame();
    }

    @Test
    public void a_theWeakZoneStartsABattleThatCanBeEscaped()
    {
        // Two steps right, one down and three right lead into the zone; the last step starts a
        // battle with two enemies of 10 health and an empty third slot.
        Phone.walk(Phone.RIGHT, 2);
        Phone.press(Phone.DOWN);
        Phone.walk(Phone.RIGHT, 3);
        assertTrue(inBattle());
        assertEquals(1, Phone.top()[7]);
        assertEquals(10, game.enemyHealth[0]);
        assertEquals(10, game.enemyHealth[1]);
        assertEquals(0, game.enemyHealth[2]);
        // UP from the first action wraps to action 3, which SELECT takes as the escape.
        Phone.press(Phone.UP);
        assertEquals(3, game.actionIndex[0]);
        Phone.press(Phone.SELECT);
        assertFalse(inBattle());
        assertEquals("我先逃啦，黑曜你断后！", GameCanvas.stringTable[7]);
        // The escape leaves a message on top, and one SELECT closes it, leaving no record.
        Phone.press(Phone.SELECT);
        assertNull(Phone.top());
    }

    @Test
    public void b_attacksSkillsAndItemsWinTheBattle()
    {
        // Gives member 0 one learned skill and one item 0, so the skill list and the quick key
        // below have something to use.
        game.learnedSkills[0][0] = 9;
        game.learnedCount[0] = 1;
        game.itemCounts[0] = 1;
        // One step right from where the escape left the player starts the next battle.
        Phone.press(Phone.RIGHT);
        assertTrue(inBattle());
        Phone.press(Phone.DOWN);
        assertEquals(0, game.actionIndex[0]);
        // attack: two enemies, so the target is chosen
        Phone.press(Phone.SELECT);
        // Byte 7 at 3 is the target choice, and the cursor starts on enemy 1.
        assertEquals(3, Phone.top()[7]);
        assertEquals(1, GameCanvas.targetEnemy);
        Phone.press(Phone.SELECT);
        settle();
        // The attack takes enemy 0 from 10 to 4, and the enemies' turn leaves member 0 at 16 HP.
        assertEquals(4, game.enemyHealth[0]);
        assertEquals(16, game.currentHp[0]);
        // the skill from its list, paid with MP
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(8, Phone.top()[4]);
        Phone.press(Phone.SELECT);
        // The skill spends MP, leaving 5, and then asks for a target as the attack did.
        assertEquals(5, game.currentMp[0]);
        assertEquals(3, Phone.top()[7]);
        Phone.press(Phone.SELECT);
        settle();
        assertEquals(0, game.enemyHealth[0]);
        assertEquals(14, game.currentHp[0]);
        // the quick key 1 drinks the potion of slot 0
        Phone.press('1');
        assertEquals(6 | 0x8000, GameCanvas.amount & 0xFFFF);
        assertEquals(0, game.itemCounts[0]);
        settle();
        assertEquals(18, game.currentHp[0]);
        Phone.press(Phone.UP);
        // UP brings the cursor back to the attack; SELECT and settle then repeat it until the
        // battle record leaves the top.
        while (inBattle())
        {
            Phone.press(Phone.SELECT);
            settle();
        }
        assertTrue(GameCanvas.stringTable[7].startsWith("战斗胜利。"));
        // The win gives 4 experience, which is not enough to leave level 1.
        assertEquals(4, game.experience[0]);
        assertEquals(1, game.level[0]);
        Phone.closeDialogs();
        // the zone rests after a win
        Phone.press(Phone.RIGHT);
        assertFalse(inBattle());
    }

    @Test
    public void c_theStrongZoneSendsThePartyHome()
    {
        // An odd sum of gold, so the 150 expected after the loss is a visible change.
        GameCanvas.gold = 301;
        game.currentHp[0] = 5;
        Phone.press(Phone.UP);
        // Steps of 12 pixels bring the player back to x 120, on the strong zone's path, before
        // eleven steps down.
        Phone.walk(Phone.LEFT, (GameCanvas.playerX - 120) / 12);
        Phone.walk(Phone.DOWN, 11);
        assertTrue(inBattle());
        assertEquals(60, game.enemyHealth[2]);
        // With only 5 HP, the party has lost by the time settle returns.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        settle();
        assertFalse(inBattle());
        // The loss moves the party to map 2 at (96, 120), the spawn that ResourcesTest reads for
        // map 2, and restores HP and MP in full.
        assertEquals(2, game.currentMap);
        assertEquals(96, GameCanvas.playerX);
        assertEquals(120, GameCanvas.playerY);
        assertEquals(150, GameCanvas.gold);
        assertEquals(game.maxHp[0], game.currentHp[0]);
        assertEquals(game.maxMp[0], game.currentMp[0]);
        assertEquals("要小心！再去修炼吧！", GameCanvas.stringTable[7]);
    }
}
