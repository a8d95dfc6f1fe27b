import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** NPC talk, the script runner, quests and what scripts open, played in a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest extends GameHarness {

    @BeforeClass
    public static void newGame() {
        startGame();
        waitForTitle();
        action(FIRE);
        for (int i = 0; i < 600 && !onMap(); i++) {
            GameMenu menu = GameCanvas.instance.titleMenu;
            if (menu != null && menu.state == 7) {
                GameCanvas.instance.keyStates |= 1 << DOWN;
            } else if (menu != null && menu.state == 8) {
                GameCanvas.instance.keyStates = 0;
                action(FIRE);
            }
            sleep(50);
        }
        assertTrue("the first scene did not load", onMap());
        sleep(800);
    }

    static boolean onMap() {
        Scene s = GameCanvas.instance.scene;
        return GameCanvas.instance.titleMenu == null && s != null && s.sceneState == 2 && s.tileMap != null && s.loader == null;
    }

    static Scene scene() {
        return GameCanvas.instance.scene;
    }

    /** Puts the leader just above the NPC, facing him, and presses FIRE. */
    static void talkTo(int roleId) {
        BattleUnit npc = scene().findUnit((short) roleId);
        BattleUnit leader = GameData.party[0];
        leader.setPosition(npc.posX, npc.posY - 10);
        leader.setDirection(0);
        action(FIRE);
    }

    /** FIRE until the dialogue box shows the choice list (or closes). */
    static TextPanel untilChoice() {
        for (int i = 0; i < 40; i++) {
            TextPanel box = scene().dialogBox;
            if (box == null || !box.active || box.mode == TextPanel.MODE_CHOICE) {
                return box;
            }
            action(FIRE);
        }
        return scene().dialogBox;
    }

    /** Picks entry n of the open choice list. */
    static void choose(int n) {
        for (int i = 0; i < n; i++) {
            action(DOWN);
        }
        action(FIRE);
    }

    static String text(TextPanel box) {
        return box.lines[box.lineIndex];
    }

    // J11: the village head's talk pages through with his face and name; the choice's answer runs its branch.
    @Test
    public void a_talkPagesAndChoiceBranches() {
        talkTo(10);
        TextPanel box = scene().dialogBox;
        assertNotNull(box);
        assertTrue(box.active && scene().script.open);
        assertEquals(10, box.faceId);
        assertTrue(text(box).startsWith("10.城外山道"));
        assertEquals(0, scene().emotionAnim.getAction());
        box = untilChoice();
        assertEquals("再准备一下", box.choices[1]);
        // Back answers with the last entry
        press(KeyCodes.back);
        box = scene().dialogBox;
        assertTrue(text(box).startsWith("10.准备好了"));
        action(FIRE);
        action(FIRE);
        assertFalse(scene().script.open);
        assertEquals(-1, Task.findTaskIndex(GameData.tasks, 1));
    }

    // J12: the marker, accepting the quest, kills counting, handing in with the reward in the journal.
    @Test
    public void b_questAcceptKillsHandIn() {
        BattleUnit head = scene().findUnit((short) 10);
        assertNotNull("quest marker", head.taskMarker);
        talkTo(10);
        untilChoice();
        choose(0);
        assertTrue(Task.findTaskIndex(GameData.tasks, 1) >= 0);
        untilChoice();
        assertFalse(scene().script.open);
        for (int i = 0; i < 3; i++) {
            Task.addProgress((short) 20);
        }
        assertTrue(Task.isReady(1));
        scene().script.markNpcs();
        assertNotNull(head.taskMarker);
        int money = GameData.money;
        talkTo(10);
        TextPanel box = scene().dialogBox;
        assertTrue(text(box).startsWith("10.妖狼已除"));
        untilChoice();
        assertTrue("reward popup", GameCanvas.instance.dialogShown);
        assertEquals(money + 200, GameData.money);
        assertEquals(-1, Task.findTaskIndex(GameData.tasks, 1));
        assertTrue(TextUtil.contains(Task.rewardedIds, 1));
        for (int i = 0; i < 10 && GameCanvas.instance.dialogShown; i++) {
            action(FIRE);
        }
        sleep(200);
        assertFalse(scene().script.open);
        // the next talk offers the side quest
        talkTo(10);
        assertTrue(text(scene().dialogBox).startsWith("10.镇上的伤者"));
        untilChoice();
        choose(1);
        assertFalse(scene().script.open);
    }

    // J38 entry: the shopkeeper opens the goods shop; leaving it ends the script.
    @Test
    public void c_shopkeeperOpensGoodsShop() {
        talkTo(11);
        untilChoice();
        choose(0);
        ShopScreen2 shop = scene().goodsShop;
        assertNotNull(shop);
        assertEquals(1, shop.mode);
        assertEquals(1, shop.itemKey);
        press(KeyCodes.back);
        sleep(200);
        assertNull(scene().goodsShop);
        assertFalse(scene().script.open);
    }

    // J41 entry: the smith opens the upgrade screen with the artifact of the quest reward.
    @Test
    public void d_smithOpensUpgradeScreen() {
        talkTo(12);
        untilChoice();
        choose(0);
        assertTrue(scene().pendingAction instanceof UpgradeScreen);
        press(KeyCodes.back);
        sleep(200);
        assertNull(scene().pendingAction);
        assertTrue(text(scene().dialogBox).startsWith("12.欢迎再来"));
        action(FIRE);
        action(FIRE);
        assertFalse(scene().script.open);
    }

    // The script purchase (ShopScreen kind 22) answers unpaid and the script goes on with its unpaid branch.
    @Test
    public void e_scriptPurchaseUnpaidResumesScript() {
        talkTo(11);
        untilChoice();
        choose(4);
        assertEquals(6, scene().mode);
        assertEquals(1, ShopScreen.pendingItemId);
        assertNotNull(scene().paymentDialog);
        for (int i = 0; i < 6 && scene().mode == 6; i++) {
            press(KeyCodes.back);
        }
        assertEquals(0, scene().mode);
        assertTrue(text(scene().dialogBox).startsWith("11.下次再来"));
        assertFalse(TextUtil.contains(ShopScreen.ownedItems, 1));
        action(FIRE);
        action(FIRE);
        assertFalse(scene().script.open);
    }

    // Handing in a renown entry (type 3) goes through Task.submit: it stays in the journal, done.
    @Test
    public void f_handInRenownKeepsJournalEntry() {
        GameData.reputation = 10;
        scene().script.startTalk(null, new String[] {"handin=1001", "10.声望有成。"});
        Task entry = GameData.tasks[Task.findTaskIndex(GameData.tasks, 1001)];
        assertEquals(2, entry.status);
        assertTrue(GameCanvas.instance.dialogShown);
        for (int i = 0; i < 10 && GameCanvas.instance.dialogShown; i++) {
            action(FIRE);
        }
        sleep(200);
        assertTrue("the script goes on after the reward", text(scene().dialogBox).startsWith("10.声望"));
        action(FIRE);
        action(FIRE);
        assertFalse(scene().script.open);
    }
}
