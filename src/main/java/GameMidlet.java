/*
 * Starts the game: startApp reads the packed resource file once into static arrays, shows the menu
 * with a splash overlay, creates the GameCanvas and copies its first three strings. It holds the
 * splash at least two seconds, then loads icons and palette-patched images and clears loading.
 * loadResources reads a header of counts and 16-bit sizes, then the data. The first paletteCount
 * entries go to palettes and the rest to resourceData shifted down by that count, filtered by
 * startIndex and mask. loadImage decodes an entry and frees some raw bytes; loadPatchedImage
 * rewrites a palette first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏 MIDlet 类，负责加载资源并显示菜单。
 */

public class GameMidlet extends MIDlet
{

    public GameCanvas			gameEngine;
    /**
     * True while startApp runs; GameMenu ignores keys meanwhile.
     */
    static public boolean		loading	= true;
    static public byte[][]	resourceData;
    static public byte[][]	palettes;
    static public GameMidlet	instance;
    static public Image[]		imageCache = new Image[18];
    static public String appTitle;
    static public String appVersion;
    static public String appVendor;

    public GameMidlet()
    {
        // loadResources and GameMenu reach the MIDlet through this static reference.
        instance = this;
    }

    public void startApp()
    {
        // startApp can run again after a pause; loaded resources mean setup is already done.
        if (resourceData != null)
            return;

        // 0xFFFFFFF has 28 bits set, so data resources 0 to 27 are loaded.
        loadResources(0, 0xFFFFFFF);
        loading = true;
        
        GameMenu menu;
        long splashStart = System.currentTimeMillis();
        GameCanvas.display = Display.getDisplay(this);

        menu = new GameMenu();
        menu.updateMenuLabels();
        // Decoding index 0 frees its bytes, so the splash cannot be rebuilt later.
        GameMenu.overlayImage = loadImage(0);

        Display.getDisplay(this).setCurrent(menu);
        
        gameEngine = new GameCanvas();
        gameEngine.currentMap = 240;
        gameEngine.loadStrings();

        // Copied out because GameMenu reuses stringTable[0] for text layout.
        appTitle = GameCanvas.stringTable[0];
        appVersion = GameCanvas.stringTable[1];
        appVendor = GameCanvas.stringTable[2];

        System.gc();
        // Keeps the splash on screen for at least 2 s from splashStart.
        while (System.currentTimeMillis() - splashStart < 2000)
            ;
        GameMenu.overlayImage = null;
        menu.repaint();
        GameCanvas.loadIcons();
        // Resource 4 keeps its bytes after decoding, so it can be re-patched; resource 5 is freed
        // once decoded.
        GameCanvas.heroImage = loadPatchedImage(4, 2);
        GameCanvas.backImage  = loadPatchedImage(5, 0);
        loading = false;
    }

    final public void pauseApp()
    {
    }

    final public void destroyApp(boolean unconditional)
    {
    }

    final public void showStringById(byte id)
    {
        GameMenu menu;
        // The menu is built fresh and labels are set from its empty resumeScreen, so save is
        // locked.
        GameCanvas.gameState = 4;

        menu = new GameMenu();
        menu.updateMenuLabels();

        Display.getDisplay(this).setCurrent(menu);
        // The mask turns the byte into an index 0 to 255, e.g. (byte)-56 reads entry 200.
        menu.showText(GameCanvas.stringTable[id & 0xFF], null);
        gameEngine.resetState();
        gameEngine.clearEntries();
    }

    /*
     * 构造图像，释放内存
     */
    static final public Image loadImage(int index)
    {
        Image r = Image.createImage(resourceData[index], 0, resourceData[index].length);
        // Raw bytes of indexes 0 to 6, except 3 and 4, are dropped after decoding. All others stay
        // so they can be decoded again.
        if (index < 7 && index != 3 && index != 4)
            resourceData[index] = null;
        return r;
    }

    /*
     * Writes a replacement PLTE palette chunk into the image data, then builds the image.
     */
    static final public Image loadPatchedImage(int base, int patch)
    {
        if (patch != 255)
        {
            // The first two table bytes give a big-endian offset, e.g. 0x01 0x20 gives 288. The
            // chunk type goes in the four bytes before it, and table byte 2 onward is copied from
            // offset on. A patch of 255 loads the image unchanged.
            int offset = (palettes[patch][0] & 0xFF) * 256 + (palettes[patch][1] & 0xFF);
            resourceData[base][offset - 4] = 0x50;
            resourceData[base][offset - 3] = 0x4C;
            resourceData[base][offset - 2] = 0x54;
            resourceData[base][offset - 1] = 0x45;

            for (int i = 2; i < palettes[patch].length; i++)
            {
                resourceData[base][offset - 2 + i] = palettes[patch][i];
            }
        }

        return loadImage(base);
    }

    /*
     * Loads resources, only resources with indexes over startIndex are loaded.
     * Resource indexes in mask, are for data to load, others skipped.
     */
    final static public void loadResources(int startIndex, int mask)
    {
        try
        {
            DataInputStream resStream = new DataInputStream(
                    instance.getClass().getResourceAsStream("/" + "ojpedit"));
            resStream.read();
            resStream.read();
            resStream.read();
            // Header: three skipped bytes, then one-byte counts of all entries and of palette
            // tables.
            int resourceCount = resStream.read();
            int paletteCount = resStream.read();
            // Allocated only on the first call, so later calls fill the existing array.
            if (resourceData == null)
                resourceData = new byte[resourceCount - paletteCount][];
            palettes = new byte[paletteCount][];
            short[] resourceSize;
            resourceSize = new short[resourceCount];
            int bit = 1;
            for (int i = 0; i < resourceCount; i++)
            {
                // Sizes are two bytes, big-endian.
                resourceSize[i] = (short) (resStream.read() * 256 + resStream.read());
                if (i < paletteCount)
                    palettes[i] = new byte[resourceSize[i]];
                // The first paletteCount entries are index tables. Mask bit 0 stands for data
                // resource startIndex, so with startIndex 2 and 3 tables, i = 5 is bit 0 and fills
                // resourceData[2].
                if (i >= startIndex + paletteCount)
                {
                    if ((bit & mask) > 0)
                        resourceData[i - paletteCount] = new byte[resourceSize[i]];
                    // bit advances only for data entries at or after startIndex, so it tracks mask
                    // bit positions.
                    bit <<= 1;
                }
                
            }

            bit = 1;
            // Loading stops once every requested mask bit has been read, because each read clears
            // its bit.
            for (int i = 0; i < resourceCount && mask > 0; i++)
            {
                // Each entry's data is preceded by one skipped byte.
                resStream.read();
                if (i >= startIndex + paletteCount)
                {
                    if ((bit & mask) > 0)
                    {
                        resStream.readFully(resourceData[i - paletteCount]);
                        mask &= ~bit;
                    }
                    else
                        resStream.skip(resourceSize[i]);
                    bit <<= 1;
                }
                else
                {
                    if (i < paletteCount)
                        resStream.readFully(palettes[i]);
                    else
                        resStream.skip(resourceSize[i]);
                }
            }
            resStream.close();
            resStream = null;
            resourceSize = null;
            System.gc();
        }
        catch (Exception e)
        {
        }
    }
}
