import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map: new game, walking, scene changes, chests, flying, saves and continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameHarness {

    static Scene scene() {
        return GameCanvas.instance.scene;
    }

    static BattleUnit leader() {
        return GameData.party[0];
    }

    /** Waits until the scene explores a loaded map. */
    static void waitForMap() {
        for (int i = 0; i < 200; i++) {
            Scene s = scene();
            if (s != null && s.sceneState == 2 && s.loader == null && s.pendingMap == null
                    && !s.transition.isActive()) {
                return;
            }
            sleep(50);
        }
        fail("the map did not load");
    }

    /** Holds a direction key until the leader has taken one step. */
    static void step(int gameAction) {
        BattleUnit l = leader();
        int x = l.posX, y = l.posY;
        int key = GameCanvas.instance.getKeyCode(gameAction);
        key(key, true);
        for (int i = 0; i < 40 && l.posX == x && l.posY == y; i++) {
            sleep(5);
        }
        key(key, false);
        sleep(70);
    }

    /** Holds a direction key for a while. */
    static void hold(int gameAction, long ms) {
        int key = GameCanvas.instance.getKeyCode(gameAction);
        key(key, true);
        sleep(ms);
        key(key, false);
        sleep(100);
    }

    /** Walks step by step along one axis to the given coordinate. */
    static void walkX(int x) {
        for (int i = 0; i < 100 && leader().posX != x; i++) {
            step(leader().posX < x ? RIGHT : LEFT);
        }
    }

    static void walkY(int y) {
        for (int i = 0; i < 100 && leader().posY != y; i++) {
            step(leader().posY < y ? DOWN : UP);
        }
    }

    static int equipCount() {
        int n = 0;
        for (int i = 0; GameData.equipBag != null && i < GameData.equipBag.length; i++) {
            n += GameData.equipBag[i] != null ? GameData.equipBag[i].length : 0;
        }
        return n;
    }

    static String menuLabel(GameMenu menu) {
        try {
            java.lang.reflect.Field items = GameMenu.class.getDeclaredField("menuItems");
            java.lang.reflect.Field index = GameMenu.class.getDeclaredField("menuIndex");
            items.setAccessible(true);
            index.setAccessible(true);
            return ((String[]) items.get(menu))[index.getByte(menu)];
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // J7: the story scrolls (DOWN fast-forwards), "按任意键开始", then the first scene with the party.
    @Test
    public void a_newGameReachesFirstScene() {
        startGame();
        GameMenu menu = waitForTitle();
        assertEquals("初涉江湖", menuLabel(menu));
        action(FIRE);
        assertEquals(7, menu.state);
        int key = GameCanvas.instance.getKeyCode(DOWN);
        key(key, true);
        for (int i = 0; i < 100 && menu.state == 7; i++) {
            sleep(50);
        }
        key(key, false);
        assertEquals(8, menu.state);
        press(KeyCodes.back);
        waitForMap();
        assertNull(GameCanvas.instance.titleMenu);
        assertEquals(1, scene().tileMap.sceneId);
        assertEquals(2, GameData.party.length);
        assertEquals(240, leader().posX);
        assertEquals(240, leader().posY);
        assertEquals(1000, GameData.money);
    }

    // J9: walking, stopped by a wall, sliding round its corner; the follower trails; the view follows.
    @Test
    public void b_walkCollidesSlidesAndFollowers() {
        Scene s = scene();
        BattleUnit follower = GameData.party[1];
        int fy = follower.posY;
        step(RIGHT);
        assertEquals(245, leader().posX);
        // The house (x 160..240, y 40..100) overlaps the leader's feet by 3 px: he slides right.
        hold(UP, 2500);
        assertEquals(250, leader().posX);
        int y = leader().posY;
        assertTrue(y < 100);
        hold(UP, 500);
        assertEquals("the top wall stops him", y, leader().posY);
        assertTrue(leader().posY - 6 >= 32);
        assertTrue(follower.posY > leader().posY);
        assertTrue(follower.posY < fy);
        assertEquals(0, s.viewY);
        hold(DOWN, 2000);
        assertEquals(leader().posY - 160, s.viewY);
        assertEquals(leader().posX - 120, s.viewX);
    }

    // J10: the connection on the right edge leads to the field, with the wipe and the loading screen.
    @Test
    public void c_connectionLeadsToFieldAndBack() {
        Scene s = scene();
        walkY(240);
        int key = GameCanvas.instance.getKeyCode(RIGHT);
        key(key, true);
        boolean wiped = false, loading = false;
        for (int i = 0; i < 2000 && s.tileMap.sceneId == 1; i++) {
            wiped |= s.transition.isActive();
            loading |= s.loader != null;
            sleep(5);
        }
        key(key, false);
        waitForMap();
        assertTrue(wiped);
        assertTrue(loading);
        assertNotNull(GameData.tips);
        assertEquals(2, s.tileMap.sceneId);
        assertEquals(64, leader().posX);
        assertEquals(240, leader().posY);
    }

    // J15: with the 聆风珠 key 9 flies: walls are passed, only the edge stops; monsters ignore him.
    @Test
    public void d_flyingWithKey9() {
        Scene s = scene();
        BattleUnit wolf = s.findUnit((short) 20);
        assertTrue(wolf.enabled);
        // The count is what buying the charm (超值服务, 1000 silver) sets; ShopTest covers that purchase path.
        ShopScreen.rareCharmCount = 1;
        press('9');
        assertTrue(leader().flying);
        assertFalse(wolf.enabled);
        hold(UP, 3000);
        assertTrue("over the top wall", leader().posY - 6 < 32);
        assertTrue(leader().posY - 6 >= 0);
        press('9');
        assertTrue("no landing on a wall", leader().flying);
        hold(DOWN, 600);
        press('9');
        assertFalse(leader().flying);
        assertTrue(wolf.enabled);
        boolean onLayer = false;
        for (int i = 0; i < s.unitGroup.actors.length; i++) {
            onLayer |= s.unitGroup.actors[i] == leader();
        }
        assertTrue(onLayer);
        walkY(240);
        hold(LEFT, 1000);
        waitForMap();
        assertEquals(1, s.tileMap.sceneId);
        assertEquals(400, leader().posX);
        assertEquals(240, leader().posY);
    }

    // J13: OK in front of a chest opens it and adds its item; the box shows open.
    @Test
    public void e_chestGivesItsContent() {
        Scene s = scene();
        walkX(360);
        hold(UP, 2500);
        assertEquals(130, leader().posY);
        TreasureBox box = null;
        for (int i = 0; i < s.unitGroup.actors.length; i++) {
            if (s.unitGroup.actors[i] instanceof TreasureBox && s.unitGroup.actors[i].id == 2) {
                box = (TreasureBox) s.unitGroup.actors[i];
            }
        }
        assertEquals(0, box.openState);
        int before = ItemTable.countOf(2);
        action(FIRE);
        assertEquals(1, box.openState);
        assertEquals(before + 2, ItemTable.countOf(2));
        assertTrue(TextUtil.contains(GameData.openedBoxIds, 2));
        action(FIRE);
        assertEquals("an open chest gives nothing more", before + 2, ItemTable.countOf(2));
    }

    // J8 + J45: slot 1 written by writeSaveSlot and the purchase record survive a restart; Continue
    // says "没有存档数据" on an empty slot and loads the saved one.
    @Test
    public void f_saveSurvivesRestartAndContinueLoadsIt() {
        GameData.writeSaveSlot(0);
        ShopScreen.saveState();
        int money = GameData.money;
        int items = ItemTable.countOf(2);
        int equips = equipCount();
        int hp = GameData.party[1].attributes[3];
        // Restart: the running game and the purchase record in memory are dropped; RMS stays.
        GameData.resetGame();
        ShopScreen.rareCharmCount = 0;
        GameData.saveSlotInfo = null;
        Main.instance.showMenu();
        GameMenu menu = waitForTitle();
        assertEquals(1, ShopScreen.rareCharmCount);
        for (int i = 0; i < 9 && !"再续情缘".equals(menuLabel(menu)); i++) {
            action(DOWN);
        }
        action(FIRE);
        assertEquals(10, menu.state);
        action(DOWN);
        action(FIRE);
        assertEquals("没有存档数据", GameCanvas.instance.overlay.content);
        action(UP);
        action(FIRE);
        waitForMap();
        assertEquals(1, scene().tileMap.sceneId);
        assertEquals(360, leader().posX);
        assertEquals(130, leader().posY);
        assertEquals(2, GameData.party.length);
        assertEquals(money, GameData.money);
        assertEquals(items, ItemTable.countOf(2));
        assertEquals(equips, equipCount());
        assertEquals(hp, GameData.party[1].attributes[3]);
        assertTrue(equips > 0);
        for (int i = 0; i < scene().unitGroup.actors.length; i++) {
            Actor a = scene().unitGroup.actors[i];
            if (a instanceof TreasureBox && a.id == 2) {
                assertEquals(1, ((TreasureBox) a).openState);
            }
        }
    }
}
