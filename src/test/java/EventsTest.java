/*
 * Walks a new game on map 0 through the status screen, the shop, the inn and the furnace, checking
 * gold, item counts and figures after each key. The four tests share one game and run in name
 * order, and each walks on from where the previous one left the player. closeMessage asserts that
 * the top record is a message with the expected text in string 7, then dismisses it with SELECT.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The status screen and items, the shop, the inn and refining. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest
{
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Phone.newGame();
    }

    static void closeMessage(String expected)
    {
        assertEquals(2, Phone.top()[4]);
        assertEquals(expected, GameCanvas.stringTable[7]);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void a_theStatusScreenUsesAndEquipsItems()
    {
        // One item 0 and 5 HP, so using the item shows in both numbers.
        game.itemCounts[0] = 1;
        game.currentHp[0] = 5;
        // RIGHT_SOFT on the map opens the status record (byte 4 of 11), and RIGHT leaves member 0
        // selected.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, Phone.top()[4]);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameCanvas.statusMember);
        Phone.press(Phone.SELECT);
        assertEquals(8, Phone.top()[4]);
        // The item list opens with 2 entries: the first SELECT uses item 0, raising HP from 5 to
        // 11, and the next equips the remaining item.
        assertEquals(2, Phone.top()[11]);
        Phone.press(Phone.SELECT);
        closeMessage("使用了一个小还丹");
        assertEquals(11, game.currentHp[0]);
        assertEquals(0, game.itemCounts[0]);
        Phone.press(Phone.SELECT);
        closeMessage("装备布衣");
        assertEquals(15, game.equipment[0][1]);
        assertEquals(3, game.defenseBonus[0]);
        // With both entries used, byte 11 drops to 0 and the list reports emptyMessage.
        assertEquals(8, Phone.top()[4]);
        assertEquals(0, Phone.top()[11]);
        assertEquals("没有可用物品", GameCanvas.emptyMessage);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, Phone.top()[4]);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(Phone.top());
    }

    @Test
    public void b_theShopSellsAndBuysAtItsPrices()
    {
        // Item 15 cannot be traded, so the last sale attempt below leaves its count at 1.
        game.itemCounts[15] = 1;
        Phone.walk(Phone.UP, 8);
        Phone.walk(Phone.RIGHT, 12);
        Phone.press(Phone.UP);
        assertEquals(8, Phone.top()[4]);
        assertEquals(14, Phone.top()[11]);
        // The shop list has 14 entries; the first purchase fails for lack of gold, and the second
        // succeeds once the gold is 100.
        Phone.press(Phone.SELECT);
        closeMessage("你的G不够！");
        GameCanvas.gold = 100;
        Phone.press(Phone.SELECT);
        closeMessage("购买了一个小还丹");
        // Item 0 costs 20 (itemPrices[0] in ResourcesTest) and sells back for 10, so 100 becomes
        // 80 and then 90.
        assertEquals(80, GameCanvas.gold);
        assertEquals(1, game.itemCounts[0]);
        // shopSide 1 is the side on which the next SELECT sells.
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.shopSide);
        Phone.press(Phone.SELECT);
        closeMessage("卖出了一个小还丹");
        assertEquals(90, GameCanvas.gold);
        Phone.press(Phone.SELECT);
        closeMessage("此物品不能买卖！");
        assertEquals(1, game.itemCounts[15]);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(Phone.top());
    }

    @Test
    public void c_theInnRestoresHpAndMp()
    {
        game.currentHp[0] = 1;
        game.currentMp[0] = 0;
        // Twenty steps left end the walk at the left side; DOWN then UP bring the player to (72,
        // 48) in front of the inn.
        Phone.walk(Phone.LEFT, 20);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(72, GameCanvas.playerX);
        assertEquals(48, GameCanvas.playerY);
        Phone.press(Phone.SELECT);
        assertEquals(game.maxHp[0], game.currentHp[0]);
        assertEquals(game.maxMp[0], game.currentMp[0]);
        // The inn leaves a dialog whose byte 16 names string 43.
        assertEquals(43, Phone.top()[16]);
        Phone.closeDialogs();
        assertNull(Phone.top());
    }

    @Test
    public void d_theFurnaceRefinesThreeMaterials()
    {
        // The walk ends at (168, 192) facing up, playerDir 3 being the direction that UP gives in
        // MapTest.
        Phone.walk(Phone.RIGHT, 12);
        Phone.walk(Phone.DOWN, 16);
        Phone.walk(Phone.LEFT, 4);
        Phone.walk(Phone.UP, 5);
        assertEquals(168, GameCanvas.playerX);
        assertEquals(192, GameCanvas.playerY);
        assertEquals(3, GameCanvas.playerDir);
        game.itemCounts[4] = 1;
        game.itemCounts[6] = 1;
        game.itemCounts[11] = 1;
        // Key 5 opens the furnace record (byte 4 of 24) directly from the map.
        Phone.press('5');
        assertEquals(24, Phone.top()[4]);
        Phone.press(Phone.SELECT);
        // Each pass opens the item list and picks one material into the next ingredient slot, so
        // the slots fill in item order 4, 6, 11.
        for (int i = 0; i < 3; i++)
        {
            assertEquals(8, Phone.top()[4]);
            Phone.press(Phone.SELECT);
            Phone.press(Phone.SELECT);
        }
        assertEquals(4, game.ingredients[0]);
        assertEquals(6, game.ingredients[1]);
        assertEquals(11, game.ingredients[2]);
        // The first RIGHT_SOFT returns from the list to the furnace, and the second refines.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(24, Phone.top()[4]);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GameCanvas.stringTable[7].startsWith("炼化成功"));
        // Items 4, 6 and 11 give item 16; RulesTest shows the same recipe accepted in another
        // order.
        assertEquals(1, game.itemCounts[16]);
        assertEquals(0, game.itemCounts[4] + game.itemCounts[6] + game.itemCounts[11]);
        Phone.press(Phone.SELECT);
        assertNull(Phone.top());
    }
}
