/*
 * Checks saving and loading through the game's menus, with each test relying on the state left by
 * the one before, so the tests run in name order. The first test expects a load to fail with no
 * save yet. The second plays onto map 2, sets gold, an item count, a story flag and a level, then
 * saves from the in-game menu. The last two tests each leave the game and load, once from a fresh
 * game and once with no map data. Both check through assertSaved that every saved value comes back
 * into the same shared GameCanvas.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu, saving and loading. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
    /**
     * Fetched once for all tests, and expected to be the very instance shown again after a load.
     */
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        game = Phone.game();
    }

    /**
     * Presses DOWN until selectedIndex equals index, so index must be reachable that way. Returns
     * the menu so callers can read its message fields after SELECT.
     */
    static GameMenu choose(int index)
    {
        GameMenu menu = (GameMenu) Phone.current();
        while (menu.selectedIndex != index)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        return menu;
    }

    @Test
    public void a_loadingWithoutASaveSaysSo()
    {
        Phone.frame();
        GameMenu menu = choose(1);
        assertTrue(menu.messageShown);
        assertEquals("无可用的记录！", menu.messageTitle);
        // A second SELECT closes the message box.
        Phone.press(Phone.SELECT);
        assertFalse(menu.messageShown);
    }

    @Test
    public void b_theInGameMenuContinuesAndSaves() throws Exception
    {
        choose(0);
        Phone.enterGame();
        Phone.loseInTheStrongZone();
        Phone.walk(Phone.DOWN, 3);
        Phone.press(Phone.LEFT);
        assertEquals(2, game.currentMap);
        // These values differ from a new game's, such as gold 0, so a load can be told apart from
        // a reset.
        GameCanvas.gold = 1234;
        game.itemCounts[9] = 3;
        game.storyFlags[3] = 5;
        game.level[0] = 7;
        Phone.press(Phone.LEFT_SOFT);
        GameMenu menu = (GameMenu) Phone.await(GameMenu.class);
        assertEquals("继续游戏", menu.menuItems[0]);
        Phone.press(Phone.SELECT);
        assertSame(game, Phone.await(GameCanvas.class));
        Phone.press(Phone.LEFT_SOFT);
        menu = (GameMenu) Phone.await(GameMenu.class);
        // Index 2 saves and shows a confirmation message.
        choose(2);
        assertEquals("保存成功！", menu.messageTitle);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(GameCanvas.class);
    }

    @Test
    public void c_loadingFromTheInGameMenuBringsTheGameBack() throws Exception
    {
        // a new game on map 0 in its place
        GameMidlet.instance.showStringById((byte) 44);
        Phone.await(GameMenu.class);
        Phone.press(Phone.RIGHT_SOFT);
        choose(0);
        Phone.enterGame();
        assertEquals(0, game.currentMap);
        assertEquals(0, GameCanvas.gold);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(GameMenu.class);
        choose(1);
        Phone.await(GameCanvas.class);
        assertSaved();
    }

    @Test
    public void d_loadingFromTheMenuAtTheStartBringsTheGameBack() throws Exception
    {
        GameMidlet.instance.showStringById((byte) 44);
        Phone.await(GameMenu.class);
        Phone.press(Phone.RIGHT_SOFT);
        // as at the start, no map is loaded yet
        game.mapData = null;
        choose(1);
        assertSame(game, Phone.await(GameCanvas.class));
        assertSaved();
    }

    static void assertSaved()
    {
        Phone.frame();
        assertEquals(2, game.currentMap);
        assertEquals(10, GameCanvas.colCount);
        assertEquals(21, GameCanvas.mapRows);
        assertEquals(84, GameCanvas.playerX);
        assertEquals(156, GameCanvas.playerY);
        assertEquals(1, GameCanvas.playerDir);
        assertEquals(1234, GameCanvas.gold);
        assertEquals(3, game.itemCounts[9]);
        assertEquals(5, game.storyFlags[3]);
        assertEquals(7, game.level[0]);
        assertEquals(1, GameCanvas.partySize);
        // the walk goes on from there
        Phone.press(Phone.DOWN);
        // One DOWN step moves playerY from 156 to 168, a step of 12.
        assertEquals(168, GameCanvas.playerY);
    }
}
