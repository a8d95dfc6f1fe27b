import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Shops, rewards and payment (J37–J43), played through the keys from the map, with the pay-server
 * stand-in running on this machine. Purchases stay paid: every paid product ends unpaid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameHarness {
    static PayServer server;

    @BeforeClass
    public static void begin() throws Exception {
        server = new PayServer();
        server.start(8765);
        try {
            RecordStore.deleteRecordStore("coin_userinfo_record");
        } catch (Exception e) {
        }
        startGame();
        waitForTitle();
        press(KeyCodes.fire);
        for (int i = 0; i < 800 && (scene() == null || scene().sceneState != 2); i++) {
            GameMenu m = GameCanvas.instance.titleMenu;
            if (m != null && m.state == 8) {
                press(KeyCodes.fire);
            }
            sleep(50);
        }
        assertEquals(2, scene().sceneState);
    }

    @AfterClass
    public static void end() {
        server.stop();
    }

    static Scene scene() {
        return GameCanvas.instance.scene;
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    /** From the map: the party menu, its system page, then the entry of that name. */
    static void openSystemEntry(String name) {
        assertEquals(0, scene().mode);
        press(KeyCodes.fire);
        assertEquals(1, scene().mode);
        for (int i = 0; i < 9; i++) {
            action(DOWN);
        }
        press(KeyCodes.fire);
        assertEquals(8, BattleMenu.mode);
        for (int i = 0; i < 10 && !name.equals(BattleMenu.activePanel.getSelectedName()); i++) {
            action(DOWN);
        }
        assertEquals(name, BattleMenu.activePanel.getSelectedName());
        press(KeyCodes.fire);
    }

    /** Back from the system page to the map. */
    static void leaveMenu() {
        press(KeyCodes.back);
        press(KeyCodes.back);
        assertEquals(0, scene().mode);
    }

    static void waitFor(Callable<Boolean> done, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && !done.call(); i++) {
            sleep(50);
        }
        assertTrue(done.call());
    }

    /** Presses OK until the condition holds (notes scroll first). */
    static void fireUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 20 && !done.call(); i++) {
            press(KeyCodes.fire);
        }
        assertTrue(done.call());
    }

    static String dialogText() throws Exception {
        PopupDialog d = GameCanvas.instance.pendingDialog;
        return d != null && GameCanvas.instance.dialogShown ? (String) get(d, "message") : null;
    }

    static void dismissDialog() {
        for (int i = 0; i < 5 && GameCanvas.instance.pendingDialog != null && GameCanvas.instance.dialogShown; i++) {
            press(KeyCodes.fire);
        }
    }

    static String toast() throws Exception {
        return (String) get(GameCanvas.instance, "toastText");
    }

    /** The text editor opened by OK on a form field: types the text and presses its OK command. */
    static void type(String text) throws Exception {
        press(KeyCodes.fire);
        waitFor(() -> Display.getDisplay(Main.instance).getCurrent() instanceof TextInputForm, 5);
        TextInputForm form = (TextInputForm) Display.getDisplay(Main.instance).getCurrent();
        ((TextField) form.get(0)).setString(text);
        form.commandAction((Command) get(form, "okCommand"), form);
        waitFor(() -> Display.getDisplay(Main.instance).getCurrent() == GameCanvas.instance, 5);
    }

    static GameForm paymentForm() throws Exception {
        return (GameForm) get(scene().paymentDialog, "menu");
    }

    /** The focused item of the payment form. */
    static Command2 focused() throws Exception {
        GameForm form = paymentForm();
        if (form.getSelectedIndex() < 0) {
            return null;
        }
        return (Command2) ((java.util.Vector) get(form, "items")).elementAt(form.getSelectedIndex());
    }

    static String label(Command2 item) throws Exception {
        return item == null ? null : (String) get(item, item instanceof Button ? "label" : "text");
    }

    /** Moves the form focus down to the item with this label and presses OK on it. */
    static void choose(String name) throws Exception {
        for (int i = 0; i < 12 && !name.equals(label(focused())); i++) {
            action(DOWN);
        }
        assertEquals(name, label(focused()));
        press(KeyCodes.fire);
    }

    static AccountScreen account() throws Exception {
        return (AccountScreen) get(scene().paymentDialog, "coinPurchase");
    }

    // J37: 超值服务 — categories, a note, a silver-priced product (战斗宝箱祝福) and back out.
    @Test
    public void j37ServiceShopSilverProduct() throws Exception {
        GameData.money = 1500;
        openSystemEntry("超值服务");
        final ShopScreen shop = scene().shopScreen;
        assertEquals(6, scene().mode);
        assertEquals("超值服务", shop.title);
        press(KeyCodes.fire); // into 增值服务
        action(DOWN); // 战斗宝箱祝福, 500 silver
        press(KeyCodes.fire);
        assertEquals(1, shop.state); // its note
        assertEquals(ShopScreen.itemTable[9][0], shop.itemType);
        assertEquals(0, ShopScreen.extraRateLevel);
        fireUntil(() -> shop.state == 2);
        assertEquals(1, ShopScreen.extraRateLevel);
        assertEquals(1000, GameData.money);
        dismissDialog();
        press(KeyCodes.back); // result -> list
        assertEquals(0, shop.state);
        action(DOWN); // 追风之力聆风珠, 1000 silver: key 9 flies (J15)
        press(KeyCodes.fire);
        fireUntil(() -> shop.state == 2);
        assertEquals(1, ShopScreen.rareCharmCount);
        assertEquals(0, GameData.money);
        dismissDialog();
        press(KeyCodes.back);
        press(KeyCodes.back); // up to the top category
        press(KeyCodes.back); // out of the shop
        assertNull(scene().shopScreen);
        assertEquals(1, scene().mode);
        leaveMenu();
    }

    // J37: 随身商店 — 买道具 opens the goods shop; a silver product with its effect (福神附体).
    @Test
    public void j37bPortableShop() throws Exception {
        GameData.money = 3000;
        openSystemEntry("随身商店");
        final ShopScreen shop = scene().shopScreen;
        press(KeyCodes.fire); // 买道具
        assertNotNull(scene().goodsShop);
        assertEquals(1, scene().goodsShop.mode);
        press(KeyCodes.back);
        assertNull(scene().goodsShop);
        assertEquals(6, scene().mode);
        action(DOWN);
        action(DOWN); // 宝物
        press(KeyCodes.fire);
        press(KeyCodes.fire); // 福神附体, 2000 silver
        assertEquals(1, shop.state);
        fireUntil(() -> shop.state == 2);
        assertTrue(ShopScreen.featureUnlockedC);
        assertEquals(1000, GameData.money);
        dismissDialog();
        press(KeyCodes.back);
        press(KeyCodes.back);
        press(KeyCodes.back);
        assertEquals(1, scene().mode);
        leaveMenu();
    }

    // J37: a one-off offer (Scene.openConfirm): the extra save slots, 500 silver, from 储存记录.
    @Test
    public void j37cOneOffOfferExtraSaveSlots() throws Exception {
        GameData.money = 800;
        openSystemEntry("储存记录");
        action(DOWN); // an extra slot
        press(KeyCodes.fire);
        final ShopScreen offer = scene().shopScreen;
        assertEquals(6, scene().mode);
        assertEquals(1, offer.state);
        fireUntil(() -> scene().shopScreen == null);
        assertTrue(ShopScreen.featureUnlockedF);
        assertEquals(300, GameData.money);
        assertEquals(1, scene().mode);
        dismissDialog();
        press(KeyCodes.back);
        leaveMenu();
    }

    // J38: goods shop — buy two items, sell one, buy and sell equipment.
    @Test
    public void j38GoodsShopBuyAndSell() throws Exception {
        GameData.money = 1000;
        int potions = ItemTable.countOf(1);
        scene().openStore("买道具", (byte) 1, "商店", (byte) 0);
        press(KeyCodes.fire); // 金创药, 50 each
        action(RIGHT); // quantity 2
        press(KeyCodes.fire);
        assertEquals(potions + 2, ItemTable.countOf(1));
        assertEquals(900, GameData.money);
        press(KeyCodes.back);
        assertNull(scene().goodsShop);
        assertEquals(0, scene().mode);

        scene().openStore("卖道具", (byte) 1, "商店", (byte) 0);
        ShopScreen2 shop = scene().goodsShop;
        ItemList list = (ItemList) get(shop, "itemList");
        for (int i = 0; i < 20 && list.getSelectedItemStack().itemId != 1; i++) {
            action(DOWN);
        }
        press(KeyCodes.fire);
        press(KeyCodes.fire); // sells one for 25
        assertEquals(potions + 1, ItemTable.countOf(1));
        assertEquals(925, GameData.money);
        press(KeyCodes.back);

        int slots = GameData.countEquipSlots();
        scene().openStore("买装备", (byte) 1, "商店", (byte) 0);
        press(KeyCodes.fire);
        press(KeyCodes.fire); // 青锋剑, 200
        assertEquals(slots + 1, GameData.countEquipSlots());
        assertEquals(725, GameData.money);
        press(KeyCodes.back);

        scene().openStore("卖装备", (byte) 1, "商店", (byte) 0);
        list = (ItemList) get(scene().goodsShop, "itemList");
        int sell = list.getSelectedItemData().getSellPrice();
        press(KeyCodes.fire);
        press(KeyCodes.fire);
        assertEquals(slots, GameData.countEquipSlots());
        assertEquals(725 + sell, GameData.money);
        press(KeyCodes.back);
        assertEquals(0, scene().mode);
    }

    // J38: too little silver offers the buy-silver page; a full bag refuses.
    @Test
    public void j38bGoodsShopShortOfSilverAndFullBag() throws Exception {
        GameData.money = 10;
        int potions = ItemTable.countOf(1);
        scene().openStore("买道具", (byte) 1, "商店", (byte) 0);
        press(KeyCodes.fire);
        press(KeyCodes.fire);
        assertEquals("<0xffffff-0x000000>银两不够，是否便捷购买银两？</>", dialogText());
        press(KeyCodes.fire); // yes: the buy-silver page
        assertTrue(scene().subPageActive);
        assertNotNull(scene().buyMoneyPage);
        press(KeyCodes.back);
        assertFalse(scene().subPageActive);

        GameData.money = 1000;
        short room = GameData.baseStatMin;
        GameData.baseStatMin = (short) ItemTable.usedSlots();
        press(KeyCodes.fire);
        assertEquals("包裹中道具格子已满，无法购买，请及时清理", dialogText());
        dismissDialog();
        GameData.baseStatMin = room;
        assertEquals(potions, ItemTable.countOf(1));
        assertEquals(1000, GameData.money);
        press(KeyCodes.back);
        press(KeyCodes.back);
        assertNull(scene().goodsShop);
    }

    // J39: the buy-silver page shows the offer and its rewards; buying goes to payment, which ends unpaid.
    @Test
    public void j39BuyMoneyPage() throws Exception {
        GameData.money = 100;
        openSystemEntry("购买银两");
        final BuyMoneyPage page = scene().buyMoneyPage;
        assertTrue(scene().subPageActive);
        assertEquals(1, page.state);
        action(RIGHT); // the reward of the second purchase
        assertEquals(1, num(page, "ruleIndex"));
        fireUntil(() -> page.state == 3);
        assertNotNull(scene().paymentDialog);
        assertEquals("短信购买", label(focused()));
        press(KeyCodes.back); // leave the payment chooser
        assertEquals(1, page.state);
        assertNull(scene().paymentDialog);
        assertEquals("购买失败", toast());
        assertEquals(100, GameData.money);
        assertEquals(0, ShopScreen.savedShort);
        press(KeyCodes.back);
        assertFalse(scene().subPageActive);
        leaveMenu();
    }

    // J40: gift rewards — list, details, claim refused below the spending threshold.
    @Test
    public void j40GiftRewards() throws Exception {
        openSystemEntry("礼包奖励");
        assertEquals(7, scene().mode);
        assertEquals("2元奖励", BattleMenu.activePanel.getSelectedName());
        press(KeyCodes.fire); // details
        assertEquals(1, num(scene().giftScreen, "mode"));
        press(KeyCodes.fire); // claim
        assertEquals("抱歉！您的消费未达到该奖励，谢谢支持！", dialogText());
        dismissDialog();
        press(KeyCodes.back);
        press(KeyCodes.back);
        assertNull(scene().giftScreen);
        assertEquals(1, scene().mode);
        leaveMenu();
    }

    // J40: at the threshold a reward is granted once; an equipment row (type, id, count) gives count pieces.
    @Test
    public void j40bGiftClaimedOnce() throws Exception {
        int money = GameData.money;
        ShopScreen.totalSpent = 10; // as after paid purchases of 10 yuan
        try {
            openSystemEntry("礼包奖励");
            press(KeyCodes.fire);
            press(KeyCodes.fire);
            assertEquals("该奖励领取成功，谢谢支持！", dialogText());
            dismissDialog();
            assertEquals(money + 2000, GameData.money);
            press(KeyCodes.fire);
            assertEquals("抱歉！您已经领取了该奖励哦，谢谢支持！", dialogText());
            dismissDialog();
            assertEquals(money + 2000, GameData.money);
            press(KeyCodes.back);
            action(DOWN); // 10元奖励: 5000 silver, 2 × 106, function 1
            int equips = GameData.countEquipSlots();
            press(KeyCodes.fire);
            press(KeyCodes.fire);
            assertEquals("该奖励领取成功，谢谢支持！", dialogText());
            dismissDialog();
            assertEquals(equips + 2, GameData.countEquipSlots());
            press(KeyCodes.back);
            press(KeyCodes.back);
            leaveMenu();
        } finally {
            ShopScreen.totalSpent = 0;
        }
    }

    // J41: artifact upgrade — list, preview, upgrade for silver with progress.
    @Test
    public void j41Upgrade() throws Exception {
        GameData.addEquip(107, 0); // 轩辕剑, a 神器
        GameData.money = 5000;
        UpgradeScreen up = new UpgradeScreen(); // as the script's "upgrade" opens it
        scene().pendingAction = up;
        scene().mode = 3;
        up.open();
        assertEquals(1, num(up, "state"));
        Equipment sword = ((ItemList) get(up, "itemList")).getSelectedItemData();
        assertEquals(107, sword.itemId);
        int level = sword.level;
        int cost = 500 + 200 * level;
        press(KeyCodes.fire); // options: 升级
        press(KeyCodes.fire);
        assertEquals(2, num(up, "state")); // preview
        press(KeyCodes.fire);
        waitFor(() -> GameCanvas.instance.dialogShown, 10);
        assertEquals("<0xffffff-0x000000>升级成功</>", dialogText());
        assertEquals(level + 1, sword.level);
        assertEquals(5000 - cost, GameData.money);
        assertEquals(1, num(up, "state"));
        dismissDialog();
        press(KeyCodes.back);
        assertNull(scene().pendingAction);
        assertEquals(0, scene().mode);
    }

    // J42: a paid product through the SMS path ends unpaid ("购买失败"), nothing granted.
    @Test
    public void j42PaidProductSms() throws Exception {
        openSystemEntry("超值服务");
        final ShopScreen shop = scene().shopScreen;
        press(KeyCodes.fire);
        press(KeyCodes.fire); // 多倍经验, 2 yuan
        assertEquals(3, shop.state);
        assertEquals("短信购买", label(focused()));
        press(KeyCodes.fire);
        choose("确认购买"); // request 13 to the stand-in
        final LotteryScreen sms = (LotteryScreen) get(scene().paymentDialog, "smsPurchase");
        waitFor(() -> num(sms, "state") == 2, 10);
        assertEquals("5", get(sms, "lotteryResult"));
        waitFor(() -> "短信购买".equals(label(focused())), 10); // back to the chooser
        press(KeyCodes.back);
        assertEquals(0, shop.state);
        assertEquals("购买失败", toast());
        assertEquals(1, ShopScreen.battleExp[2]);
        assertEquals(0, ShopScreen.totalSpent);
        press(KeyCodes.back);
        press(KeyCodes.back);
        leaveMenu();
    }

    // J42 + J43: the coin path — register, log in, the purchase is refused; remember the password.
    @Test
    public void j43CoinAccountRegisterLoginRefused() throws Exception {
        openSystemEntry("超值服务");
        final ShopScreen shop = scene().shopScreen;
        press(KeyCodes.fire);
        press(KeyCodes.fire); // 多倍经验, 2 yuan
        choose("逍遥币购买");
        choose("注册账户");
        type("hero01"); // account
        action(DOWN);
        type("secret1"); // password
        action(DOWN);
        type("Hero"); // nickname
        action(DOWN);
        type("13800000000"); // phone
        choose("注册");
        waitFor(() -> "确认购买".equals(label(focused())), 10); // logged in
        assertEquals("Hero", get(account(), "nickname"));
        assertEquals("secret1", ((java.util.Hashtable) get(server, "accounts")).get("hero01"));
        choose("确认购买");
        waitFor(() -> "余额不足".equals(get(paymentForm(), "alertText")), 10);
        press(KeyCodes.fire); // close the message
        press(KeyCodes.back); // leave the account: back to the chooser, on the same button
        assertEquals("逍遥币购买", label(focused()));
        press(KeyCodes.back);
        assertEquals(0, shop.state);
        assertEquals("购买失败", toast());
        assertEquals(1, ShopScreen.battleExp[2]);

        // log in again with 记住密码: the record keeps the password
        press(KeyCodes.fire);
        choose("逍遥币购买");
        choose("登录账户");
        assertEquals("hero01", ((InputField) focused()).getText());
        action(DOWN);
        type("secret1");
        choose("记住密码");
        choose("登录");
        waitFor(() -> "确认购买".equals(label(focused())), 10); // logged in
        RecordStore rs = RecordStore.openRecordStore("coin_userinfo_record", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())));
        rs.closeRecordStore();
        assertTrue(in.readBoolean());
        assertEquals("hero01", in.readUTF());
        assertEquals("secret1", in.readUTF());
        press(KeyCodes.back);
        press(KeyCodes.back);
        assertEquals("购买失败", toast());
        press(KeyCodes.back);
        press(KeyCodes.back);
        leaveMenu();
    }

    // J43: a wrong password is refused by the stand-in.
    @Test
    public void j43bWrongPassword() throws Exception {
        openSystemEntry("超值服务");
        press(KeyCodes.fire);
        press(KeyCodes.fire);
        choose("逍遥币购买"); // the remembered account logs in by itself
        waitFor(() -> "确认购买".equals(label(focused())), 10); // logged in
        choose("切换账户");
        action(DOWN);
        type("wrong99");
        choose("登录");
        waitFor(() -> "账号或密码错误".equals(get(paymentForm(), "alertText")), 10);
        press(KeyCodes.fire);
        press(KeyCodes.back);
        press(KeyCodes.back);
        press(KeyCodes.back);
        assertEquals("购买失败", toast());
        press(KeyCodes.back);
        press(KeyCodes.back);
        leaveMenu();
    }

    // J43: a request with no reply times out after 60 s (status 2).
    @Test
    public void j43cTimeout() throws Exception {
        final int[] result = {-1};
        PayClient client = new PayClient() {
            public void onPayResult(int cmd, int status, String text) {
                result[0] = status;
            }
        };
        client.request = new NetPacket(client);
        client.request.command = 3;
        client.busy = true;
        TimeoutWatchdog watchdog = new TimeoutWatchdog(client);
        watchdog.lastActivity = System.currentTimeMillis() - 59000;
        new Thread(watchdog).start();
        sleep(200);
        assertEquals(-1, result[0]);
        waitFor(() -> result[0] == 2, 5);
        assertFalse(client.busy);
        assertFalse(client.request.claim()); // a late reply is dropped
    }
}
