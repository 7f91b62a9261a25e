import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The test harness: starts GameMidlet in MicroEmulator's Headless in this JVM and drives the
 * current screen as the phone does, keys first, then one paint per frame.
 */
public class Phone
{
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static Image screen;

    public static void start() throws InterruptedException
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
        long until = System.currentTimeMillis() + 20000;
        while ((GameMidlet.instance == null || GameMidlet.loading) && System.currentTimeMillis() < until)
            Thread.sleep(20);
        screen = Image.createImage(176, 220);
    }

    public static Displayable current()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Waits for the phone to show a screen of the given class, as setCurrent may come late. */
    public static Displayable await(Class type) throws InterruptedException
    {
        long until = System.currentTimeMillis() + 5000;
        while (!type.isInstance(current()) && System.currentTimeMillis() < until)
            Thread.sleep(10);
        return current();
    }

    public static GameCanvas game()
    {
        return GameCanvas.instance;
    }

    /**
     * Runs the step on the emulator's event thread, where it paints the screen too, so that a test
     * and the emulator never drive the game at once.
     */
    static void serially(final Runnable step)
    {
        final RuntimeException[] failed = new RuntimeException[1];
        final Object done = new Object();
        synchronized (done)
        {
            Display.getDisplay(GameMidlet.instance).callSerially(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        step.run();
                    }
                    catch (RuntimeException e)
                    {
                        failed[0] = e;
                    }
                    synchronized (done)
                    {
                        done.notify();
                    }
                }
            });
            try
            {
                done.wait(5000);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        if (failed[0] != null)
            throw failed[0];
    }

    public static void frame()
    {
        final Displayable d = current();
        serially(new Runnable()
        {
            public void run()
            {
                Graphics g = screen.getGraphics();
                if (d instanceof GameCanvas)
                    ((GameCanvas) d).paint(g);
                else if (d instanceof GameMenu)
                    ((GameMenu) d).paint(g);
            }
        });
    }

    /** Presses and releases a key, then draws the frames that follow. */
    public static void press(final int key, int frames)
    {
        final Displayable d = current();
        serially(new Runnable()
        {
            public void run()
            {
                if (d instanceof GameCanvas)
                {
                    ((GameCanvas) d).keyPressed(key);
                    ((GameCanvas) d).keyReleased(key);
                }
                else if (d instanceof GameMenu)
                    ((GameMenu) d).keyPressed(key);
            }
        });
        for (int i = 0; i < frames; i++)
            frame();
    }

    public static void press(int key)
    {
        press(key, 2);
    }

    /** Presses a key the given number of times, one step each. */
    public static void walk(int key, int steps)
    {
        for (int i = 0; i < steps; i++)
            press(key);
    }

    /** The record that the game draws and that takes the keys: the topmost active one. */
    public static byte[] top()
    {
        GameCanvas g = game();
        return g.activeEntries.isEmpty() ? null : (byte[]) g.activeEntries.lastElement();
    }

    /** Starts the phone and a new game, and closes the opening dialog. */
    public static GameCanvas newGame() throws InterruptedException
    {
        start();
        frame();
        press(SELECT);
        return enterGame();
    }

    /** Closes the title text of a new game into the map, and the dialogs that wait there. */
    public static GameCanvas enterGame() throws InterruptedException
    {
        press(RIGHT_SOFT);
        await(GameCanvas.class);
        frame();
        closeDialogs();
        return game();
    }

    /** Confirms until no record is left, as many pages as the font makes, 20 presses at most. */
    public static void closeDialogs()
    {
        for (int i = 0; i < 20 && top() != null; i++)
            press(SELECT);
    }

    /** From the start of map 0, loses in the strong zone, which sends the party home to map 2. */
    public static void loseInTheStrongZone()
    {
        walk(LEFT, 4);
        walk(DOWN, 11);
        closeDialogs();
    }

    public static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
