/*
 * Starts the phone without a game, then drives a new game on map 0 step by step: the title text,
 * walking and scrolling, the chest, the village head, the sign, recovery while walking, and a tall
 * sprite's drawing. The tests run in name order on one GameCanvas, and each depends on where the
 * previous one left the player, so reordering or dropping one shifts every later position.
 * Phone.top() is the last record in activeEntries; byte 4 holds its kind, and byte 16 holds the
 * string id shown.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, walking, the map's events, dialogs and gains. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest
{
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        game = Phone.game();
    }

    @Test
    public void a_newGameShowsTheTitleThenMapZeroWithItsOpeningDialog() throws Exception
    {
        // One frame paints the menu before SELECT opens the title text.
        Phone.frame();
        Phone.press(Phone.SELECT);
        GameMenu menu = (GameMenu) Phone.current();
        assertEquals(GameMidlet.appTitle + "\r\n", menu.textContent);
        Phone.press(Phone.RIGHT_SOFT);
        // The switch to the canvas can come late, so await waits for it before painting.
        Phone.await(GameCanvas.class);
        Phone.frame();
        assertEquals(0, game.currentMap);
        assertEquals(168, GameCanvas.playerX);
        assertEquals(144, GameCanvas.playerY);
        // A new game starts with one item 15 in the bag.
        assertEquals(1, game.itemCounts[15]);
        byte[] dialog = Phone.top();
        assertEquals(2, dialog[4]);
        assertEquals(1, dialog[12]);
        // five lines, a page and a half under any font
        GameCanvas.stringTable[dialog[16] & 0xff] = "一\n二\n三\n四\n五";
        // The repaint pages the replaced text; SELECT then moves byte 12 from page 1 to page 2,
        // and the next SELECT closes the dialog.
        Phone.frame();
        Phone.press(Phone.SELECT);
        assertEquals(2, dialog[12]);
        Phone.press(Phone.SELECT);
        assertNull(Phone.top());
    }

    @Test
    public void b_walkingStepsTwelvePixelsScrollsAndIsStoppedByWalls()
    {
        // Three 12-pixel steps up from y 144 reach 108, and the view scrolls to 48.
        Phone.walk(Phone.UP, 3);
        assertEquals(108, GameCanvas.playerY);
        assertEquals(3, GameCanvas.playerDir);
        assertEquals(48, GameCanvas.scrollY);
        // Nine more steps reach y 0 (108 − 9 × 12), and scrollY is 0 there.
        Phone.walk(Phone.UP, 9);
        assertEquals(0, GameCanvas.playerY);
        assertEquals(0, GameCanvas.scrollY);
        // Blocked by the wall, the player slides along it.
        Phone.press(Phone.UP);
        assertEquals(0, GameCanvas.playerY);
        // The slide is one 12-pixel step, from x 168 to 156, with playerDir 1.
        assertEquals(156, GameCanvas.playerX);
        assertEquals(1, GameCanvas.playerDir);
        // Seven steps right from 156 reach 240 (156 + 7 × 12), and the view has scrolled past 88.
        Phone.walk(Phone.RIGHT, 7);
        assertEquals(240, GameCanvas.playerX);
        assertEquals(2, GameCanvas.playerDir);
        assertTrue(GameCanvas.scrollX > 88);
    }

    @Test
    public void c_theChestGivesGoldAndItemsOnce()
    {
        // Stepping down from (240, 0) meets the chest: the player stays at y 0 and gains 300 gold,
        // item 7 and a second item 0, all listed in string 8.
        Phone.press(Phone.DOWN);
        byte[] message = Phone.top();
        assertEquals(2, message[4]);
        assertEquals(0, GameCanvas.playerY);
        assertEquals(300, GameCanvas.gold);
        assertEquals(1, game.itemCounts[7]);
        assertEquals(2, game.itemCounts[0]);
        assertTrue(GameCanvas.stringTable[8].indexOf("300 G") > 0);
        Phone.closeDialogs();
        assertNull(Phone.top());
        // The opened chest no longer stops the player, so the same step moves down to y 12 with no
        // message.
        Phone.press(Phone.DOWN);
        assertNull(Phone.top());
        assertEquals(300, GameCanvas.gold);
        assertEquals(12, GameCanvas.playerY);
    }

    @Test
    public void d_theVillageHeadTalksWhenWalkedInto()
    {
        // Walking down and then left runs into the village head, which stops the player at (144,
        // 108) and opens dialog 41.
        Phone.walk(Phone.DOWN, 8);
        Phone.walk(Phone.LEFT, 9);
        assertEquals(144, GameCanvas.playerX);
        assertEquals(108, GameCanvas.playerY);
        byte[] dialog = Phone.top();
        assertEquals(2, dialog[4]);
        assertEquals(41, dialog[16]);
        Phone.closeDialogs();
        assertNull(Phone.top());
    }

    @Test
    public void e_theSignSpeaksOnlyWhileItsItemIsInTheBag()
    {
        // The screen position, after scrolling, of map point (120, 120) plus 12 pixels; its colour
        // shows that the village head's sprite is drawn there.
        int sx = 120 - GameCanvas.scrollX + 12, sy = 120 - GameCanvas.scrollY + 12;
        assertEquals("the village head's tile sprite", 0xDC783C, Phone.pixel(sx, sy));
        Phone.walk(Phone.DOWN, 2);
        Phone.walk(Phone.LEFT, 8);
        Phone.walk(Phone.DOWN, 7);
        assertEquals(48, GameCanvas.playerX);
        assertEquals(216, GameCanvas.playerY);
        // Without item 7, walking left into the sign gives no dialog; with the item back, the same
        // approach opens dialog 42.
        game.itemCounts[7] = 0;
        Phone.press(Phone.LEFT);
        assertNull(Phone.top());
        Phone.press(Phone.DOWN);
        game.itemCounts[7] = 1;
        Phone.press(Phone.LEFT);
        assertEquals(42, Phone.top()[16]);
        Phone.closeDialogs();
    }

    @Test
    public void f_hpAndMpCreepBackEveryTenSteps()
    {
        // Maximums well above the current values leave room for each gain to show.
        game.maxHp[0] = 200;
        game.currentHp[0] = 100;
        game.maxMp[0] = 400;
        game.currentMp[0] = 100;
        GameCanvas.walkSteps = 0;
        // walkSteps starts at 0, so nine steps leave HP unchanged and the tenth adds 2 to both HP
        // and MP.
        Phone.walk(Phone.RIGHT, 5);
        Phone.walk(Phone.LEFT, 4);
        assertEquals(100, game.currentHp[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(102, game.currentHp[0]);
        assertEquals(102, game.currentMp[0]);
    }

    @Test
    public void g_aTallSpritePastId31DrawsItsFrame()
    {
        // a tall sprite (bits 6-7 of byte 6 are 01) with id 33, frame 1, on column 1, standing on
        // row 6, beside the player
        byte[] record = new byte[27];
        record[5] = 2;
        record[6] = 64 | 33;
        record[9] = 6;
        record[10] = 1;
        // The same record is passed with false after the pixel check, so it does not stay for
        // later tests.
        game.updateEntry(record, true);
        game.fullRedraw = true;
        Phone.frame();
        int[] frame = new int[1];
        // Compares backImage at (13, 79) with the screen pixel 13 across and 26 down from map
        // point (24, 120), shifted by the scroll; 24 is column 1 on the 24-pixel grid.
        GameCanvas.backImage.getRGB(frame, 0, 1, 13, 53 + 26, 1, 1);
        assertEquals(frame[0] & 0xFFFFFF, Phone.pixel(24 + 13 - GameCanvas.scrollX, 120 + 26 - GameCanvas.scrollY));
        game.updateEntry(record, false);
    }
}
