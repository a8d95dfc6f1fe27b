/*
 * Handles two separate jobs that share no state. The static methods turn key presses during a
 * battle into commands, driven by the static BattleScene.battleState and BattleScene.inputStep:
 * handleKey routes each key to the handler for the current step, and each handler moves the step
 * forward (0 to 1 to 2 for skills, 0 to 3 to 4 for items, 0 to 7 for capture) or back. An instance
 * runs an account and purchase form on a GameForm: it loads saved credentials from a RecordStore
 * and shows one of five panels. It then sends login, register or buy packets through a Connection.
 * The GameForm constructor must run before init, and the static accessors at the end let other
 * classes in the package update the instance and redraw its panels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Instances hold the purchase session and the form widgets; the static battle methods read and
 * write only GameCanvas, BattleScene, GameData and related static state.
 */
public class AccountScreen implements EventListener {
    /**
     * Index of the panel last drawn by showPanel, 0 to 4 in the shown calls: 0 is an empty form, 1
     * purchase info, 2 login, 3 register, 4 result. handle branches on it, so it must change in
     * step with the widgets on screen.
     */
    private byte state;
    private Callback listener;
    private GameForm screen;
    private String gid;
    private String cid;
    private String pid;
    /**
     * Price after init's conversion; it is both shown and sent in the buy packet.
     */
    private int price;
    private String title;
    private String subtitle;
    private String message;
    /**
     * Chooses between the logged-in and logged-out button sets on panel 1 and decides whether the
     * buy button is checked in handle; forgetPassword clears it.
     */
    private boolean loggedIn;
    private String username;
    private String password;
    /**
     * When false, writeRecord stores only the flag and the username, and forgetPassword blanks the
     * in-memory password on leaving.
     */
    private boolean rememberPassword;
    private String nickname;
    private int balance;
    /**
     * Percentage of the price that is charged: 100 means no discount, 0 means free, and other
     * values such as 85 are shown as 8.5 and charge 85 percent.
     */
    private byte discount;
    private String resultText;
    /**
     * Name of the RecordStore holding the saved login; only the GameForm constructor assigns it.
     */
    private String recordName;
    /**
     * The widget fields below are rebuilt on every showPanel call, and handle compares commands
     * against whatever instances are current, so a field always refers to the latest panel that
     * created it.
     */
    private TextItem infoLabel;
    private Button buyButton;
    private Button switchButton;
    private Button registerButton;
    private TextItem accountLabel;
    private InputField accountField;
    private TextItem passwordLabel;
    private InputField passwordField;
    private CheckBox rememberBox;
    private Button loginButton;
    private TextItem resultLabel;
    private TextItem nicknameLabel;
    private InputField nicknameField;
    private InputField phoneField;
    private TextItem phoneLabel;
    private Button registerSubmit;
    private Button communityButton;
    private TextItem noticeLabel;
    private TextItem tipLabel;

    /**
     * Leaves every field at its default, including screen, recordName, username and password,
     * which the instance methods use.
     */
    public AccountScreen() {}

