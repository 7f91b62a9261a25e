/*
 * Starts the phone and checks what the loaders read from the resources: the counts of pictures,
 * palettes and icons, picture heights, the shared strings, and the bounds, spawns, records and
 * tables that setStage loads for maps 0 and 2. The last test moves a picture's palette past offset
 * 127 and checks that patching still finds it and yields the same image.
 */
import static org.junit.Assert.*;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the loaders read from /ojpedit, /ojd, /oje and /ojm. */
public class ResourcesTest
{
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        game = Phone.game();
    }

    @Test
    public void startAppReadsThePicturesAndTheSharedStrings()
    {
        assertEquals(28, GameMidlet.resourceData.length);
        assertEquals(5, GameMidlet.palettes.length);
        assertEquals(16, GameCanvas.icons.length);
        // The hero picture is 8 rows of 52 pixels tall, and the back picture is 4 rows of 53.
        assertEquals(8 * 52, GameCanvas.heroImage.getHeight());
        assertEquals(4 * 53, GameCanvas.backImage.getHeight());
        // Strings 10 to 34 must each leave text after splitText with 1, and strings 336 to 352
        // must each leave text with 0.
        for (int id = 10; id < 35; id++)
            assertTrue(GameCanvas.splitText(GameCanvas.stringTable[id], 1).length() > 0);
        for (int id = 336; id <= 352; id++)
            assertTrue(GameCanvas.splitText(GameCanvas.stringTable[id], 0).length() > 0);
    }

    @Test
    public void theTwoMapsLoadTheirBoundsSpawnsAndRecords()
    {
        // Map 0 is 16 by 16 tiles, and its right bound, 15 × 24 = 360, is the x of its last
        // 24-pixel column.
        game.setStage(0, 0);
        assertEquals(16, GameCanvas.colCount);
        assertEquals(16, GameCanvas.mapRows);
        assertEquals(15 * 24, GameCanvas.mapMaxX);
        assertEquals(168, GameCanvas.playerX);
        assertEquals(144, GameCanvas.playerY);
        assertEquals(8, GameCanvas.hitBoxCount);
        assertEquals(10, GameCanvas.entryCount);
        assertEquals(25, GameCanvas.itemIds.length);
        assertEquals(20, GameCanvas.itemPrices[0]);
        assertEquals(0, GameCanvas.itemPrices[15]);
        // Enemy kind 1 has code 105 and 60 maximum HP, the 60 health that the strong zone's enemy
        // shows in BattleTest.
        assertEquals(105, GameCanvas.enemyCodes[1]);
        assertEquals(60, game.getMaxHp((short) 1));
        assertEquals(15, game.entries[6][4]);
        assertNotNull(GameCanvas.stringTable[44]);
        // After map 2 loads, string 44 from map 0 is null and string 40 is present.
        game.setStage(0, 2);
        assertEquals(10, GameCanvas.colCount);
        assertEquals(21, GameCanvas.mapRows);
        assertEquals(96, GameCanvas.playerX);
        assertEquals(120, GameCanvas.playerY);
        assertEquals(1, GameCanvas.hitBoxCount);
        assertEquals(1, GameCanvas.entryCount);
        assertNull(GameCanvas.stringTable[44]);
        assertNotNull(GameCanvas.stringTable[40]);
    }

    @Test
    public void aPalettePastOffset127IsPatchedWhereItStands() throws Exception
    {
        // The tiles' picture with a text chunk of 92 bytes before its palette, which moves the
        // palette's data from offset 41 to 133.
        byte[] png = GameMidlet.resourceData[4];
        // The chunk is a length of 80 in byte 3, the type tEXt, the keyword c with a zero
        // separator and 78 x's, and then the CRC over type and data: 4 + 4 + 80 + 4 = 92 bytes.
        byte[] text = new byte[92];
        text[3] = 80;
        System.arraycopy("tEXtc".getBytes("US-ASCII"), 0, text, 4, 5);
        for (int i = 10; i < 88; i++)
            text[i] = 'x';
        CRC32 crc = new CRC32();
        crc.update(text, 4, 84);
        for (int i = 0; i < 4; i++)
            text[88 + i] = (byte) (crc.getValue() >> (24 - 8 * i));
        byte[] moved = new byte[png.length + 92];
        // The first 33 bytes, the PNG signature and header chunk, stay in place; the new chunk
        // follows them, and the rest starts at 125, which is 33 + 92.
        System.arraycopy(png, 0, moved, 0, 33);
        System.arraycopy(text, 0, moved, 33, 92);
        System.arraycopy(png, 33, moved, 125, png.length - 33);
        byte[] palette = GameMidlet.palettes[2];
        byte[] raw = GameMidlet.resourceData[3];
        GameMidlet.palettes[2] = (byte[]) palette.clone();
        // Stored as a Java byte, 133 reads as −123 unless it is masked, which is the case past
        // offset 127 that this test covers.
        GameMidlet.palettes[2][1] = (byte) 133;
        GameMidlet.resourceData[3] = moved;
        Image patched = GameMidlet.loadPatchedImage(3, 2);
        // The palette and picture data are put back right after loading, before any assert can
        // fail.
        GameMidlet.palettes[2] = palette;
        GameMidlet.resourceData[3] = raw;
        Image hero = GameCanvas.heroImage;
        int[] want = new int[hero.getWidth() * hero.getHeight()];
        int[] got = new int[want.length];
        hero.getRGB(want, 0, hero.getWidth(), 0, 0, hero.getWidth(), hero.getHeight());
        patched.getRGB(got, 0, hero.getWidth(), 0, 0, hero.getWidth(), hero.getHeight());
        // The moved copy must decode to the same pixels as heroImage.
        assertArrayEquals(want, got);
    }
}
