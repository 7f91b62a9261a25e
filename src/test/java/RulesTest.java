/*
 * Calls GameCanvas's rules directly on a started game, mostly with hand-built records and fields
 * set by hand: text paging, list cursors, refining recipes, damage, items, selections, levelling
 * and turn order. The tests share one game and have no fixed order, so most set the statics they
 * rely on, such as cursorIndex, scrollOffset or partySize, right before the call.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, called as the game calls them. */
public class RulesTest
{
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Phone.newGame();
    }

    @Test
    public void nextLinePagesByWidthAndNewline()
    {
        GameCanvas.stringTable[7] = "一二三四五六\nab";
        // textOffset 0 starts paging at the head of string 7.
        GameCanvas.textOffset = 0;
        int w = GameMenu.menuFont.charWidth('一');
        // A width of four and a half characters holds four of the six, so the first call returns
        // four characters and the next returns the two before the newline.
        assertEquals("一二三四", GameCanvas.nextLine(7, 4 * w + w / 2));
        assertEquals("五六", GameCanvas.nextLine(7, 4 * w + w / 2));
        // isLineEnd stays false while text remains and turns true after "ab", after which nextLine
        // returns null.
        assertFalse(GameCanvas.isLineEnd(7));
        assertEquals("ab", GameCanvas.nextLine(7, 4 * w));
        assertTrue(GameCanvas.isLineEnd(7));
        assertNull(GameCanvas.nextLine(7, 4 * w));
    }

    @Test
    public void listCursorWrapsAndScrolls()
    {
        // A list record (byte 4 of 8) with 8 entries in byte 11 and 5 visible rows.
        byte[] list = new byte[40];
        list[4] = 8;
        list[11] = 8;
        GameCanvas.visibleRows = 5;
        GameCanvas.cursorIndex = 0;
        GameCanvas.scrollOffset = 0;
        // UP from 0 wraps to the last entry, 7, and scrolls so that it is the bottom row: 7 − 5 +
        // 1 = 3.
        game.handleInput(list, Phone.UP);
        assertEquals(7, GameCanvas.cursorIndex);
        assertEquals(3, GameCanvas.scrollOffset);
        // DOWN from 7 wraps to 0 and scrolls back to the top; five DOWNs then reach 5, one past
        // the visible rows, so the offset becomes 5 − 5 + 1 = 1.
        game.handleInput(list, Phone.DOWN);
        assertEquals(0, GameCanvas.cursorIndex);
        assertEquals(0, GameCanvas.scrollOffset);
        for (int i = 0; i < 5; i++)
            game.handleInput(list, Phone.DOWN);
        assertEquals(5, GameCanvas.cursorIndex);
        assertEquals(1, GameCanvas.scrollOffset);
    }

    @Test
    public void recipesTurnThreeMaterialsInAnyOrderIntoTheirItem()
    {
        // A refining record (byte 4 of 24), on which RIGHT_SOFT refines the three ingredients.
        byte[] refining = new byte[27];
        refining[4] = 24;
        // Items 11, 4 and 6 give item 16 just as 4, 6 and 11 do in EventsTest, and success empties
        // the ingredient slots.
        game.ingredients[0] = 11;
        game.ingredients[1] = 4;
        game.ingredients[2] = 6;
        int had = game.itemCounts[16];
        game.handleInput(refining, Phone.RIGHT_SOFT);
        assertEquals(had + 1, game.itemCounts[16]);
        assertTrue(GameCanvas.stringTable[7].startsWith("炼化成功"));
        assertEquals(0, game.ingredients[0] + game.ingredients[1] + game.ingredients[2]);
        // 4, 6 and 12 match no recipe, so refining fails and the count of item 16 is unchanged.
        game.ingredients[0] = 4;
        game.ingredients[1] = 6;
        game.ingredients[2] = 12;
        game.handleInput(refining, Phone.RIGHT_SOFT);
        assertEquals("炼化失败", GameCanvas.stringTable[7]);
        assertEquals(had + 1, game.itemCounts[16]);
        // Empties activeEntries so the records left by the two refinings do not stay on top.
        game.activeEntries.removeAllElements();
    }

    @Test
    public void damageFollowsAttackDefenseAndTheEquipmentSets()
    {
        // enemy kind 0: type 0, level 0, defense -3
        GameCanvas.actingMember = 0;
        // With no equipment the hit is attack / 2 + 1, and items 17, 20 and 23 in the three slots
        // add 50.
        assertEquals(game.attack[0] / 2 + 1, game.calcPlayerDamage((short) 0, (short) 99));
        game.equipment[0][0] = 17;
        game.equipment[0][1] = 20;
        game.equipment[0][2] = 23;
        assertEquals(game.attack[0] / 2 + 51, game.calcPlayerDamage((short) 0, (short) 99));
        // enemy kind 1: type 1, level 5, attack 68
        assertEquals(34 - game.baseDefense[0] / 4 + 1, game.calcEnemyDamage((short) 1, (short) 0, 0));
        game.equipment[0][0] = 16;
        game.equipment[0][1] = 19;
        game.equipment[0][2] = 22;
        assertEquals(1, game.calcEnemyDamage((short) 1, (short) 0, 0));
        // The third set lends 100 magic to the figure, never to the member.
        int magic = game.baseIntellect[0];
        game.equipment[0][0] = 18;
        game.equipment[0][1] = 21;
        game.equipment[0][2] = 24;
        // Computed twice to show that the 100 does not build up between calls; the expected spell
        // is 10 × (magic + bonus + buff + 100) / resistance, while baseIntellect stays unchanged.
        int spell = game.calcPlayerDamage((short) 0, GameCanvas.ACTION_0);
        assertEquals(spell, game.calcPlayerDamage((short) 0, GameCanvas.ACTION_0));
        assertEquals(10 * (magic + game.magicBonus[0] + game.magicBuff + 100) / game.getResistance((short) 0), spell);
        short kind = GameCanvas.enemyCodes[0];
        // A temporary code for kind 0, restored right after, gives the enemy hit that is compared
        // twice.
        GameCanvas.enemyCodes[0] = 205;
        int magicHit = game.calcEnemyDamage((short) 0, (short) 0, 0);
        assertEquals(magicHit, game.calcEnemyDamage((short) 0, (short) 0, 0));
        GameCanvas.enemyCodes[0] = kind;
        assertEquals(magic, game.baseIntellect[0]);
        // Slots at −1 are empty again, and kind 0 gives 2 experience.
        game.equipment[0][0] = game.equipment[0][1] = game.equipment[0][2] = -1;
        assertEquals(2, game.enemyExperience((short) 0));
    }

    @Test
    public void itemsFiveToSevenServeOnlyTheFirstMember()
    {
        // With two of item 5, member 0 uses one and attackBuff rises by 1; member 1 is refused
        // with −2, and the count stays at 1.
        game.itemCounts[5] = 2;
        int buff = game.attackBuff;
        assertTrue(game.useItem((short) 5, 0) != -2);
        assertEquals(buff + 1, game.attackBuff);
        game.attackBuff = buff;
        assertEquals(-2, game.useItem((short) 5, 1));
        assertEquals(1, game.itemCounts[5]);
    }

    @Test
    public void aSelectionWhoseRecordIsGoneCountsAsHandled()
    {
        // A list record whose byte 1 names record 99, with the cursor at 255; processPacket still
        // returns true and sets byte 1 to −1.
        byte[] selection = new byte[40];
        selection[4] = 8;
        selection[5] = 1;
        selection[1] = 99;
        GameCanvas.cursorIndex = 255;
        assertTrue(game.processPacket(selection));
        assertEquals(-1, selection[1]);
    }

    @Test
    public void aLevelUpRaisesTheFiguresAndTeachesThatLevelsSkills()
    {
        // At level 3 with 0 experience, 71 points fall one short of the next level, so the 72nd
        // raises it to 4, lifts max HP from 36 to 44, refills HP and teaches skill 7; the returned
        // text contains string 343 as split with 1.
        game.level[0] = 3;
        game.experience[0] = 0;
        game.maxHp[0] = 36;
        game.learnedCount[0] = 0;
        game.gainExperience(71, 0);
        assertEquals(3, game.level[0]);
        String said = game.gainExperience(1, 0);
        assertEquals(4, game.level[0]);
        assertEquals(44, game.maxHp[0]);
        assertEquals(44, game.currentHp[0]);
        assertEquals(1, game.learnedCount[0]);
        assertEquals(7, game.learnedSkills[0][0]);
        assertTrue(said.indexOf(GameCanvas.splitText(GameCanvas.stringTable[343], 1)) > 0);
    }

    @Test
    public void eachLivingMemberActsOnceBeforeTheEnemies()
    {
        // Two members, where slotFlags 1 marks a member who has acted. With member 0 done and
        // member 1 not, nextTurn picks member 1 and sets byte 7 to 1; with both done, byte 7
        // becomes 2; and with member 1 at alive −1 and member 0 not done, the turn goes back to
        // member 0.
        byte[] battle = new byte[27];
        GameCanvas.partySize = 2;
        game.alive[0] = 0;
        game.alive[1] = 1;
        game.slotFlags[0] = 1;
        game.slotFlags[1] = 0;
        GameCanvas.actingMember = 0;
        game.nextTurn(battle);
        assertEquals(1, battle[7]);
        assertEquals(1, GameCanvas.actingMember);
        game.slotFlags[1] = 1;
        game.nextTurn(battle);
        assertEquals(2, battle[7]);
        game.alive[1] = -1;
        game.slotFlags[0] = 0;
        game.nextTurn(battle);
        assertEquals(1, battle[7]);
        assertEquals(0, GameCanvas.actingMember);
        // Restores the one-member party for the other tests that share this game.
        GameCanvas.partySize = 1;
    }
}
