import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle (J14, J16-J24): a new game, the field, battles started by touching a monster or by an
 * encounter, then driven with the keys. The game's random source is fixed (nextInt() = 50) so
 * that escapes succeed, reward cards show and encounters bring three wolves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {
    @BeforeClass
    public static void fixRandom() {
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 50;
            }
        };
    }

    static Scene scene() {
        return GameCanvas.instance.scene;
    }

    static BattleScene battle() {
        return scene().battle;
    }

    /** New game from the title (once), then walk right out of the town onto the field. */
    static Scene toField() {
        startGame();
        if (scene() == null || scene().tileMap == null) {
            waitForTitle();
            action(FIRE);
            for (int i = 0; i < 200 && GameCanvas.instance.titleMenu != null; i++) {
                action(FIRE);
                sleep(100);
            }
        }
        Scene s = scene();
        waitFor(100, new Cond() { boolean ok() { return scene().tileMap != null && scene().sceneState == 2; } });
        hold(RIGHT, 100, new Cond() { boolean ok() { return scene().tileMap.sceneId == 2; } });
        waitFor(100, new Cond() { boolean ok() { return scene().tileMap.sceneId == 2 && scene().sceneState == 2; } });
        return s;
    }

    abstract static class Cond {
        abstract boolean ok();
    }

    static boolean waitFor(int tenths, Cond c) {
        for (int i = 0; i < tenths && !c.ok(); i++) {
            sleep(100);
        }
        return c.ok();
    }

    /** Holds a direction key until the condition holds or the time runs out. */
    static boolean hold(int gameAction, int tenths, Cond c) {
        int code = GameCanvas.instance.getKeyCode(gameAction);
        for (int i = 0; i < tenths && !c.ok(); i++) {
            key(code, true);
            sleep(100);
        }
        key(code, false);
        return c.ok();
    }

    static final Cond IN_BATTLE = new Cond() { boolean ok() { return battle() != null; } };
    static final Cond WAITING = new Cond() {
        boolean ok() { return battle() != null && BattleScene.battleState == 2 && BattleScene.inputStep == 0; }
    };

    /** Walks about the encounter zone of the field until an encounter starts; waits for the first command. */
    static BattleScene encounter() {
        if (battle() != null && !waitFor(30, WAITING)) {
            finishBattle();
        }
        if (battle() == null) {
            toField();
            final BattleUnit l = GameData.party[0];
            hold(RIGHT, 60, new Cond() { boolean ok() { return l.posX >= 380 || battle() != null; } });
            hold(UP, 60, new Cond() { boolean ok() { return l.posY <= 150 || battle() != null; } });
            for (int i = 0; i < 20 && battle() == null; i++) {
                hold(i % 2 == 0 ? DOWN : UP, 6, IN_BATTLE);
            }
        }
        assertTrue(waitFor(100, WAITING));
        return battle();
    }

    /** Selects the command bar entry with LEFT / RIGHT. */
    static void command(int index) {
        while (BattleScene.commandIndex != index) {
            action(LEFT);
        }
    }

    static String toast() {
        return (String) GameCanvas.instance.overlay.content;
    }

    // J14: a map monster (妖狼) walks about its zone; touching it starts a battle against it.
    @Test
    public void j14_touchingMonsterStartsBattle() {
        toField();
        final BattleUnit wolf = scene().findUnit((short) 20);
        final int x = wolf.posX;
        assertTrue(waitFor(30, new Cond() { boolean ok() { return wolf.posX != x; } }));
        final BattleUnit l = GameData.party[0];
        hold(RIGHT, 20, new Cond() { boolean ok() { return l.posX >= 180 || battle() != null; } });
        hold(UP, 40, IN_BATTLE);
        assertNotNull(battle());
        assertEquals(20, battle().monsterUnits[0].id);
        assertEquals(20, scene().pendingUnit.id);
        assertEquals(2, scene().mode);
        assertTrue(waitFor(100, WAITING));
    }

    // J20/J21/J23: touching the boss (狼王): capture and escape are refused; the lost battle respawns
    // the party at the live-back point (scene 1, entry 0) with life again.
    @Test
    public void j14a_bossRefusesCaptureAndEscapeAndDefeatRespawns() {
        finishBattle();
        final BattleUnit l = GameData.party[0];
        hold(DOWN, 60, new Cond() { boolean ok() { return l.posY >= 400 || battle() != null; } });
        hold(RIGHT, 60, IN_BATTLE);
        assertTrue(waitFor(100, WAITING));
        assertEquals(1, battle().monsterUnits[0].monsterStats.boss);
        command(1);
        action(FIRE);
        action(FIRE);
        assertEquals("\u4e0d\u80fd\u5bf9Boss\u4f7f\u7528\u593a\u9b44", toast());
        assertFalse(battle().monsterUnits[0].monsterStats.dead);
        press(KeyCodes.back);
        command(5);
        action(FIRE);
        assertEquals("\u9003\u8dd1\u65e0\u6548", toast());
        assertNotNull(battle());
        BattleScene b = battle();
        for (int i = 0; i < b.heroUnits.length; i++) {
            b.heroUnits[i].attributes[3] = 1;
        }
        press('9');
        assertTrue(waitFor(100, new Cond() { boolean ok() { return BattleScene.battleState == 6; } }));
        action(FIRE);
        assertNull(battle());
        assertTrue(waitFor(100, new Cond() { boolean ok() { return scene().tileMap.sceneId == 1 && scene().sceneState == 2; } }));
        assertTrue(GameData.party[0].attributes[3] > 0);
    }


    // J14: an encounter zone starts a battle with three (random 50) non-boss monsters.
    @Test
    public void j14b_encounterZoneStartsBattle() {
        finishBattle();
        BattleScene b = encounter();
        assertNull(scene().pendingUnit);
        assertEquals(3, b.monsterUnits.length);
        assertEquals(20, b.monsterUnits[2].id);
    }

    // J16: command bar, plain attack on a chosen target, damage numbers, monsters act in turn.
    @Test
    public void j16_plainAttackOnChosenTarget() {
        BattleScene b = encounter();
        command(0);
        action(FIRE);
        assertEquals(1, BattleScene.inputStep);
        assertNull(b.menu.getSelectedAttack());
        action(FIRE);
        assertEquals(2, BattleScene.inputStep);
        action(DOWN);
        byte target = b.currentUnit.targetIds[0];
        int before = b.monsterUnits[target - 10].monsterStats.values[0];
        int shown = BattleScene.hitCount;
        BattleUnit hero = b.currentUnit;
        int rage = hero.rage;
        int heroLife = 0;
        for (int i = 0; i < b.heroUnits.length; i++) {
            heroLife += b.heroUnits[i].attributes[3];
        }
        action(FIRE);
        assertTrue(waitFor(50, WAITING));
        assertTrue(b.monsterUnits[target - 10].monsterStats.values[0] < before);
        assertTrue(BattleScene.hitCount > shown);
        assertTrue(hero.rage >= rage + 10);
        // The next hero attacks too; then the monsters take their turns.
        command(0);
        action(FIRE);
        action(FIRE);
        action(FIRE);
        assertTrue(waitFor(50, WAITING));
        int after = 0;
        for (int i = 0; i < b.heroUnits.length; i++) {
            after += b.heroUnits[i].attributes[3];
        }
        assertTrue("the monsters hit back", after < heroLife);
    }

    // J17: a skill from the list pays its MP cost; a single-target heal picks a hero.
    @Test
    public void j17_skillPaysMagic() {
        BattleScene b = encounter();
        // 云瑶 (role 2) has the heal 回春术: a single hero target.
        while (b.currentUnit.id != 2) {
            command(0);
            action(FIRE);
            action(FIRE);
            action(FIRE);
            assertTrue(waitFor(50, WAITING));
        }
        command(0);
        action(FIRE);
        Skill skill = null;
        for (int i = 0; i < 5 && (skill = b.menu.getSelectedAttack()) == null; i++) {
            action(DOWN);
        }
        assertNotNull("a skill in the list", skill);
        BattleUnit u = b.currentUnit;
        int cost = Skill.calcCost(u, (short) skill.skillId, skill.level, (byte) 1);
        int magic = u.attributes[5];
        action(FIRE);
        assertEquals(2, BattleScene.inputStep);
        assertEquals(2, Skill.getEffect(skill.skillId)[0]);
        assertEquals(0, u.targetIds[0]);
        action(FIRE);
        assertTrue(waitFor(50, new Cond() { boolean ok() { return battle() == null || BattleScene.battleState != 1; } }));
        assertEquals(magic - cost, u.attributes[5]);
    }

    // J18: an item on a hero; "不能对死者使用" on a dead one.
    @Test
    public void j18_itemOnHero() {
        BattleScene b = encounter();
        BattleUnit other = b.heroUnits[0] == b.currentUnit ? b.heroUnits[1] : b.heroUnits[0];
        int life = other.attributes[3];
        other.attributes[3] = 0;
        command(6);
        action(FIRE);
        assertEquals(3, BattleScene.inputStep);
        ItemTable stack = b.menu.getSelectedItemStack();
        assertEquals(1, ItemTable.getItemKind(stack.itemId));
        action(FIRE);
        assertEquals(4, BattleScene.inputStep);
        while (b.currentUnit.targetIds[0] != indexOf(b.heroUnits, other)) {
            action(DOWN);
        }
        action(FIRE);
        assertTrue(GameCanvas.instance.dialogShown);
        assertEquals(4, BattleScene.inputStep);
        action(FIRE);
        other.attributes[3] = life - 50;
        int count = ItemTable.countOf(stack.itemId);
        action(FIRE);
        assertTrue(waitFor(50, new Cond() { boolean ok() { return BattleScene.battleState != 2 || BattleScene.inputStep != 4; } }));
        assertTrue(waitFor(50, WAITING));
        assertEquals(count - 1, ItemTable.countOf(stack.itemId));
    }

    static int indexOf(BattleUnit[] units, BattleUnit u) {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == u) {
                return i;
            }
        }
        return -1;
    }

    // J19: the rage skill at 100 rage hits all monsters and takes the rage.
    @Test
    public void j19_rageOnAllMonsters() {
        BattleScene b = encounter();
        BattleUnit u = b.currentUnit;
        u.rage = 60;
        command(2);
        action(FIRE);
        assertEquals("\u6012\u6c14\u4e0d\u8db3", toast());
        u.rage = 100;
        int[] before = new int[b.monsterUnits.length];
        for (int i = 0; i < before.length; i++) {
            before[i] = b.monsterUnits[i].monsterStats.values[0];
        }
        action(FIRE);
        assertEquals(0, u.rage);
        waitFor(50, WAITING);
        for (int i = 0; i < before.length; i++) {
            assertTrue(before[i] == 0 || b.monsterUnits[i].monsterStats.values[0] < before[i]);
        }
    }

    // J20: capture (夺魄) a monster's soul with item 8.
    @Test
    public void j20_captureSoul() {
        BattleScene b = encounter();
        int count = ItemTable.countOf(8);
        command(1);
        action(FIRE);
        assertEquals(7, BattleScene.inputStep);
        BattleUnit target = b.monsterUnits[b.currentUnit.targetIds[0] - 10];
        action(FIRE);
        assertTrue(target.monsterStats.dead);
        assertEquals(count - 1, ItemTable.countOf(8));
        waitFor(50, new Cond() { boolean ok() { return battle() == null || BattleScene.battleState != 1; } });
    }

    // J21: escape by chance (random 50 of 66).
    @Test
    public void j21_escape() {
        encounter();
        command(5);
        action(FIRE);
        assertNull(battle());
        assertEquals(0, scene().mode);
        assertEquals(0, scene().guide.battleOutcome);
    }

    // J22: key 9 turns auto battle on; the heroes then act alone; 9 turns it off again.
    @Test
    public void j22_autoBattle() {
        BattleScene b = encounter();
        press('9');
        assertTrue(b.autoBattle);
        int life = 0;
        for (int i = 0; i < b.monsterUnits.length; i++) {
            life += b.monsterUnits[i].monsterStats.values[0];
        }
        sleep(1500);
        int after = 0;
        for (int i = 0; i < b.monsterUnits.length; i++) {
            after += b.monsterUnits[i].monsterStats.values[0];
        }
        assertTrue(after < life);
        waitFor(50, new Cond() { boolean ok() { return BattleScene.battleState == 1; } });
        press('9');
        assertFalse(b.autoBattle);
    }

    // J24: 买药品 opens the goods shop over the battle and sells potions; back returns to the battle.
    @Test
    public void j24_shopInBattle() {
        finishBattle();
        encounter();
        int potions = ItemTable.countOf(1);
        int money = GameData.money;
        command(3);
        action(FIRE);
        assertNotNull(scene().goodsShop);
        press(KeyCodes.fire); // 金创药, 50 each
        action(RIGHT); // quantity 2
        press(KeyCodes.fire);
        assertEquals(potions + 2, ItemTable.countOf(1));
        assertEquals(money - 100, GameData.money);
        press(KeyCodes.back);
        assertNull(scene().goodsShop);
        assertEquals(2, scene().mode);
    }

    // J24: "扫平全部敌人" goes to the paid offer, which answers unpaid: the monsters stay.
    @Test
    public void j24b_sweepOfferUnpaid() {
        BattleScene b = encounter();
        command(4);
        action(FIRE);
        assertEquals(6, scene().mode);
        assertNotNull(scene().shopScreen);
        for (int i = 0; i < 20 && scene().mode != 2; i++) {
            press(KeyCodes.back);
            if (GameCanvas.instance.dialogShown) {
                press(KeyCodes.fire);
            }
        }
        assertEquals(2, scene().mode);
        assertTrue(b.getAliveUnitIds().length > 0);
    }

    /** Plain attacks on the first monster until the battle is won. */
    static void winBattle() {
        for (int i = 0; i < 60 && battle() != null && BattleScene.battleState != 5; i++) {
            if (!waitFor(50, new Cond() { boolean ok() { return WAITING.ok() || BattleScene.battleState == 5; } })) {
                break;
            }
            if (BattleScene.battleState == 5) {
                break;
            }
            battle().currentUnit.attributes[3] = battle().currentUnit.calcLife(battle().currentUnit);
            command(0);
            action(FIRE);
            action(FIRE);
            action(FIRE);
        }
    }

    /** Ends a running battle by winning it and leaving the victory screens. */
    static void finishBattle() {
        if (battle() == null) {
            return;
        }
        winBattle();
        for (int i = 0; i < 5 && battle() != null; i++) {
            action(FIRE);
        }
    }

    // J23: victory gives experience at the bought rate and a level-up with its text, then reward
    // cards (with 战斗宝箱祝福, an equipment card), then the map.
    @Test
    public void j23_victoryLevelUpCardsAndBack() {
        BattleScene b = encounter();
        BattleUnit hero = b.heroUnits[0];
        hero.attributes[1] = hero.attributes[2] - 1;
        int level = hero.attributes[0];
        int exp = 0;
        for (int i = 0; i < b.monsterUnits.length; i++) {
            exp += b.monsterUnits[i].monsterStats.values[8];
        }
        BattleUnit other = b.heroUnits[1];
        other.attributes[1] = 0;
        other.attributes[2] = 100000;
        ShopScreen.battleExp[2] = 2;
        ShopScreen.extraRateLevel = 1;
        winBattle();
        assertEquals(5, BattleScene.battleState);
        assertTrue(hero.attributes[0] > level);
        assertEquals(2 * exp, other.attributes[1]);
        int slots = GameData.countEquipSlots();
        action(FIRE);
        assertEquals(10, BattleScene.battleState);
        assertFalse(b.menu.items[0].revealed);
        assertTrue(b.menu.items[3].isEquipment);
        action(DOWN);
        action(DOWN);
        action(DOWN);
        action(FIRE);
        assertTrue(b.menu.items[1].revealed && b.menu.items[2].revealed);
        assertEquals(slots + 1, GameData.countEquipSlots());
        ShopScreen.battleExp[2] = 1;
        ShopScreen.extraRateLevel = 0;
        action(FIRE);
        assertNull(battle());
        assertEquals(0, scene().mode);
        assertEquals(2, scene().sceneState);
    }

}
