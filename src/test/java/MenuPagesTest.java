import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pages of the in-game menu J31–J36, played by keys from a new game. */
public class MenuPagesTest extends GameHarness {

    @BeforeClass
    public static void newGame() {
        startGame();
        waitForTitle();
        press(KeyCodes.fire);
        for (int i = 0; i < 400 && GameCanvas.instance.titleMenu != null; i++) {
            press(KeyCodes.fire);
        }
        for (int i = 0; i < 400 && (scene().sceneState != 2 || scene().pendingMap != null); i++) {
            sleep(50);
        }
    }

    static Scene scene() {
        return GameCanvas.instance.scene;
    }

    static BattleMenu menu() {
        return scene().battleMenu;
    }

    /** Closes any dialog, leaves any page and opens the menu ring at the given row. */
    static void ring(int row) {
        for (int i = 0; i < 20 && GameCanvas.instance.pendingDialog != null; i++) {
            press(KeyCodes.back);
        }
        for (int i = 0; i < 10 && menu() != null && (BattleMenu.mode != 1 || BattleMenu.helpLines != null); i++) {
            press(KeyCodes.back);
        }
        if (menu() == null) {
            press(KeyCodes.back);
            press(KeyCodes.fire);
        }
        for (int i = 0; i < 100 && !menu().loaded; i++) {
            sleep(20);
        }
        for (int i = 0; i < 10 && row() != row; i++) {
            action(DOWN);
        }
        assertEquals(1, BattleMenu.mode);
        assertEquals(row, row());
    }

