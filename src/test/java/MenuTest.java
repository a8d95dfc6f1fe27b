/*
 * Drives the in-game party menu through simulated key presses and checks the menu's static fields
 * and the scene's state after each step. A one-time setup starts a new game and waits until the
 * map is loaded. The tests then run in name order on that same game, and nothing resets between
 * them, so item counts, money and worn equipment carry over from test to test. openRow returns to
 * the map and opens one menu row. dialogText reads the pending popup's private message by
 * reflection, and menu() fetches the scene's menu object.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu and its pages (J25-J30), driven by keys from a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    /**
     * Runs once before all tests. After the first FIRE it polls up to 600 times at 50 ms, about 30
     * s, and presses FIRE again whenever the title menu still shows. If the map never loads, the
     * final assert fails the whole class.
     */
    @BeforeClass
    public static void newGameToMap() {
        startGame();
        waitForTitle();
        press(KeyCodes.fire);
        for (int i = 0; i < 600; i++) {
            Scene s = GameCanvas.instance.scene;
            // The null check is needed because the scene may not exist yet. The loop stops only
            // when the map is fully active, with state 2 and neither a pending map nor a loader.
            if (s != null && s.sceneState == 2 && s.pendingMap == null && s.loader == null) {
                break;
            }
            if (GameCanvas.instance.titleMenu != null) {
                press(KeyCodes.fire);
            }
            sleep(50);
        }
        assertEquals(2, GameCanvas.instance.scene.sceneState);
    }

    /** Back to the map, then the menu key and DOWN to the ring row, FIRE opens its page. */
    static void openRow(int row) {
        // Presses back at most six times until scene mode is 0, so a test starts from the map
        // whatever page the previous test left open. The cap stops a menu that never closes from
        // hanging the run.
        for (int i = 0; i < 6 && GameCanvas.instance.scene.mode != 0; i++) {
            press(KeyCodes.back);
        }
        press(KeyCodes.fire);
        // Each DOWN moves one row. For example, openRow(2) presses DOWN twice before the final
        // FIRE, and t27 then finds menu mode 3.
        for (int i = 0; i < row; i++) {
            action(DOWN);
        }
        press(KeyCodes.fire);
    }

    /** The text of the popup dialog showing, or "" when none shows. */
    static String dialogText() {
        try {
            // The message field is declared on PopupDialog and read through setAccessible. Any
            // reflection failure is rethrown unchecked so the calling test fails.
            java.lang.reflect.Field f = PopupDialog.class.getDeclaredField("message");
            f.setAccessible(true);
            PopupDialog d = GameCanvas.instance.pendingDialog;
            // Returns an empty string rather than null, so callers can use indexOf directly and
            // t32 can assert that no dialog opened.
            return d == null ? "" : (String) f.get(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static BattleMenu menu() {
        return GameCanvas.instance.scene.battleMenu;
    }

    // J25
    @Test
    public void t25_ringOpensMovesOpensPageAndCloses() {
        // openRow(0) lands on menu mode 2, as t26 asserts, and one back returns to mode 1 with the
        // menu still open.
        openRow(0);
        press(KeyCodes.back);
        assertEquals(1, GameCanvas.instance.scene.mode);
        assertEquals(1, BattleMenu.mode);
        // From mode 1, two DOWNs and FIRE reach mode 3, the same page openRow(2) opens.
        action(DOWN);
        action(DOWN);
        press(KeyCodes.fire);
        assertEquals(3, BattleMenu.mode);
        press(KeyCodes.back);
        assertEquals(1, BattleMenu.mode);
        // Two backs from mode 1 close the menu, so menu() becomes null and the scene returns to
        // mode 0.
        press(KeyCodes.back);
        press(KeyCodes.back);
        assertNull(menu());
        assertEquals(0, GameCanvas.instance.scene.mode);
    }

    // J26
    @Test
    public void t26_statusTalentPopupAndHeroSwitch() {
        openRow(0);
        assertEquals(2, BattleMenu.mode);
        // '#' and '*' step the hero index up and down, here from 0 to 1 and back to 0.
        press('#');
        assertEquals(1, BattleMenu.heroIndex);
        press('*');
        assertEquals(0, BattleMenu.heroIndex);
        // FIRE on the status page sets focus to 25, and back restores focus 0 before a second back
        // leaves for mode 1.
        action(FIRE);
        assertEquals(25, BattleMenu.focus);
        press(KeyCodes.back);
        assertEquals(0, BattleMenu.focus);
        press(KeyCodes.back);
        assertEquals(1, BattleMenu.mode);
    }

    // J27
    @Test
    public void t27_skillLearnThenConditionsMissing() {
        openRow(2);
        assertEquals(3, BattleMenu.mode);
        Skill skill = BattleMenu.heroes[0].skillSet[BattleMenu.detailIndex];
        int level = skill.level;
        // Learning uses up item 20, so the count goes from 1 to 0 while the skill level rises by
        // one. The second attempt has no item left, so the level stays the same and the dialog
        // checked below appears instead.
        assertEquals(1, ItemTable.countOf((short) 20));
        action(FIRE);
        assertEquals(level + 1, skill.level);
        assertEquals(0, ItemTable.countOf((short) 20));
        press(KeyCodes.fire);
        action(FIRE);
        assertEquals(level + 1, skill.level);
        assertTrue(dialogText().indexOf("条件不足") >= 0);
        press(KeyCodes.fire);
        // the looping preview of the hero
        assertNotNull(BattleMenu.heroes[0].previewAnim);
    }

    // J28
    @Test
    public void t28_equipmentSortPutOnInfoTakeOffSell() {
        openRow(1);
        assertEquals(4, BattleMenu.mode);
        assertEquals(3, BattleMenu.focus);
        BattleUnit hero = BattleMenu.heroes[0];
        Equipment worn = hero.wornEquipment[0];
        assertNotNull(worn);
        // FIRE moves focus from 3 to 4 and opens the list for equipment slot 0, which holds two
        // entries here.
        action(FIRE);
        assertEquals(4, BattleMenu.focus);
        ItemList list = menu().itemLists[0];
        assertEquals(2, list.getItemCount());
        // The '0' key sets sortKey to 1, after which DOWN selects an entry of type 1.
        press('0');
        assertEquals(1, menu().sortKey);
        action(DOWN);
        assertEquals(1, list.getSelectedType());
        Equipment piece = list.getSelectedItemData();
        // The first FIRE shows the option line and the second puts the piece on. The piece worn
        // before moves into the bag at index 0.
        action(FIRE);
        assertEquals("穿上", BattleMenu.helpLines[0]);
        action(FIRE);
        assertSame(piece, hero.wornEquipment[0]);
        assertEquals(worn, GameData.equipBag[0][0]);
        // This key sequence reaches focus 5, the detail view, and back returns to focus 4.
        action(UP);
        action(FIRE);
        action(DOWN);
        action(FIRE);
        assertEquals(5, BattleMenu.focus);
        press(KeyCodes.back);
        assertEquals(4, BattleMenu.focus);
        action(FIRE);
        assertEquals("脱下", BattleMenu.helpLines[0]);
        action(FIRE);
        assertNull(hero.wornEquipment[0]);
        assertEquals(2, GameData.equipBag[0].length);
        int money = GameData.money;
        // FIRE, three DOWNs and FIRE pick the sell option. Confirming adds 100 to money and leaves
        // one piece in the bag.
        action(FIRE);
        action(DOWN);
        action(DOWN);
        action(DOWN);
        action(FIRE);
        assertTrue(dialogText().indexOf("出售") >= 0);
        action(FIRE);
        assertEquals(money + 100, GameData.money);
        assertEquals(1, GameData.equipBag[0].length);
        // The last two FIREs equip a piece again, so slot 0 is not empty when the following tests
        // run.
        action(FIRE);
        action(FIRE);
        assertNotNull(hero.wornEquipment[0]);
    }

    // J29
    @Test
    public void t29_gemsInsertAndRemove() {
        openRow(1);
        action(FIRE);
        Equipment piece = menu().itemLists[0].getSelectedItemData();
        action(FIRE);
        action(DOWN);
        action(DOWN);
        action(FIRE);
        assertEquals(26, BattleMenu.focus);
        assertSame(piece, menu().socketEquipment);
        assertEquals(2, ItemTable.countOf(30));
        // Inserting a gem moves focus from 26 to 27, writes id 30 into gemIds[0] and lowers the
        // gem count from 2 to 1. FIRE back on focus 26 removes it, resetting the id to 0 and the
        // count to 2.
        action(FIRE);
        assertEquals(27, BattleMenu.focus);
        action(FIRE);
        assertEquals(30, piece.gemIds[0]);
        assertNotNull(piece.gems[0]);
        assertEquals(1, ItemTable.countOf(30));
        press(KeyCodes.back);
        assertEquals(26, BattleMenu.focus);
        action(FIRE);
        assertEquals(0, piece.gemIds[0]);
        assertEquals(2, ItemTable.countOf(30));
    }

    // J30
    @Test
    public void t30_bagTabsUseSellAndEquip() {
        // The party units are taken before the menu opens, so the attribute values written below
        // belong to the same units the menu heals.
        BattleUnit first = GameData.party[0];
        BattleUnit second = GameData.party[1];
        openRow(4);
        assertEquals(5, BattleMenu.mode);
        assertEquals(6, BattleMenu.focus);
        // Each RIGHT or LEFT moves the tab by one: two RIGHTs reach category 2 and two LEFTs
        // return to 0.
        action(RIGHT);
        action(RIGHT);
        assertEquals(2, menu().categoryIndex);
        action(LEFT);
        action(LEFT);
        assertEquals(0, menu().categoryIndex);
        action(FIRE);
        assertEquals(8, BattleMenu.focus);
        assertEquals(1, menu().bagList.getSelectedItemStack().itemId);
        // 金创药 on the second hero
        second.attributes[3] = 50;
        action(FIRE);
        action(FIRE);
        assertEquals(11, BattleMenu.focus);
        press('#');
        action(FIRE);
        assertEquals(150, second.attributes[3]);
        assertEquals(4, ItemTable.countOf(1));
        // 大还丹 on all heroes
        first.attributes[3] = 10;
        second.attributes[3] = 10;
        action(DOWN);
        action(DOWN);
        assertEquals(3, menu().bagList.getSelectedItemStack().itemId);
        action(FIRE);
        action(FIRE);
        action(FIRE);
        assertTrue(first.attributes[3] > 10);
        assertTrue(second.attributes[3] > 10);
        assertEquals(1, ItemTable.countOf(3));
        // sell the stack of 回神丹 (3 at 30)
        int money = GameData.money;
        action(UP);
        assertEquals(2, menu().bagList.getSelectedItemStack().itemId);
        action(FIRE);
        action(DOWN);
        action(FIRE);
        action(FIRE);
        // Expects 3 × 30 = 90 added to money and the stack gone.
        assertEquals(money + 90, GameData.money);
        assertEquals(0, ItemTable.countOf(2));
        // equip 草履 from the equipment tab on the second hero
        press(KeyCodes.back);
        action(RIGHT);
        action(FIRE);
        assertEquals(7, BattleMenu.focus);
        // Moves by item id instead of a fixed number of DOWNs, because the list's order depends on
        // earlier steps.
        while (menu().equipList.getSelectedItemData().itemId != 104) {
            action(DOWN);
        }
        Equipment shoes = menu().equipList.getSelectedItemData();
        action(FIRE);
        action(FIRE);
        assertEquals(10, BattleMenu.focus);
        // Presses '#' only when the target is not the first hero, so the shoes always go to
        // party[0], where slot 3 is then checked.
        if (menu().targetIndexes[0] != 0) {
            press('#');
        }
        action(FIRE);
        assertSame(shoes, first.wornEquipment[3]);
        assertEquals(7, BattleMenu.focus);
    }

    // J28: a piece above the hero's level takes a free forced-equip chance through dialog 4
    @Test
    public void t31_forcedEquipUsesAFreeChance() {
        // A counter of 1 allows exactly one free forced equip, so after the dialog is confirmed
        // the counter is 0. LEFT then DOWN moves the selection to slot list 5.
        ShopScreen.bonusCounter = 1;
        openRow(1);
        action(LEFT);
        action(DOWN);
        assertEquals(5, menu().selectedIndex);
        action(FIRE);
        Equipment ring = menu().itemLists[5].getSelectedItemData();
        assertEquals(106, ring.itemId);
        action(FIRE);
        action(FIRE);
        assertTrue(dialogText().indexOf("强行装备") >= 0);
        // Slot 5 stays empty until the forced-equip dialog is confirmed.
        assertNull(BattleMenu.heroes[0].wornEquipment[5]);
        action(FIRE);
        assertSame(ring, BattleMenu.heroes[0].wornEquipment[5]);
        assertEquals(0, ShopScreen.bonusCounter);
        press(KeyCodes.back);
    }

    // J28: artifacts are not sold
    @Test
    public void t32_artifactIsNotSold() {
        // The item with id 107 is added before the menu opens so that it appears in the list.
        // Choosing sell then opens no dialog and leaves money unchanged.
        GameData.addEquipItem(new Equipment(107));
        openRow(1);
        action(FIRE);
        int money = GameData.money;
        while (menu().itemLists[0].getSelectedItemData().itemId != 107) {
            action(DOWN);
        }
        action(FIRE);
        for (int i = 0; i < 3; i++) {
            action(DOWN);
        }
        action(FIRE);
        assertEquals("", dialogText());
        assertEquals(money, GameData.money);
    }
}