    /**
     * Does nothing unless a battle exists and its inputMode is 1. Every key first passes the
     * tutorial guide check, then is dispatched on BattleScene.battleState: 2 takes commands, 5 and
     * 6 close result screens, and 10 picks a reward.
     */
    public static void handleKey(int keyCode) {
        if (GameCanvas.instance.scene.battle == null) {
            return;
        }
        if (GameCanvas.instance.scene.battle.inputMode == 1) {
            // While the guide is active it demands one key, named by its label. Six fixed labels
            // are recognised: the first needs a fire key, the second the back key, and each of the
            // other four one direction key. A label matching none leaves correctKey false, so
            // every key is rejected. A right key turns the guide off and clears
            // BattleMenu.activeScreen, then falls through to normal handling.
            if (GameCanvas.instance.scene.guide.active) {
                boolean correctKey = false;
                if (GameCanvas.instance.scene.guide.label
                        .equals("\u5de6\u8f6f\u952e")) {
                    if (keyCode == KeyCodes.fire || keyCode == Canvas.FIRE) {
                        correctKey = true;
                    }
                } else if (GameCanvas.instance.scene.guide.label
                        .equals("\u53f3\u8f6f\u952e")) {
                    if (keyCode == KeyCodes.back) {
                        correctKey = true;
                    }
                } else if (GameCanvas.instance.scene.guide.label
                        .equals("\u4e0a")) {
                    if (keyCode == Canvas.UP) {
                        correctKey = true;
                    }
                } else if (GameCanvas.instance.scene.guide.label
                        .equals("\u4e0b")) {
                    if (keyCode == Canvas.DOWN) {
                        correctKey = true;
                    }
                } else if (GameCanvas.instance.scene.guide.label
                        .equals("\u5de6")) {
                    if (keyCode == Canvas.LEFT) {
                        correctKey = true;
                    }
                } else if (GameCanvas.instance.scene.guide.label
                        .equals("\u53f3")) {
                    if (keyCode == Canvas.RIGHT) {
                        correctKey = true;
                    }
                }
                // A wrong key shows the guide's own message and is consumed here, so the battle
                // never sees it.
                if (!correctKey) {
                    GameCanvas.instance.showMessage(
                            GameCanvas.instance.scene.guide.wrongKeyText, true);
                    return;
                } else {
                    GameCanvas.instance.scene.guide.active = false;
                    BattleMenu.activeScreen = null;
                }
            }
            // Key 9 first switches auto battle off; if the command menu is showing, the branch
            // further down switches it straight back on and attacks, so 9 acts as on in that menu
            // and as off everywhere else.
            if (keyCode == Canvas.KEY_NUM9) {
                if (GameCanvas.instance.scene.battle.autoBattle) {
                    GameCanvas.instance.scene.battle.autoBattle = false;
                }
            }
            // Scroll state is reset on every key that reaches battle handling.
            UiRenderer.resetScrollState();
            if (BattleScene.battleState == 2) {
                // Breaking out of this block skips the rest of the command logic, including the
                // lastCommand update, but still reaches the freeCost guide check after it.
                menuInput: {
                    if (BattleScene.inputStep == 0) {
                        if (keyCode != KeyCodes.fire && keyCode != Canvas.FIRE) {
                            // LEFT steps commandIndex up and RIGHT steps it down, both wrapping
                            // over the seven commands 0 to 6: LEFT from 6 gives 0 and RIGHT from 0
                            // gives 6. The cursor animation restarts at frame 0 on each move.
                            if (keyCode == Canvas.LEFT) {
                                GameCanvas.instance.scene.battle.commandCursor.setFrame(0);
                                if (BattleScene.commandIndex == 6) {
                                    BattleScene.commandIndex = 0;
                                } else {
                                    BattleScene.commandIndex++;
                                }
                            } else if (keyCode == Canvas.RIGHT) {
                                GameCanvas.instance.scene.battle.commandCursor.setFrame(0);
                                if (BattleScene.commandIndex == 0) {
                                    BattleScene.commandIndex = 6;
                                } else {
                                    BattleScene.commandIndex--;
                                }
                            } else if (keyCode == Canvas.KEY_NUM1) {
                                // Only in debug builds: key 1 sets values[0] of every monster to 0
                                // and adds task progress for each monster id. Key 0 sets
                                // attributes[3] of every hero to 0. Both then move the battle to
                                // state 1.
                                if (GameConfig.debug) {
                                    if (GameCanvas.instance.scene.battle.monsterUnits != null) {
                                        for (byte i = 0; i < GameCanvas.instance.scene.battle.monsterUnits.length; ++i) {
                                            GameCanvas.instance.scene.battle.monsterUnits[i].monsterStats.values[0] = 0;
                                            Task.addProgress(GameCanvas.instance.scene.battle.monsterUnits[i].monsterId);
                                        }
                                    }
                                    BattleScene.battleState = 1;
                                }
                            } else if (keyCode == Canvas.KEY_NUM0) {
                                if (GameConfig.debug) {
                                    if (GameCanvas.instance.scene.battle.heroUnits != null) {
                                        for (byte i = 0; i < GameCanvas.instance.scene.battle.heroUnits.length; ++i) {
                                            GameCanvas.instance.scene.battle.heroUnits[i].attributes[3] = 0;
                                        }
                                    }
                                    BattleScene.battleState = 1;
                                }
                            } else if (keyCode == Canvas.KEY_NUM9) {
                                // Key 9 in the command menu starts auto battle, attacks
                                // immediately and hands control to state 1.
                                GameCanvas.instance.scene.battle.autoBattle = true;
                                GameCanvas.instance.scene.battle.autoAttackNow();
                                BattleScene.battleState = 1;
                            }
                        } else if (GameCanvas.instance.scene.battle.currentUnit != null) {
                            // Command 0 opens the skill menu on the unit's remembered page. The
                            // page is forced to 0 under the guide's freeCost mode, or when the
                            // unit has no enabled combo, so the combo page is never opened empty.
                            if (BattleScene.commandIndex == 0) {
                                BattleScene.skillPage = GameCanvas.instance.scene.battle.currentUnit.skillPage;
                                if (GameCanvas.instance.scene.guide.freeCost) {
                                    BattleScene.skillPage = 0;
                                }
                                boolean hasSkill = false;
                                for (byte i = 0; GameCanvas.instance.scene.battle.currentUnit.battleCombos != null && i < GameCanvas.instance.scene.battle.currentUnit.battleCombos.length; ++i) {
                                    if (GameCanvas.instance.scene.battle.currentUnit.battleCombos[i].enabled) {
                                        hasSkill = true;
                                        break;
                                    }
                                }
                                if (!hasSkill) {
                                    BattleScene.skillPage = 0;
                                }
                                GameCanvas.instance.scene.battle.initSkillMenu();
                                BattleScene.inputStep = 1;
                            } else if (BattleScene.commandIndex == 6) {
                                GameCanvas.instance.scene.battle
                                        .initItemMenu();
                                BattleScene.inputStep = 3;
                            } else if (BattleScene.commandIndex == 5) {
                                boolean escaped = false;
                                String errorMsg = null;
                                if (GameCanvas.instance.scene.guide.cannotEscape
                                        || GameCanvas.instance.scene.battle.noEscape) {
                                    GameCanvas.instance.showMessage(
                                            "\u9003\u8dd1\u65e0\u6548", true);
                                    break menuInput;
                                }
                                // Despite the names, avgEnemySpeed ends up as the integer average
                                // of calcSpeedFinal over heroUnits, and avgAllySpeed as the
                                // integer average of values[6] over monsterUnits.
                                int avgEnemySpeed = 0;
                                int avgAllySpeed = 0;
                                for (int i = 0; i < GameCanvas.instance.scene.battle.heroUnits.length; ++i) {
                                    avgEnemySpeed += GameCanvas.instance.scene.battle.heroUnits[i]
                                            .calcSpeedFinal(GameCanvas.instance.scene.battle.heroUnits[i]);
                                }
                                avgEnemySpeed /= GameCanvas.instance.scene.battle.heroUnits.length;

                                for (byte i = 0; GameCanvas.instance.scene.battle.monsterUnits != null && i < GameCanvas.instance.scene.battle.monsterUnits.length; ++i) {
                                    avgAllySpeed += GameCanvas.instance.scene.battle.monsterUnits[i].monsterStats.values[6];
                                }
                                avgAllySpeed /= GameCanvas.instance.scene.battle.monsterUnits.length;

                                int escapeChance;
                                // Heroes slower on average than the monsters get 33, otherwise 66;
                                // equal averages take 66.
                                if (avgEnemySpeed < avgAllySpeed) {
                                    escapeChance = 33;
                                } else {
                                    escapeChance = 66;
                                }

                                // The roll falls in 0 to 99 and succeeds when it is at most the
                                // chance. A chance of 33 succeeds on 34 of the 100 values (0 to
                                // 33), and 66 on 67 of them.
                                int roll = Math.abs(GameCanvas.random
                                        .nextInt()) % 100;
                                if (roll <= escapeChance
                                        && !GameCanvas.instance.scene.battle.noEscape) {
                                    escaped = true;
                                } else {
                                    errorMsg = "\u9003\u8dd1\u5931\u8d25";
                                }

                                // A successful escape clears the battle, records outcome 0 and
                                // ends the battle. Any map unit that started it is set to
                                // MODE_WIN, deactivated and released so it does not chase again at
                                // once.
                                if (escaped) {
                                    GameCanvas.instance.scene.battle
                                            .clearBattleState();
                                    GameCanvas.instance.scene.guide.battleOutcome = 0;
                                    GameCanvas.instance.scene.endBattle();
                                    if (GameCanvas.instance.scene.pendingUnit != null) {
                                        GameCanvas.instance.scene.pendingUnit.chaseMode = BattleUnit.MODE_WIN;
                                        GameCanvas.instance.scene.pendingUnit.active = false;
                                        GameCanvas.instance.scene.pendingUnit = null;
                                    }
                                    break menuInput;
                                }
                                // A failed escape costs the turn: the message is shown, the unit's
                                // action timer and animation counters are zeroed, and the battle
                                // passes to state 1.
                                GameCanvas.instance.showMessage(
                                        errorMsg, true);
                                GameCanvas.instance.scene.battle.currentUnit.actionTimer = 0L;
                                GameCanvas.instance.scene.battle.currentUnit.frameIndex = 0;
                                GameCanvas.instance.scene.battle.currentUnit.frameTick = 0;
                                GameCanvas.instance.scene.battle.currentUnit.actionStep = 0;
                                BattleScene.battleState = 1;
                            } else if (BattleScene.commandIndex == 3) {
                                if (GameCanvas.instance.scene.guide.noShop) {
                                    GameCanvas.instance
                                            .showDialog(
                                                    "<0xffffff-0x000000>\u62b1\u6b49\uff0c\u6b64\u6218\u4e0d\u53ef\u8fdb\u5546\u5e97</>",
                                                    (byte) 0, 0);
                                    break menuInput;
                                }
                                GameCanvas.instance.scene
                                        .openStore("\u4e70\u9053\u5177", (byte) 20,
                                                "\u4e70\u836f\u54c1",
                                                (byte) 2);
                            } else if (BattleScene.commandIndex == 2) {
                                BattleUnit curRole = GameCanvas.instance.scene.battle.currentUnit;
                                if (curRole.rage >= 100
                                        && curRole.rageSkill.level > 0) {
                                    if (curRole.rageSkill != null) {
                                        curRole.targetIds = GameCanvas.instance.scene.battle
                                                .getAliveUnitIds();
                                    }

                                    curRole.rageSkill.extraData = curRole.targetIds;
                                    curRole.actionType = 6;
                                    GameCanvas.instance.scene.battle
                                            .confirmCommand();
                                    curRole.skillPage = BattleScene.skillPage;
                                    curRole.actionStage = 4;
                                    curRole.rage -= 100;
                                } else if (curRole.rage >= 100
                                        && curRole.rageSkill.level == 0) {
                                    GameCanvas.instance
                                            .showMessage(
                                                    "\u62b1\u6b49\uff0c\u6012\u6c14\u7b49\u7ea7\u5927\u4e8e0\u7ea7\u65f6\u624d\u80fd\u4f7f\u7528",
                                                    true);
                                } else if (curRole.rage < 100
                                        && curRole.rageSkill.level > 0) {
                                    GameCanvas.instance.showMessage(
                                            "\u6012\u6c14\u4e0d\u8db3", true);
                                } else {
                                    GameCanvas.instance
                                            .showMessage(
                                                    "\u6012\u6c14\u4e0d\u8db3\u4e14\u5f53\u524d\u7b49\u7ea7\u4e0d\u591f",
                                                    true);
                                }
                            } else if (BattleScene.commandIndex == 1) {
                                boolean hasAlly = false;
                                for (byte i = 0; i < GameCanvas.instance.scene.battle.monsterUnits.length; ++i) {
                                    if (!GameCanvas.instance.scene.battle.monsterUnits[i].monsterStats.dead
                                            && GameCanvas.instance.scene.battle.monsterUnits[i].monsterStats.values[0] > 0) {
                                        hasAlly = true;
                                        break;
                                    }
                                }
                                if (hasAlly) {
                                    BattleUnit curRole = GameCanvas.instance.scene.battle.currentUnit;
                                    // Monsters are addressed by id 10 plus their index in
                                    // monsterUnits, and heroes by their index from 0. The scan
                                    // starts at 10 and advances past monsters with values[0] at or
                                    // below 0, stopping at the last monster either way: with
                                    // monster 0 down and monster 1 up, the target becomes 11.
                                    curRole.targetIds = (new byte[] { 10 });
                                    while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0
                                            && curRole.targetIds[0] - 10 < GameCanvas.instance.scene.battle.monsterCount - 1) {
                                        ++curRole.targetIds[0];
                                    }
                                    System.out
                                            .println(new StringBuffer()
                                                    .append("con curRole.targetIndex[0] == ")
                                                    .append(curRole.targetIds[0])
                                                    .toString());
                                    // Step 7 hands later keys to handleCaptureKey.
                                    BattleScene.inputStep = 7;
                                } else {
                                    GameCanvas.instance.showMessage(
                                            "\u65e0\u53ef\u593a\u9b44\u7684\u602a",
                                            true);
                                }
                            } else if (BattleScene.commandIndex == 4) {
                                if (Config.comingSoon) {
                                    GameCanvas.instance
                                            .showDialog(
                                                    "\u62b1\u6b49\uff0c\u6682\u672a\u5f00\u653e",
                                                    (byte) 0, 0);
                                    break menuInput;
                                }
                                if (GameCanvas.instance.scene.guide.noShop) {
                                    GameCanvas.instance
                                            .showDialog(
                                                    "\u62b1\u6b49\uff0c\u6682\u4e0d\u53ef\u4f7f\u7528",
                                                    (byte) 0, 0);
                                    break menuInput;
                                }
                                GameCanvas.instance.scene
                                        .openConfirm(
                                                ShopScreen.itemTable[27][0],
                                                "\u662f\u5426\u7528\u5c3d\u5168\u8eab\u529f\u529b\u626b\u5e73\u5168\u90e8\u654c\u4eba\uff1f\uff08\u4ec5\u9650\u672c\u6b21\uff09",
                                                2, 1000,
                                                (byte) 2, (byte) 1);
                            }
                            // Remembers which command this unit used, for every fire that was not
                            // cut short by break menuInput.
                            if (GameCanvas.instance.scene.battle.currentUnit != null) {
                                GameCanvas.instance.scene.battle.currentUnit.lastCommand = BattleScene.commandIndex;
                            }
                        }
                    } else if (BattleScene.inputStep == 1) {
                        handleSelectKey(keyCode);
                    } else if (BattleScene.inputStep == 2) {
                        handleTargetKey(keyCode);
                    } else if (BattleScene.inputStep == 3) {
                        handleItemKey(keyCode);
                    } else if (BattleScene.inputStep == 4) {
                        handleItemTargetKey(keyCode);
                    } else if (BattleScene.inputStep == 7) {
                        handleCaptureKey(keyCode);
                    }
                }
                // In the guide's freeCost mode, if the key left the battle in any state other than
                // 1, 3 or 4, the guide is switched to mode 3.
                if (GameCanvas.instance.scene.guide.freeCost) {
                    if (BattleScene.battleState != 1
                            && BattleScene.battleState != 3
                            && BattleScene.battleState != 4) {
                        GameCanvas.instance.scene.guide.setMode(3);
                        return;
                    } else {
                        return;
                    }
                }
            } else if (BattleScene.battleState == 5
                    || BattleScene.battleState == 6) {
                if (keyCode != KeyCodes.fire && keyCode != Canvas.FIRE) {
                    if (GameCanvas.instance.scene.battle.battleLog != null) {
                        GameCanvas.instance.scene.battle.battleLog
                                .handleKey(keyCode);
                    }
                    return;
                } else {
                    GameCanvas.instance.scene.battle.clearBattleState();
                    GameCanvas.instance.scene.battle.battleLog = null;
                    // Inside a started challenge, a win advances the stage, resets the battle and
                    // drops the first row of the chain. Remaining rows trigger a dialog of type 1
                    // with id 23 that offers the next stage, numbered by challengeStage. An empty
                    // chain ends the challenge and resets the stage to 1.
                    if (BattleScene.battleState == 5) {
                        if (GameData.challengeStarted && GameData.challengeChain != null) {
                            ++GameData.challengeStage;
                            GameCanvas.instance.scene.battle.reset();
                            GameData.challengeChain = TextUtil
                                    .removeRowAt(GameData.challengeChain, 0);
                            if (GameData.challengeChain != null) {
                                final String msg = new StringBuffer()
                                        .append("<0xffffff-0x000000>\u662f\u5426\u8fdb\u5165\u7b2c")
                                        .append(GameData.challengeStage)
                                        .append("\u5173</>").toString();
                                GameCanvas.instance.showDialog(msg, (byte) 1,
                                        23);
                            } else {
                                GameCanvas.instance
                                        .showDialog(
                                                "<0xffffff-0x000000>\u6311\u6218\u6210\u529f</>",
                                                (byte) 0, 0);
                                GameData.challengeStage = 1;
                                GameData.challengeChain = null;
                            }
                        } else if (!GameCanvas.instance.scene.battle
                                .rollGift()) {
                            endWonBattle();
                        }
                    } else if (BattleScene.battleState == 6) {
                        GameData.challengeChain = null;
                        GameCanvas.instance.scene.guide.battleOutcome = -1;
                        if (GameCanvas.instance.scene.battle.noEscape
                                || GameCanvas.instance.scene.guide.cannotEscape) {
                            GameCanvas.instance.scene.endBattle();
                        } else {
                            Config.returnScene = GameData.liveBackPos;
                            GameData.currentSceneId = GameData.liveBackScene;
                            // unloadBeforeBattle decides the order: with it set, auto run is
                            // stopped before endBattle; without it, the game is resumed after
                            // endBattle.
                            if (GameConfig.unloadBeforeBattle) {
                                GameCanvas.instance.scene.autoRun = false;
                            }
                            GameCanvas.instance.scene.endBattle();
                            if (!GameConfig.unloadBeforeBattle) {
                                GameCanvas.instance.scene.resumeGame();
                            }
                            if (GameCanvas.instance.scene.pendingUnit != null) {
                                GameCanvas.instance.scene.pendingUnit.chaseMode = 0;
                                GameCanvas.instance.scene.pendingUnit = null;
                            }
                        }
                        GameCanvas.instance.scene.guide.setMode(0);
                    }
                    // Also unlocks the battle menu if it was left locked.
                    if (BattleMenu.inputLocked) {
                        BattleMenu.reset();
                    }
                }
            } else if (BattleScene.battleState == 10) {
                if (keyCode == KeyCodes.fire || keyCode == Canvas.FIRE) {
                    if (GameCanvas.instance.scene.battle.rewardShown) {
                        GameCanvas.instance.scene.battle.rewardShown = false;
                        endWonBattle();
                    } else {
                        GameCanvas.instance.scene.battle.rewardShown = true;
                        final ListEntry selectedEntry = GameCanvas.instance.scene.battle.menu
                                .getSelectedItem();
                        if (selectedEntry != null) {
                            for (byte i = 0; i < GameCanvas.instance.scene.battle.menu.items.length; ++i) {
                                GameCanvas.instance.scene.battle.menu.items[i].revealed = true;
                            }
                            selectedEntry.revealed = true;
                            // An entry grants equipment first, else an item stack, else money when
                            // the amount is positive; an entry matching none grants nothing.
                            if (selectedEntry.isEquipment && selectedEntry.equipment != null) {
                                GameData.addEquipItem(selectedEntry.equipment);
                            } else if (selectedEntry.isItem
                                    && selectedEntry.item != null) {
                                ItemTable.addStack(selectedEntry.item);
                            } else if (selectedEntry.isMoney
                                    && selectedEntry.amount > 0) {
                                GameData.addMoney(selectedEntry.amount);
                            }
                        }
                    }
                } else if (keyCode == Canvas.UP
                        || keyCode == Canvas.DOWN) {
                    // The cursor may move only before the rewards are revealed, so the granted
                    // entry cannot change afterwards.
                    if (!GameCanvas.instance.scene.battle.rewardShown) {
                        GameCanvas.instance.scene.battle.menu.handleKey(
                                keyCode, true);
                    }
                }
            }
        }
    }
    /**
     * Step 1, the skill list. Fire checks the cost and then chooses the default targets for a
     * combo, a single skill or a plain attack before moving to step 2. LEFT and RIGHT flip between
     * pages 1 and 2 through KeyHandler.cycleIndex and rebuild the menu; back returns to step 0.
     */
    private static void handleSelectKey(int keyCode) {
        if (keyCode == KeyCodes.fire || keyCode == Canvas.FIRE) {
            if (GameCanvas.instance.scene.battle.menu.getItemCount() <= 0) {
                GameCanvas.instance.showMessage("\u9009\u4e00\u6280\u80fd\u6216\u8fde\u6280", true);
                return;
            }
            BattleUnit curRole = GameCanvas.instance.scene.battle.currentUnit;
            Dialog dialog = GameCanvas.instance.scene.battle.menu.getSelectedCombo();
            if (dialog != null) {
                // The cost is cut by the unit's pearl bonus of kind 5, read as a percentage with
                // integer arithmetic: a cost of 50 and a bonus of 20 give 50 - 1000 / 100 = 40.
                // freeCost then zeroes it, and attributes[5] must cover the result.
                int cost = dialog.getCost(curRole);
                cost -= cost * Pearl.sumBonus(curRole, 5) / 100;
                if (GameCanvas.instance.scene.guide.freeCost) {
                    cost = 0;
                }
                if (curRole.attributes[5] < cost) {
                    GameCanvas.instance.showMessage(
                            new StringBuffer().append(BattleUnit.statNames[1])
                                    .append("\u4e0d\u8db3").toString(), true);
                    return;
                }
                // Target mode 1 starts on the first living monster using the same scan as capture;
                // any other mode takes every alive unit.
                if (dialog.getTargetMode(curRole) == 1) {
                    curRole.targetIds = new byte[]{10};
                    while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0
                            && curRole.targetIds[0] - 10 < GameCanvas.instance.scene.battle.monsterCount - 1) {
                        ++curRole.targetIds[0];
                    }
                } else {
                    curRole.targetIds = GameCanvas.instance.scene.battle.getAliveUnitIds();
                }
                BattleScene.inputStep = 2;
            } else {
                // No combo is selected, so the entry is either a single skill or, when
                // getSelectedAttack returns null, a plain attack.
                final Skill skill = GameCanvas.instance.scene.battle.menu.getSelectedAttack();
                if (skill != null) {
                    int cost = Skill.calcCost(curRole, skill.skillId,
                            skill.level, (byte) 1);
                    cost -= cost * Pearl.sumBonus(curRole, 5) / 100;
                    if (GameCanvas.instance.scene.guide.freeCost) {
                        cost = 0;
                    }
                    if (curRole.attributes[5] < cost) {
                        GameCanvas.instance.showMessage(
                                new StringBuffer()
                                        .append(BattleUnit.statNames[1])
                                        .append("\u4e0d\u8db3").toString(),
                                true);
                        return;
                    }
                    // Effect 1 aims at monsters: one monster for scope 1, all alive units
                    // otherwise. Effect 2 aims at heroes: hero 0 for scope 1, every hero index
                    // otherwise. Any other effect keeps the previous targetIds.
                    if (Skill.getEffect(skill.skillId)[0] == 1) {
                        if (skill.scope == 1) {
                            curRole.targetIds = new byte[]{10};
                            while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0
                                    && curRole.targetIds[0] - 10 < GameCanvas.instance.scene.battle.monsterCount - 1) {
                                ++curRole.targetIds[0];
                            }
                        } else {
                            curRole.targetIds = GameCanvas.instance.scene.battle.getAliveUnitIds();
                        }
                    } else if (Skill.getEffect(skill.skillId)[0] == 2) {
                        if (skill.scope == 1) {
                            curRole.targetIds = new byte[1];
                            curRole.targetIds[0] = (byte) 0;
                        } else {
                            curRole.targetIds = new byte[GameCanvas.instance.scene.battle.heroUnits.length];
                            for (int i = 0; i < GameCanvas.instance.scene.battle.heroUnits.length; ++i) {
                                curRole.targetIds[i] = (byte) i;
                            }
                        }
                    }
                    BattleScene.inputStep = 2;
                } else {
                    // A plain attack always starts on the first living monster.
                    curRole.targetIds = new byte[]{10};
                    while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0
                            && curRole.targetIds[0] - 10 < GameCanvas.instance.scene.battle.monsterCount - 1) {
                        ++curRole.targetIds[0];
                    }
                    BattleScene.inputStep = 2;
                }
            }
        } else if (keyCode == Canvas.LEFT
                || keyCode == Canvas.RIGHT) {
            BattleScene.skillPage = KeyHandler.cycleIndex(keyCode, 1, 2,
                    BattleScene.skillPage);
            GameCanvas.instance.scene.battle.initSkillMenu();
        } else if (keyCode == Canvas.UP
                || keyCode == Canvas.DOWN) {
            GameCanvas.instance.scene.battle.menu.handleKey(keyCode, true);
        } else if (keyCode == KeyCodes.back) {
            BattleScene.inputStep = 0;
        }
    }
    /**
     * Step 2, target choice. Fire commits the action with confirmCommand, and the actionType and
     * actionStage pairs differ by source: combo 4 and 3, skill 1 and 2, plain attack 0 and 1. UP
     * and DOWN move a single target; back returns to the skill list, step 1.
     */
    private static void handleTargetKey(int keyCode) {
        BattleUnit curRole = GameCanvas.instance.scene.battle.currentUnit;
        Dialog dialog = GameCanvas.instance.scene.battle.menu.getSelectedCombo();
        if (dialog != null) {
            if (keyCode == KeyCodes.fire || keyCode == Canvas.FIRE) {
                // A combo stores the menu position and the combo. Each of its skills with scope 1
                // gets the chosen target, and every other skill gets a fresh list of all alive
                // units.
                curRole.dialogIndex = GameCanvas.instance.scene.battle.menu.selectedIndex;
                curRole.chosenCombo = dialog;
                Skill[] skillList = curRole.chosenCombo.getSkills(curRole);
                if (skillList != null) {
                    for (byte i = 0; i < skillList.length; ++i) {
                        if (skillList[i].scope == 1) {
                            skillList[i].extraData = curRole.targetIds;
                        } else {
                            skillList[i].extraData = GameCanvas.instance.scene.battle
                                    .getAliveUnitIds();
                        }
                    }
                }
                curRole.actionType = 4;
                GameCanvas.instance.scene.battle.confirmCommand();
                curRole.skillPage = BattleScene.skillPage;
                curRole.actionStage = 3;
            } else if (keyCode == Canvas.UP) {
                // UP steps to the previous monster id, wrapping below 10 to the last id, and keeps
                // stepping while the monster has values[0] at or below 0. With 3 monsters (ids 10
                // to 12) and monster 2 down, UP from 10 goes to 12, is skipped, then lands on 11.
                // The loop ends only on a living monster.
                if (dialog.getTargetMode(curRole) == 1) {
                    --curRole.targetIds[0];
                    if (curRole.targetIds[0] < 10) {
                        curRole.targetIds[0] = (byte) (10 + GameCanvas.instance.scene.battle.monsterCount - 1);
                    }
                    while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0) {
                        --curRole.targetIds[0];
                        if (curRole.targetIds[0] < 10) {
                            curRole.targetIds[0] = (byte) (10 + GameCanvas.instance.scene.battle.monsterCount - 1);
                        }
                    }
                }
            } else if (keyCode == Canvas.DOWN) {
                // DOWN mirrors UP: it steps up and wraps past the last id to 10, skipping monsters
                // with values[0] at or below 0.
                if (dialog.getTargetMode(curRole) == 1) {
                    ++curRole.targetIds[0];
                    if (curRole.targetIds[0] - 10 > GameCanvas.instance.scene.battle.monsterCount - 1) {
                        curRole.targetIds[0] = (byte) 10;
                    }
                    while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0) {
                        ++curRole.targetIds[0];
                        if (curRole.targetIds[0] - 10 > GameCanvas.instance.scene.battle.monsterCount - 1) {
                            curRole.targetIds[0] = (byte) 10;
                        }
                    }
                }
            } else if (keyCode == KeyCodes.back) {
                BattleScene.inputStep = 1;
            }
        } else {
            Skill skill = GameCanvas.instance.scene.battle.menu.getSelectedAttack();
            if (skill != null) {
                if (keyCode == KeyCodes.fire || keyCode == Canvas.FIRE) {
                    if (skill.scope == 1) {
                        short skillId = skill.skillId;
                        // A single-target skill of effect 2 cannot be used on a hero whose
                        // attributes[3] is at or below 0; the key is rejected and the step stays
                        // at 2.
                        if (Skill.getEffect(skillId)[0] == 2
                                && GameCanvas.instance.scene.battle.heroUnits[curRole.targetIds[0]].attributes[3] <= 0) {
                            GameCanvas.instance
                                    .showMessage(
                                            "\u62b1\u6b49\uff0c\u4e0d\u80fd\u5bf9\u6b7b\u8005\u4f7f\u7528",
                                            true);
                            return;
                        }
                    }
                    curRole.skillIndex = GameCanvas.instance.scene.battle.menu.selectedIndex;
                    curRole.chosenSkill = skill;
                    curRole.chosenSkill.extraData = curRole.targetIds;
                    curRole.actionType = 1;
                    GameCanvas.instance.scene.battle.confirmCommand();
                    curRole.skillPage = BattleScene.skillPage;
                    curRole.actionStage = 2;
                } else if (keyCode == Canvas.UP) {
                    if (skill.scope == 1) {
                        short skillId = skill.skillId;
                        if (Skill.getEffect(skillId)[0] == 1) {
                            --curRole.targetIds[0];
                            if (curRole.targetIds[0] < 10) {
                                curRole.targetIds[0] = (byte) (10 + GameCanvas.instance.scene.battle.monsterCount - 1);
                            }
                            while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0) {
                                --curRole.targetIds[0];
                                if (curRole.targetIds[0] < 10) {
                                    curRole.targetIds[0] = (byte) (10 + GameCanvas.instance.scene.battle.monsterCount - 1);
                                }
                            }
                        } else if (Skill.getEffect(skillId)[0] == 2) {
                            --curRole.targetIds[0];
                            if (curRole.targetIds[0] < 0) {
                                curRole.targetIds[0] = (byte) (GameCanvas.instance.scene.battle.heroUnits.length - 1);
                            }
                        }
                    }
                } else if (keyCode == Canvas.DOWN) {
                    if (skill.scope == 1) {
                        short skillId = skill.skillId;
                        if (Skill.getEffect(skillId)[0] == 1) {
                            ++curRole.targetIds[0];
                            if (curRole.targetIds[0] - 10 > GameCanvas.instance.scene.battle.monsterCount - 1) {
                                curRole.targetIds[0] = (byte) 10;
                            }
                            while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0) {
                                ++curRole.targetIds[0];
                                if (curRole.targetIds[0] - 10 > GameCanvas.instance.scene.battle.monsterCount - 1) {
                                    curRole.targetIds[0] = (byte) 10;
                                }
                            }
                        } else if (Skill.getEffect(skillId)[0] == 2) {
                            ++curRole.targetIds[0];
                            if (curRole.targetIds[0] > GameCanvas.instance.scene.battle.heroUnits.length - 1) {
                                curRole.targetIds[0] = (byte) 0;
                            }
                        }
                    }
                } else if (keyCode == KeyCodes.back) {
                    BattleScene.inputStep = 1;
                }
            } else if (keyCode == KeyCodes.fire || keyCode == Canvas.FIRE) {
                curRole.skillIndex = GameCanvas.instance.scene.battle.menu.selectedIndex;
                curRole.actionType = 0;
                GameCanvas.instance.scene.battle.confirmCommand();
                curRole.skillPage = BattleScene.skillPage;
                curRole.actionStage = 1;
            } else if (keyCode == Canvas.UP) {
                --curRole.targetIds[0];
                if (curRole.targetIds[0] < 10) {
                    curRole.targetIds[0] = (byte) (10 + GameCanvas.instance.scene.battle.monsterCount - 1);
                }
                while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0) {
                    --curRole.targetIds[0];
                    if (curRole.targetIds[0] < 10) {
                        curRole.targetIds[0] = (byte) (10 + GameCanvas.instance.scene.battle.monsterCount - 1);
                    }
                }
            } else if (keyCode == Canvas.DOWN) {
                ++curRole.targetIds[0];
                if (curRole.targetIds[0] - 10 > GameCanvas.instance.scene.battle.monsterCount - 1) {
                    curRole.targetIds[0] = (byte) 10;
                }
                while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0) {
                    ++curRole.targetIds[0];
                    if (curRole.targetIds[0] - 10 > GameCanvas.instance.scene.battle.monsterCount - 1) {
                        curRole.targetIds[0] = (byte) 10;
                    }
                }
            } else if (keyCode == KeyCodes.back) {
                BattleScene.inputStep = 1;
            }
        }
    }

    /**
     * Step 3, the item list. Fire accepts only a stack with items left after this round's
     * reservations (count minus usedCount above 0), sets default targets by item kind and moves to
     * step 4. Back returns to the command menu.
     */
    private static void handleItemKey(int keyCode) {
        BattleUnit curRole = GameCanvas.instance.scene.battle.currentUnit;
        if (keyCode == KeyCodes.fire || keyCode == Canvas.FIRE) {
            final ItemTable selectedItem = GameCanvas.instance.scene.battle.menu.getSelectedItemStack();
            if (selectedItem != null && selectedItem.count - selectedItem.usedCount > 0) {
                // Kind 1 items aim at heroes: hero 0 for subkind 1, all heroes otherwise. Kind 2
                // items aim at monsters: the first living one for subkind 1, all alive units
                // otherwise. Any other kind keeps the previous targets.
                if (ItemTable.getItemKind(selectedItem.itemId) == 1) {
                    if (ItemTable.getItemSubKind(selectedItem.itemId) == 1) {
                        curRole.targetIds = new byte[1];
                        curRole.targetIds[0] = (byte) 0;
                    } else {
                        curRole.targetIds = new byte[GameCanvas.instance.scene.battle.heroUnits.length];
                        for (int i = 0; i < GameCanvas.instance.scene.battle.heroUnits.length; ++i) {
                            curRole.targetIds[i] = (byte) i;
                        }
                    }
                } else if (ItemTable.getItemKind(selectedItem.itemId) == 2) {
                    if (ItemTable.getItemSubKind(selectedItem.itemId) == 1) {
                        curRole.targetIds = new byte[]{10};
                        while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0
                                && curRole.targetIds[0] - 10 < GameCanvas.instance.scene.battle.monsterCount - 1) {
                            ++curRole.targetIds[0];
                        }
                    } else {
                        curRole.targetIds = GameCanvas.instance.scene.battle.getAliveUnitIds();
                    }
                }
                BattleScene.inputStep = 4;
            }
        } else if (keyCode == Canvas.UP
                || keyCode == Canvas.DOWN) {
            GameCanvas.instance.scene.battle.menu.handleKey(keyCode, true);
        }
        // Checked outside the chain above; the back key matches none of those branches, so the
        // result is the same.
        if (keyCode == KeyCodes.back) {
            BattleScene.inputStep = 0;
        }
    }

    /**
     * Step 4, item target. Fire asks GameData whether the item may be used on the current targets
     * and shows any error as a dialog without leaving the step. Otherwise it reserves one item by
     * raising usedCount and commits a type 2 action at stage 5. Nothing happens when
     * getTargetUnits returns null.
     */
    private static void handleItemTargetKey(int keyCode) {
        BattleUnit curRole = GameCanvas.instance.scene.battle.currentUnit;
        final ItemTable selectedItem = GameCanvas.instance.scene.battle.menu.getSelectedItemStack();
        if ((keyCode == KeyCodes.fire || keyCode == Canvas.FIRE)
                && selectedItem != null) {
            final BattleUnit[] allyUnits = GameCanvas.instance.scene.battle
                    .getTargetUnits();
            if (allyUnits != null) {
                final String error = GameData.getUseItemError(allyUnits,
                        selectedItem.itemId);
                if (error != null) {
                    GameCanvas.instance.showDialog(error, (byte) 0, 0);
                    return;
                }
                curRole.itemIndex = GameCanvas.instance.scene.battle.menu.selectedIndex;
                curRole.chosenItem = selectedItem;
                ++selectedItem.usedCount;
                curRole.actionType = 2;
                GameCanvas.instance.scene.battle.confirmCommand();
                curRole.actionStage = 5;
            }
        } else if (keyCode == Canvas.UP && selectedItem != null) {
            // Only single-target items (subkind 1) can move their target. Hero targets wrap over
            // indices 0 to the last hero without skipping downed heroes, while monster targets
            // skip those with values[0] at or below 0.
            if (ItemTable.getItemSubKind(selectedItem.itemId) == 1) {
                if (ItemTable.getItemKind(selectedItem.itemId) == 1) {
                    if (curRole.targetIds[0] > 0) {
                        --curRole.targetIds[0];
                    } else {
                        curRole.targetIds[0] = (byte) (GameCanvas.instance.scene.battle.heroUnits.length - 1);
                    }
                } else if (ItemTable.getItemKind(selectedItem.itemId) == 2) {
                    --curRole.targetIds[0];
                    if (curRole.targetIds[0] < 10) {
                        curRole.targetIds[0] = (byte) (10 + GameCanvas.instance.scene.battle.monsterCount - 1);
                    }
                    while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0) {
                        --curRole.targetIds[0];
                        if (curRole.targetIds[0] < 10) {
                            curRole.targetIds[0] = (byte) (10 + GameCanvas.instance.scene.battle.monsterCount - 1);
                        }
                    }
                }
            }
        } else if (keyCode == Canvas.DOWN && selectedItem != null) {
            if (ItemTable.getItemSubKind(selectedItem.itemId) == 1) {
                if (ItemTable.getItemKind(selectedItem.itemId) == 1) {
                    if (curRole.targetIds[0] < GameCanvas.instance.scene.battle.heroUnits.length - 1) {
                        ++curRole.targetIds[0];
                    } else {
                        curRole.targetIds[0] = (byte) 0;
                    }
                } else if (ItemTable.getItemKind(selectedItem.itemId) == 2) {
                    ++curRole.targetIds[0];
                    if (curRole.targetIds[0] - 10 > GameCanvas.instance.scene.battle.monsterCount - 1) {
                        curRole.targetIds[0] = (byte) 10;
                    }
                    while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0) {
                        ++curRole.targetIds[0];
                        if (curRole.targetIds[0] - 10 > GameCanvas.instance.scene.battle.monsterCount - 1) {
                            curRole.targetIds[0] = (byte) 10;
                        }
                    }
                }
            }
        } else if (keyCode == KeyCodes.back) {
            // Back returns to the item list, step 3.
            BattleScene.inputStep = 3;
        }
    }
    /**
     * Step 7, capture target. Fire on a monster whose boss flag is 1 is refused. Otherwise the
     * battle is flagged as ended and for redraw, and a type 7 action at stage 4 is committed.
     * Every bag stack with item id 8 loses one, and the target is marked dead.
     */
    private static void handleCaptureKey(int keyCode) {
        final BattleUnit curRole = GameCanvas.instance.scene.battle.currentUnit;
        if (keyCode == KeyCodes.fire || keyCode == Canvas.FIRE) {
            if (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.boss == 1) {
                GameCanvas.instance
                        .showMessage("\u4e0d\u80fd\u5bf9Boss\u4f7f\u7528\u593a\u9b44",
                                true);
            } else {
                GameCanvas.instance.scene.battle.battleEnded = true;
                GameCanvas.instance.scene.battle.needsRedraw = true;
                if (curRole.captureSkill != null) {
                    curRole.captureSkill.extraData = curRole.targetIds;
                }
                curRole.actionType = 7;
                GameCanvas.instance.scene.battle.confirmCommand();
                curRole.actionStage = 4;
                for (byte i = 0; i < GameData.bagItems.length; ++i) {
                    if (GameData.bagItems[i].itemId == 8) {
                        GameData.bagItems[i].count--;
                    }
                }
                GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.dead = true;
            }
        } else if (keyCode == Canvas.UP) {
            // Cycling here skips monsters that are marked dead as well as those with values[0] at
            // or below 0, so a monster already captured cannot be chosen again.
            curRole.targetIds[0]--;
            if (curRole.targetIds[0] < 10) {
                curRole.targetIds[0] = (byte) (10 + GameCanvas.instance.scene.battle.monsterCount - 1);
            }
            while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0
                    || GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.dead) {
                curRole.targetIds[0]--;
                if (curRole.targetIds[0] < 10) {
                    curRole.targetIds[0] = (byte) (10 + GameCanvas.instance.scene.battle.monsterCount - 1);
                }
            }
        } else if (keyCode == Canvas.DOWN) {
            curRole.targetIds[0]++;
            if (curRole.targetIds[0] - 10 > GameCanvas.instance.scene.battle.monsterCount - 1) {
                curRole.targetIds[0] = (byte) 10;
            }
            while (GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.values[0] <= 0
                    || GameCanvas.instance.scene.battle.monsterUnits[curRole.targetIds[0] - 10].monsterStats.dead) {
                curRole.targetIds[0]++;
                if (curRole.targetIds[0] - 10 > GameCanvas.instance.scene.battle.monsterCount - 1) {
                    curRole.targetIds[0] = (byte) 10;
                }
            }
        } else if (keyCode == KeyCodes.back) {
            BattleScene.inputStep = 0;
        }
    }

    /**
     * Closes a won battle: clears any challenge chain, records outcome 1, ends the battle and
     * returns the guide to mode 0. The map unit that triggered the battle is set to MODE_WIN,
     * deactivated and released.
     */
    public static void endWonBattle() {
        GameData.challengeChain = null;
        GameCanvas.instance.scene.guide.battleOutcome = 1;
        GameCanvas.instance.scene.endBattle();
        GameCanvas.instance.scene.guide.setMode(0);
        if (GameCanvas.instance.scene.pendingUnit != null) {
            GameCanvas.instance.scene.pendingUnit.chaseMode = BattleUnit.MODE_WIN;
            GameCanvas.instance.scene.pendingUnit.active = false;
            GameCanvas.instance.scene.pendingUnit = null;
        }
    }

    /**
     * 打开购买界面
     * @param price 价格
     * @param title 标题
     * @param subtitle 副标题
     * @param message 提示信息
     * @param listener 结果回调
     */
    public void init(final int price, final String title, final String subtitle, final String message, final Callback listener) {
        // Prices of 100 or more are divided by 10 with integer division and smaller ones
        // multiplied by 10: 155 becomes 15, 5 becomes 50.
        if (price >= 100) {
            this.price = price / 10;
        } else {
            this.price = price * 10;
        }
        this.title = title;
        this.subtitle = subtitle;
        this.message = message;
        this.listener = listener;
        RecordStore rs = null;
        byte[] record = null;
        try {
            // Opens the store without creating it. Only the first enumerated record is read;
            // writeRecord leaves one record in the store, so that is the saved login. A missing
            // store or any store error is ignored, and the current username and password are kept.
            rs = RecordStore.openRecordStore(this.recordName, false);
            if (rs != null) {
                final RecordEnumeration re = rs.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    final int id = re.nextRecordId();
                    record = rs.getRecord(id);
                }
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException e) {
        }
        try {
            // The record layout must match writeRecord: a boolean flag, the username, and the
            // password only when the flag is true.
            if (record != null) {
                final ByteArrayInputStream bais = new ByteArrayInputStream(record);
                final DataInputStream dis = new DataInputStream(bais);
                this.rememberPassword = dis.readBoolean();
                this.username = dis.readUTF();
                if (this.rememberPassword) {
                    this.password = dis.readUTF();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shows the purchase panel first, then logs in automatically when both a username and a
        // password are known, for example from a record saved with the remember flag.
        this.showPanel((byte) 1);
        if (!this.username.equals("") && !this.password.equals("")) {
            this.sendRequest((short) 3);
        }
    }
    /**
     * Reacts to a command on whichever panel is current, chosen by state. Panel 1 handles back,
     * the community link and the account buttons. Panels 2 and 3 open field editors and submit
     * login or registration, and panel 4 only accepts back. Each exit to the game reports to the
     * listener exactly once: 1 after back on panel 1, 0 after back on panel 4.
     */
    public void handle(final Command2 cmd) {
        if (this.state == 1) {
            // Leaving from the purchase panel logs out, keeping the password only if it is
            // remembered. It then blanks the form and reports a failed purchase with code 1.
            if (cmd.equals(this.screen.getBackCommand())) {
                this.forgetPassword();
                this.showPanel((byte) 0);
                this.listener.onPurchaseResult(1, "\u8d2d\u4e70\u5931\u8d25");
            }
            // Asks the platform to open the community page through the MIDlet; a
            // ConnectionNotFoundException is only printed.
            if (cmd.equals(this.communityButton)) {
                try {
                    this.screen.getMidlet().platformRequest("http://wap.coinshop.example");
                    return;
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                    return;
                }
            }
            // The buy button exists only in the logged-in layout of panel 1; both layouts share
            // the switch and register buttons.
            if (this.loggedIn) {
                if (cmd.equals(this.buyButton)) {
                    this.sendRequest((short) 5);
                } else if (cmd.equals(this.switchButton)) {
                    this.showPanel((byte) 2);
                } else if (cmd.equals(this.registerButton)) {
                    this.showPanel((byte) 3);
                }
            } else if (cmd.equals(this.switchButton)) {
                this.showPanel((byte) 2);
            } else if (cmd.equals(this.registerButton)) {
                this.showPanel((byte) 3);
            }
        } else if (this.state == 2) {
            if (cmd.equals(this.accountField)) {
                this.accountField.openEditor();
            } else if (cmd.equals(this.passwordField)) {
                this.passwordField.openEditor();
            } else if (cmd.equals(this.rememberBox)) {
                // The flag and the checkbox are flipped together; the flag is saved only when
                // writeRecord runs later.
                this.rememberPassword = !this.rememberPassword;
                this.rememberBox.setChecked(this.rememberPassword);
            } else if (cmd.equals(this.loginButton)) {
                // Both fields must be non-empty. The typed values replace username and password
                // before the login request reads them.
                if (this.accountField.getText().equals("") || this.passwordField.getText().equals("")) {
                    this.screen.showAlert("\u8bf7\u8f93\u5165\u60a8\u7684\u8d26\u53f7\u548c\u5bc6\u7801");
                    return;
                }
                this.username = this.accountField.getText();
                this.password = this.passwordField.getText();
                this.sendRequest((short) 3);
            } else if (cmd.equals(this.screen.getBackCommand())) {
                this.showPanel((byte) 1);
            }
        } else if (this.state == 3) {
            if (cmd.equals(this.accountField)) {
                this.accountField.openEditor();
            } else if (cmd.equals(this.passwordField)) {
                this.passwordField.openEditor();
            } else if (cmd.equals(this.phoneField)) {
                this.phoneField.openEditor();
            } else if (cmd.equals(this.nicknameField)) {
                this.nicknameField.openEditor();
            } else if (cmd.equals(this.registerSubmit)) {
                final String accountText = this.accountField.getText();
                final String passwordText = this.passwordField.getText();
                final String phoneText = this.phoneField.getText();
                // Registration needs a non-empty account, password and phone. The account must be
                // 2 to 15 characters, the password 6 to 15, and the phone digits 0 to 9 only. The
                // nickname is not checked and may be empty.
                if (accountText.equals("") || passwordText.equals("") || phoneText.equals("")) {
                    this.screen.showAlert("\u8bf7\u8f93\u5165\u60a8\u7684\u8d26\u53f7\u3001\u5bc6\u7801\u548c\u624b\u673a\u53f7\u7801");
                    return;
                }
                if (accountText.length() < 2 || accountText.length() > 15) {
                    this.screen.showAlert("\u8d26\u53f7\u957f\u5ea6\u5fc5\u987b\u57282\u523015\u4f4d\u4e4b\u95f4");
                    return;
                }
                if (passwordText.length() < 6 || passwordText.length() > 15) {
                    this.screen.showAlert("\u5bc6\u7801\u957f\u5ea6\u5fc5\u987b\u57286\u523015\u4f4d\u4e4b\u95f4");
                    return;
                }
                boolean allDigits = true;
                for (short i = 0; i < phoneText.length(); ++i) {
                    if (phoneText.charAt(i) < '0' || phoneText.charAt(i) > '9') {
                        allDigits = false;
                        break;
                    }
                }
                if (!allDigits) {
                    this.screen.showAlert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7\u7801");
                    return;
                }
                this.sendRequest((short) 4);
            } else if (cmd.equals(this.screen.getBackCommand())) {
                this.showPanel((byte) 1);
            }
        } else if (this.state == 4 && cmd.equals(this.screen.getBackCommand())) {
            // Leaving the result panel logs out like panel 1 does, but reports success with code
            // 0.
            this.forgetPassword();
            this.showPanel((byte) 0);
            this.listener.onPurchaseResult(0, "\u8d2d\u4e70\u6210\u529f");
        }
    }
        /**
         * Reads cid, gid and pid from the MIDlet's application properties, replacing a missing or
         * empty value with a fixed default. Empty username and password let init's comparisons
         * run. Panel 0 leaves the form empty apart from its commands.
         */
        public AccountScreen(final GameForm screen) {
        recordName = "coin_userinfo_record";
        this.screen = screen;
        cid = screen.getMidlet().getAppProperty("cid");
        gid = screen.getMidlet().getAppProperty("gid");
        pid = screen.getMidlet().getAppProperty("pid");
        if (cid == null || cid.equals("")) {
            cid = "YOUR_CHANNEL_ID";
        }
        if (gid == null || gid.equals("")) {
            gid = "YOUR_GAME_ID";
        }
        if (pid == null || pid.equals("")) {
            pid = "YOUR_PRODUCT_ID";
        }
        username = "";
        password = "";
        showPanel((byte) 0);
    }
        /**
         * state is set before anything is built, so handle matches the panel being drawn. Every
         * call clears the form and creates fresh widgets, so earlier field text is lost unless it
         * was copied into the instance fields first.
         */
        private void showPanel(byte index) {
        state = index;
        screen.clear();
        StringBuffer sb = new StringBuffer();
        if (index == 1) {
            sb.append(message);
            sb.append("\n ");

            // The logged-in summary shows the nickname, or the username when the nickname is
            // empty, then the balance, the price, the discount and the discounted price.
            if (loggedIn) {
                sb.append(new StringBuffer().append("\n\u7528\u6237\uff1a")
                        .append(nickname.equals("") ? username : nickname)
                        .toString());
                sb.append(new StringBuffer()
                        .append("\n\u8d26\u6237\u91d1\u989d\uff1a")
                        .append(balance)
                        .append(" \u900d\u9065\u5e01")
                        .toString());
                sb.append(new StringBuffer()
                        .append("\n\u8d2d\u4e70\u539f\u4ef7\uff1a")
                        .append(price)
                        .append(" \u900d\u9065\u5e01")
                        .toString());
                String s = "";
                // The discount text is built from the percentage: 100 and 0 use fixed texts.
                // Otherwise 85 gives 8 and .5, while 80 gives 8 with no decimal part because 80 %
                // 10 is 0.
                if (discount == 100) {
                    s = "\u65e0\uff08\u6b32\u4eab\u53d7\u6298\u6263\uff0c\u767b\u5f55\u5b98\u65b9\u7f51\u7ad9wap.coinshop.example\u54a8\u8be2\uff09";
                } else if (discount == 0) {
                    s = "\u514d\u8d39\u8d2d\u4e70";
                } else {
                    s = new StringBuffer().append(discount / 10)
                            .append(discount % 10 > 0 ? "." + discount % 10
                                    : "")
                            .append(" \u6298\uff08\u6b32\u4eab\u53d7\u66f4\u591a\u6298\u6263\uff0c\u767b\u5f55\u5b98\u65b9\u7f51\u7ad9wap.coinshop.example\u54a8\u8be2\uff09")
                            .toString();
                }
                sb.append(new StringBuffer().append("\n\u4eab\u53d7\u6298\u6263\uff1a")
                        .append(s).toString());
                // Discounted price is price * discount / 100 in integers: price 30 at discount 85
                // gives 2550 / 100 = 25.
                sb.append(new StringBuffer()
                        .append("\n\u6298\u540e\u4ef7\u683c\uff1a")
                        .append(price * discount / 100)
                        .append(" \u900d\u9065\u5e01")
                        .toString());
                sb.append("\n(1\u5143 = 10\u900d\u9065\u5e01)");
                sb.append("\n ");
            }

            infoLabel = new TextItem(sb.toString(), "\n");
            screen.append(infoLabel);

            if (loggedIn) {
                buyButton = new Button("\u786e\u8ba4\u8d2d\u4e70");
                switchButton = new Button("\u5207\u6362\u8d26\u6237");
                registerButton = new Button("\u6ce8\u518c\u65b0\u8d26\u6237");
                screen.append(buyButton);
                screen.append(switchButton);
                screen.append(registerButton);
            } else {
                switchButton = new Button("\u767b\u5f55\u8d26\u6237");
                registerButton = new Button("\u6ce8\u518c\u8d26\u6237");
                screen.append(switchButton);
                screen.append(registerButton);
            }
            tipLabel = new TextItem("\u53ef\u4ee5\u4f7f\u7528\u900d\u9065\u793e\u533awap.coinshop.example\u8d26\u53f7\u767b\u5f55\u3002", null);
            screen.append(tipLabel);
            communityButton = new Button("\u8fdb\u5165\u900d\u9065\u793e\u533a");
            screen.append(communityButton);
        } else if (index == 2) {
            accountLabel = new TextItem("\u8d26\u53f7\uff1a", null);
            // The login fields are prefilled from the current username and password, so a
            // remembered password appears already typed.
            accountField = new InputField((byte) 0, username, "\u8d26\u53f7");
            passwordLabel = new TextItem("\u5bc6\u7801\uff1a", null);
            passwordField = new InputField((byte) 1, password, "\u5bc6\u7801");
            rememberBox = new CheckBox("\u8bb0\u4f4f\u5bc6\u7801");
            rememberBox.setChecked(rememberPassword);
            loginButton = new Button("\u767b\u5f55");

            screen.append(accountLabel);
            screen.append(accountField);
            screen.append(passwordLabel);
            screen.append(passwordField);
            screen.append(rememberBox);
            screen.append(loginButton);
        } else if (index == 3) {
            accountLabel = new TextItem("\u8d26\u53f7\uff1a(\u957f\u5ea62\u523015\u4f4d)", null);
            // Registration fields always start empty.
            accountField = new InputField((byte) 0, "", "\u8d26\u53f7");
            passwordLabel = new TextItem("\u5bc6\u7801\uff1a(\u957f\u5ea66\u523015\u4f4d)", null);
            passwordField = new InputField((byte) 1, "", "\u5bc6\u7801");
            nicknameLabel = new TextItem("\u6635\u79f0\uff1a", null);
            nicknameField = new InputField((byte) 0, "", "\u6635\u79f0");
            phoneLabel = new TextItem("\u7535\u8bdd\u53f7\u7801\uff1a", null);
            phoneField = new InputField((byte) 0, "", "\u7535\u8bdd\u53f7\u7801");
            noticeLabel = new TextItem("\u6ce8\uff1a\u4e0d\u8981\u8d77\u201c\u6e38\u5ba2\u201d\u3001\u201c\u7ba1\u7406\u5458\u201d\u3001\u201c\u7248\u4e3b\u201d\u7b49\u4f1a\u5f15\u8d77\u6df7\u4e71\u7684\u7528\u6237\u540d\uff0c\u8bf7\u586b\u5199\u771f\u5b9e\u7535\u8bdd\u53f7\u7801\u3002", null);
            registerSubmit = new Button("\u6ce8\u518c");

            screen.append(accountLabel);
            screen.append(accountField);
            screen.append(passwordLabel);
            screen.append(passwordField);
            screen.append(nicknameLabel);
            screen.append(nicknameField);
            screen.append(phoneLabel);
            screen.append(phoneField);
            screen.append(noticeLabel);
            screen.append(registerSubmit);
        } else if (index == 4) {
            sb.append(resultText);
            sb.append("\n\u8bf7\u6309\u201c\u8fd4\u56de\u201d\u56de\u5230\u6e38\u620f");

            resultLabel = new TextItem(sb.toString(), "\n");
            screen.append(resultLabel);
        }

        // The result panel leaves the left command label empty so only back is offered; every
        // other panel offers confirm and back.
        if (index == 4) {
            screen.setCommands("", "\u8fd4\u56de");
        } else {
            screen.setCommands("\u786e\u8ba4", "\u8fd4\u56de");
        }
    }

    /**
     * Builds one packet per request over a new Connection bound to this instance. The payload
     * starts with the command as a short, then the fields in a fixed order that any reader must
     * expect. Commands 5 (buy), 3 (login) and 4 (register) are known; any other value is only
     * printed.
     */
    private void sendRequest(final short command) {
        final Connection conn = new Connection(this);
        if (command == 5) {
            final String temp_username = this.username;
            final String temp_password = this.password;
            final String temp_gid = this.gid;
            final String temp_cid = this.cid;
            final String temp_pid = this.pid;
            final String temp_title = this.title;
            final String temp_subtitle = this.subtitle;
            final int temp_price = this.price;
            final Connection temp_conn = conn;
            final NetPacket packet = new NetPacket(temp_conn);
            packet.connection = temp_conn;
            packet.command = 5;
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            try {
                // Buy sends username, password, gid, title and price as plain fields, then cid,
                // pid and subtitle passed through TextUtil.encode.
                dos.writeShort(packet.command);
                dos.writeUTF(temp_username);
                dos.writeUTF(temp_password);
                dos.writeUTF(temp_gid);
                dos.writeUTF(temp_title);
                dos.writeInt(temp_price);
                dos.writeUTF(TextUtil.encode(temp_cid));
                dos.writeUTF(TextUtil.encode(temp_pid));
                dos.writeUTF(TextUtil.encode(temp_subtitle));
            } catch (IOException e) {
                e.printStackTrace();
            }
            packet.payload = bos.toByteArray();
            // The wait box goes up before the request leaves, so a quick reply replaces it.
            this.screen.showWait("\u8d2d\u4e70\u4e2d\uff0c\u8bf7\u7a0d\u5019");
            packet.send();
        } else if (command == 3) {
            final String temp_username = this.username;
            final String temp_password = this.password;
            final Connection temp_conn = conn;
            final NetPacket packet = new NetPacket(temp_conn);
            packet.connection = temp_conn;
            packet.command = 3;
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            try {
                // Login sends only the current username and password.
                dos.writeShort(packet.command);
                dos.writeUTF(temp_username);
                dos.writeUTF(temp_password);
            } catch (IOException e) {
                e.printStackTrace();
            }
            packet.payload = bos.toByteArray();
            this.screen.showWait("\u767b\u5f55\u4e2d\uff0c\u8bf7\u7a0d\u5019");
            packet.send();
        } else if (command == 4) {
            // Registration reads the fields straight from the register panel's widgets, so it
            // depends on panel 3 being the last one built.
            final String accountText = this.accountField.getText();
            final String passwordText = this.passwordField.getText();
            final String phoneText = this.phoneField.getText();
            final String nicknameText = this.nicknameField.getText();
            final Connection temp_conn = conn;
            final NetPacket packet = new NetPacket(temp_conn);
            packet.connection = temp_conn;
            packet.command = 4;
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeShort(packet.command);
                dos.writeUTF(accountText);
                dos.writeUTF(passwordText);
                dos.writeUTF(TextUtil.encode(phoneText));
                dos.writeUTF(TextUtil.encode(nicknameText));
            } catch (IOException e) {
                e.printStackTrace();
            }
            packet.payload = bos.toByteArray();
            this.screen.showWait("\u6ce8\u518c\u4e2d\uff0c\u8bf7\u7a0d\u5019");
            packet.send();
        } else {
            System.out.println(new StringBuffer().append("\u8054\u7f51\u8bf7\u6c42\u7c7b\u578b\u9519\u8bef\uff1a")
                    .append(command).toString());
        }
    }

    /**
     * Logs out only if logged in. Without the remember flag, the password is blanked and the
     * record rewritten, so the saved copy keeps just the flag and the username.
     */
    private void forgetPassword() {
        if (this.loggedIn) {
            if (!this.rememberPassword) {
                this.password = "";
                this.writeRecord();
            }
            this.loggedIn = false;
        }
    }

    /**
     * Deleting and recreating the store empties it, so the single added record is the one init
     * reads back. It is written in the same layout init parses: flag, username, and password only
     * when remembered.
     */
    private void writeRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(this.recordName, true);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(this.recordName);
            rs = RecordStore.openRecordStore(this.recordName, true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(this.rememberPassword);
            dos.writeUTF(this.username);
            if (this.rememberPassword) {
                dos.writeUTF(this.password);
            }
            final byte[] data = bos.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 供 Connection 回调使用的访问方法
    static GameForm getScreen(AccountScreen accountScreen) {
        // Returns the form this instance draws on.
        return accountScreen.screen;
    }

    static void setLoggedIn(AccountScreen accountScreen, boolean loggedIn) {
        // Marks the account as logged in, which switches panel 1 to show account details and the
        // buy button.
        accountScreen.loggedIn = true;
    }

    static void setNickname(AccountScreen accountScreen, String nickname) {
        // Sets the nickname shown on panel 1; an empty value makes the panel fall back to the
        // username.
        accountScreen.nickname = nickname;
    }

    static void setBalance(AccountScreen accountScreen, int balance) {
        // Sets the balance shown on panel 1.
        accountScreen.balance = balance;
    }

    static void setDiscount(AccountScreen accountScreen, byte discount) {
        // Sets the discount percentage that panel 1 uses for its text and the discounted price.
        accountScreen.discount = discount;
    }

    static void showPanel(AccountScreen accountScreen, byte index) {
        // Redraws the form as the given panel and updates state, the same as the private method.
        accountScreen.showPanel(index);
    }

    static void writeRecord(AccountScreen accountScreen) {
        // Persists the current remember flag, username and, if remembered, password.
        accountScreen.writeRecord();
    }

    static void setResultText(AccountScreen accountScreen, String resultText) {
        // Sets the text shown on panel 4; it must be set before that panel is drawn.
        accountScreen.resultText = resultText;
    }

    static InputField getAccountField(AccountScreen accountScreen) {
        // Returns the account field of the most recently built login or register panel.
        return accountScreen.accountField;
    }

    static void setUsername(AccountScreen accountScreen, String username) {
        // Sets the username used by later requests and saved by writeRecord.
        accountScreen.username = username;
    }

    static InputField getPasswordField(AccountScreen accountScreen) {
        // Returns the password field of the most recently built login or register panel.
        return accountScreen.passwordField;
    }

    static void setPassword(AccountScreen accountScreen, String password) {
        // Sets the password used by later requests and saved by writeRecord when remembered.
        accountScreen.password = password;
    }

    static void sendLogin(AccountScreen accountScreen, short command) {
        // Sends a login request with the stored username and password.
        accountScreen.sendRequest((short) 3);
    }
}
