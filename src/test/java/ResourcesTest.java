import static org.junit.Assert.*;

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
        assertEquals(5, GameMidlet.resourceIndex.length);
        assertEquals(16, GameCanvas.icons.length);
        assertEquals(8 * 52, GameCanvas.mapTiles.getHeight());
        assertEquals(4 * 53, GameCanvas.backImage.getHeight());
        for (int id = 10; id < 35; id++)
            assertTrue(GameCanvas.releaseInfo(GameCanvas.itemNames2[id], 1).length() > 0);
        for (int id = 336; id <= 352; id++)
            assertTrue(GameCanvas.releaseInfo(GameCanvas.itemNames2[id], 0).length() > 0);
    }

    @Test
    public void theTwoMapsLoadTheirBoundsSpawnsAndRecords()
    {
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
        assertEquals(105, GameCanvas.animY[1]);
        assertEquals(60, game.getMaxHp((short) 1));
        assertEquals(15, game.entries[6][4]);
        assertNotNull(GameCanvas.itemNames2[44]);
        game.setStage(0, 2);
        assertEquals(10, GameCanvas.colCount);
        assertEquals(21, GameCanvas.mapRows);
        assertEquals(96, GameCanvas.playerX);
        assertEquals(120, GameCanvas.playerY);
        assertEquals(1, GameCanvas.hitBoxCount);
        assertEquals(1, GameCanvas.entryCount);
        assertNull(GameCanvas.itemNames2[44]);
        assertNotNull(GameCanvas.itemNames2[40]);
    }
}