    /** The highlighted ring row (private to the menu). */
    static int row() {
        try {
            java.lang.reflect.Field f = BattleMenu.class.getDeclaredField("selectedRow");
            f.setAccessible(true);
            return ((Number) f.get(menu())).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void ok() {
        press(KeyCodes.fire);
    }

    /** Confirms the open yes/no dialog. */
    static void yes() {
        assertNotNull("a dialog is open", GameCanvas.instance.pendingDialog);
        sleep(100);
        ok();
    }

    /** Reads a message dialog to its end and closes it. */
    static void closeDialog() {
        for (int i = 0; i < 10 && GameCanvas.instance.pendingDialog != null; i++) {
            ok();
        }
        assertNull(GameCanvas.instance.pendingDialog);
    }

    // J31: attach a pearl to a hero's slot, upgrade it for silver (dialog 21), read its info, detach it.
    @Test
    public void pearlsAttachUpgradeInfoDetach() {
        ring(5);
        ok();
        assertEquals(6, BattleMenu.mode);
        assertEquals(18, BattleMenu.focus);
        BattleUnit hero = BattleMenu.heroes[0];
        ok(); // slot 0: 装备
        ok();
        assertEquals(35, BattleMenu.focus);
        Pearl p = menu().pearlList.getSelectedPearl();
        int attack = hero.calcPhysicalAttack(hero);
        ok(); // 装备 / 信息 / 升级
        ok();
        assertEquals(18, BattleMenu.focus);
        assertEquals(hero.id, p.ownerId);
        assertEquals(p, menu().equipSlots[0]);
        assertEquals(attack + p.getAttack(), hero.calcPhysicalAttack(hero));

        int money = GameData.money;
        ok(); // 装备 / 升级
        action(DOWN);
        ok();
        yes();
        assertEquals(2, p.level);
        assertEquals(money - (3 * 3 * 1 + 100), GameData.money);
        closeDialog(); // 升级成功
        assertEquals(18, BattleMenu.focus);
        money = GameData.money;
        GameData.money = 10;
        ok(); // too little silver: 条件不足, nothing changes
        action(DOWN);
        ok();
        closeDialog();
        assertEquals(2, p.level);
        GameData.money = money;

        ok(); // 装备 → the pearl bag
        ok();
        assertEquals(35, BattleMenu.focus);
        for (int i = 0; i < 5 && menu().pearlList.getSelectedPearl() != p; i++) {
            action(DOWN);
        }
        ok(); // 卸下 / 信息 / 升级
        action(DOWN);
        ok();
        assertEquals(38, BattleMenu.focus);
        press(KeyCodes.back);
        assertEquals(35, BattleMenu.focus);
        ok();
        ok();
        assertEquals(0, p.ownerId);
        assertEquals(18, BattleMenu.focus);
    }

    // J32: the quest journal and the experience records: tabs, list, details.
    @Test
    public void journalAndRecords() {
        Task.accept(1); // the village head's quest (issue 5 gives it by talk)
        ring(6);
        ok();
        assertEquals(7, BattleMenu.mode);
        assertEquals(23, BattleMenu.focus);
        assertNotNull(menu().taskPanel);
        ok();
        assertEquals(24, BattleMenu.focus);
        press(KeyCodes.back);
        action(RIGHT);
        assertEquals(1, BattleMenu.pageStep);
        press(KeyCodes.back);
        assertEquals(1, BattleMenu.mode);
        ring(7);
        ok();
        assertEquals(9, BattleMenu.mode);
        action(RIGHT);
        action(RIGHT);
        assertEquals(2, BattleMenu.pageStep);
        ok();
        assertEquals(24, BattleMenu.focus);
        press(KeyCodes.back);
        assertEquals(23, BattleMenu.focus);
    }

    // J33: set each step of a combo; once complete, dialog 19 opens the name form; a name in use alerts.
    @Test
    public void comboStepsAndRename() {
        ring(3);
        ok();
        assertEquals(11, BattleMenu.mode);
        Dialog combo = BattleMenu.heroes[0].combos[0];
        for (int step = 0; step < combo.length; step++) {
            ok();
            assertEquals(21, BattleMenu.focus);
            ok();
            assertEquals(20, BattleMenu.focus);
        }
        assertTrue(combo.isComplete());
        yes();
        Form form = (Form) Main.display.getCurrent();
        TextField name = (TextField) form.get(0);

        name.setString(BattleMenu.heroes[1].combos[0].title);
        menu().commandAction(new Command("确定", Command.OK, 1), form);
        sleep(100);
        assertTrue(Main.display.getCurrent() instanceof Alert);
        assertEquals("连技1", combo.title);

        for (int i = 0; i < 60 && Main.display.getCurrent() != form; i++) {
            sleep(50); // the alert times out and the form comes back
        }
        name.setString("龙腾");
        menu().commandAction(new Command("确定", Command.OK, 1), form);
        assertEquals("龙腾", combo.title);
        sleep(200);
        assertSame(GameCanvas.instance, Main.display.getCurrent());
    }

    static void option(String name) {
        ok();
        for (int i = 0; i < 4 && !BattleMenu.helpLines[BattleMenu.pageIndex2].equals(name); i++) {
            action(DOWN);
        }
        ok();
    }

    // J34: rest a hero, keep at least one in the team, put him back, view his status.
    @Test
    public void teamRestAndFight() {
        ring(8);
        ok();
        assertEquals(12, BattleMenu.mode);
        option("休息");
        assertFalse(BattleMenu.heroes[0].visible);
        action(RIGHT);
        option("休息");
        assertTrue("the last fighter stays", BattleMenu.heroes[1].visible);
        action(LEFT);
        option("出战");
        assertTrue(BattleMenu.heroes[0].visible);
        option("查看装备");
        assertEquals(4, BattleMenu.mode);
        press(KeyCodes.back);
        assertEquals(12, BattleMenu.mode);
    }

    static void system(String entry) {
        ring(9);
        ok();
        assertEquals(8, BattleMenu.mode);
        for (int i = 0; i < 12 && !BattleMenu.activePanel.getSelectedName().equals(entry); i++) {
            action(DOWN);
        }
        ok();
    }

    // J35: save to slot 1 on the worker, load it back; extra slots are offered for purchase.
    @Test
    public void systemSaveAndLoad() {
        system("储存记录");
        assertEquals(15, BattleMenu.focus);
        ok();
        for (int i = 0; i < 100 && menu().saveScreen != null; i++) {
            sleep(50);
        }
        assertNotNull(GameData.saveSlotInfo[0]);
        assertNotNull("存储完成…", GameCanvas.instance.pendingDialog);
        closeDialog();
        int money = GameData.money;
        action(DOWN);
        ok();
        assertEquals(6, scene().mode); // slot 2 is an extra slot: the purchase is offered
        assertNotNull(scene().shopScreen);
        press(KeyCodes.back);
        assertEquals(1, scene().mode);
        assertFalse(ShopScreen.featureUnlockedF);

        GameData.money = money + 1;
        system("读取记录");
        assertEquals(16, BattleMenu.focus);
        ok();
        for (int i = 0; i < 200 && (scene().sceneState != 2 || scene().pendingMap != null); i++) {
            sleep(50);
        }
        assertEquals(money, GameData.money);
    }

    // J35: volume, help text, back to the title through dialog 18.
    @Test
    public void systemVolumeHelpTitle() {
        system("游戏帮助");
        assertEquals(14, BattleMenu.focus);
        ok();
        assertEquals(17, BattleMenu.focus);
        press(KeyCodes.back);
        press(KeyCodes.back);
        assertEquals(12, BattleMenu.focus);
        if (GameConfig.allowMusic) {
            press(KeyCodes.back);
            system("游戏设置");
            assertEquals(13, BattleMenu.focus);
            int volume = GameConfig.defaultVolume;
            action(LEFT);
            assertEquals(Math.max(0, volume - 5), GameConfig.defaultVolume);
            press(KeyCodes.back);
        }
        press(KeyCodes.back);
        system("返回标题");
        yes();
        assertNotNull(waitForTitle());
        newGame();
    }

    // J36: the smith opens the artifact shop; it sells for silver (dialog 22); too little silver offers the buy-silver page.
    @Test
    public void artifactShop() {
        ring(0);
        press(KeyCodes.back);
        ScriptTest.talkTo(12);
        ScriptTest.untilChoice();
        ScriptTest.choose(1);
        assertEquals(13, BattleMenu.mode);
        assertEquals(1, menu().rightPanel.getItemCount());
        GameData.money = 100;
        ok();
        yes();
        assertTrue(scene().subPageActive);
        press(KeyCodes.back);
        assertFalse(scene().subPageActive);
        GameData.money = 5000;
        ok();
        yes();
        assertEquals(2000, GameData.money);
        assertEquals(1, GameData.countInEquipBag((short) 107));
        press(KeyCodes.back);
        assertNull(menu());
        sleep(200);
        assertFalse(scene().script.open);
    }
}
