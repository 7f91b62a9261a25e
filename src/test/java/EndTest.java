/*
 * Walks a game to the ending in map 0's far corner, then starts a new game and checks combining at
 * home on map 2. Both tests share one GameCanvas and run in name order: b_ begins from the menu
 * that a_ returns to and re-enters the game through Phone.enterGame.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ending in the far corner of map 0, and combining at home on map 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest
{
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Phone.newGame();
    }

    @Test
    public void a_theEndingReturnsToTheMenuWithItsTextAndResetsTheGame() throws Exception
    {
        // Gold is set so that its reset to 0 at the ending shows.
        GameCanvas.gold = 500;
        // Fourteen steps each way from the spawn at (168, 144) reach (336, 312), 14 × 12 = 168
        // pixels on each axis.
        Phone.walk(Phone.RIGHT, 14);
        Phone.walk(Phone.DOWN, 14);
        assertEquals(336, GameCanvas.playerX);
        assertEquals(312, GameCanvas.playerY);
        Phone.press(Phone.SELECT);
        GameMenu menu = (GameMenu) Phone.await(GameMenu.class);
        // The menu shows string 44 with a line break appended and has no screen to resume.
        assertEquals(GameCanvas.stringTable[44] + "\r\n", menu.textContent);
        assertNull(menu.resumeScreen);
        assertEquals(0, GameCanvas.gold);
        assertTrue(game.activeEntries.isEmpty());
        // RIGHT_SOFT closes the ending text back to the menu list.
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(menu.textContent);
        assertEquals("开始游戏", menu.menuItems[0]);
    }

    @Test
    public void b_combiningAtHomeRaisesTheSecondMembersGrowth() throws Exception
    {
        // SELECT on the menu's first item opens the title text that enterGame closes.
        Phone.press(Phone.SELECT);
        Phone.enterGame();
        Phone.loseInTheStrongZone();
        assertEquals(2, game.currentMap);
        // Stocks the materials that combining uses; the last assert expects items 1, 2, 12 and 17
        // all to be spent.
        game.itemCounts[1] = 3;
        game.itemCounts[2] = 3;
        for (int i = 10; i <= 14; i++)
            game.itemCounts[i] = 1;
        game.itemCounts[17] = 1;
        Phone.walk(Phone.DOWN, 27);
        assertEquals(96, GameCanvas.playerX);
        assertEquals(432, GameCanvas.playerY);
        Phone.press(Phone.SELECT);
        // Combining answers with a message record, which is closed before the level, flag and
        // maximum HP are checked.
        assertEquals(2, Phone.top()[4]);
        Phone.closeDialogs();
        assertEquals(2, game.level[1]);
        assertEquals(1, game.storyFlags[0]);
        assertEquals(62, game.maxHp[1]);
        assertEquals(0, game.itemCounts[1] + game.itemCounts[2] + game.itemCounts[12] + game.itemCounts[17]);
    }
}
