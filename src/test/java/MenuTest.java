/*
 * Starts the phone to its menu and drives the menu with keys: selection wrapping, the help and
 * company texts, and exit. The tests run in name order on one GameMenu, so each begins with the
 * selection the previous one left. moveTo first closes any open text with RIGHT_SOFT, then presses
 * DOWN up to six times, once per menu item, until the wanted item is selected.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the menu, help and company info, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static GameMenu menu;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        menu = (GameMenu) Phone.current();
    }

    @Test
    public void a_startShowsTheMenuWithTheTextsFromTheStringTable()
    {
        // After start the loading flag is down and the texts and pictures used by the menu and the
        // game are present; appVersion is expected to be longer than appTitle.
        assertNull(GameMenu.overlayImage);
        assertFalse(GameMidlet.loading);
        assertTrue(GameMidlet.appTitle.length() > 0);
        assertTrue(GameMidlet.appVersion.length() > GameMidlet.appTitle.length());
        assertTrue(GameMidlet.appVendor.length() > 0);
        assertNotNull(GameCanvas.icons);
        assertNotNull(GameCanvas.heroImage);
        Phone.frame();
        assertEquals(0, menu.selectedIndex);
        assertEquals("开始游戏", menu.menuItems[menu.selectedIndex]);
    }

    @Test
    public void b_arrowsWrapAndSkipTheLockedSave()
    {
        // UP from item 0 wraps to the last item, 5, and DOWN wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(5, menu.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, menu.selectedIndex);
        // Two DOWNs from 0 land on 3, passing over item 2, and UP from 3 passes over it back to 1;
        // RIGHT then moves down as DOWN does.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(3, menu.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals(1, menu.selectedIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(3, menu.selectedIndex);
    }

    /** Closes any text page or message, then moves the selection down to the item. */
    static void moveTo(int index)
    {
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 6 && menu.selectedIndex != index; i++)
            Phone.press(Phone.DOWN);
    }

    @Test
    public void c_helpScrollsWhileItDoesNotFitAndReturns()
    {
        // twelve lines, of which a page shows eight under any font
        GameMidlet.appVersion = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12";
        // Help shows appVersion with a line break appended, so the twelve lines set above cannot
        // fit on one page.
        moveTo(3);
        Phone.press(Phone.SELECT);
        assertEquals(GameMidlet.appVersion + "\r\n", menu.textContent);
        assertFalse(menu.textFits);
        // After DOWN and SELECT the text is scrolled by 2, while the selection stays on item 3.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(2, menu.scrollOffset);
        assertEquals(3, menu.selectedIndex);
        // Scrolling stops at offset 4, which is 12 lines minus the 8 a page shows, and the text
        // then fits.
        for (int i = 0; i < 20; i++)
            Phone.press(Phone.DOWN);
        assertTrue(menu.textFits);
        assertEquals(4, menu.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(menu.textContent);
        // Closing the text keeps the menu as the current screen.
        assertSame(menu, Phone.current());
    }

    @Test
    public void d_companyInfoShowsItsText()
    {
        moveTo(4);
        Phone.press(Phone.SELECT);
        assertEquals(GameMidlet.appVendor + "\r\n", menu.textContent);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(menu.textContent);
    }

    @Test
    public void e_exitEndsTheMidlet() throws Exception
    {
        moveTo(5);
        assertEquals("退出程序", menu.menuItems[menu.selectedIndex]);
        // No frames are drawn after this press because exit ends the midlet; the loop then waits
        // up to five seconds for its context to go.
        Phone.press(Phone.SELECT, 0);
        long until = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(GameMidlet.instance) != null && System.currentTimeMillis() < until)
            Thread.sleep(10);
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
    }
}
