import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest extends GameHarness {
    /** New game from the title, then walk right out of the town onto the field. */
    static Scene toField() {
        startGame();
        if (GameCanvas.instance.scene == null || GameCanvas.instance.scene.tileMap == null) {
            waitForTitle();
            action(FIRE);
            for (int i = 0; i < 200 && GameCanvas.instance.pendingScene != null; i++) {
                action(FIRE);
                sleep(100);
            }
        }
        Scene s = GameCanvas.instance.scene;
        for (int i = 0; i < 100 && (s.tileMap == null || s.sceneState != 2); i++) {
            sleep(100);
        }
        int right = GameCanvas.instance.getKeyCode(RIGHT);
        for (int i = 0; i < 100 && s.tileMap.sceneId != 2; i++) {
            GameCanvas.instance.keyPressed(right);
            sleep(100);
        }
        GameCanvas.instance.keyReleased(right);
        for (int i = 0; i < 100 && (s.tileMap.sceneId != 2 || s.sceneState != 2); i++) {
            sleep(100);
        }
        return s;
    }

    /** Holds a direction key until the scene has a battle or the time runs out. */
    static boolean holdUntilBattle(int gameAction, int tenths) {
        Scene s = GameCanvas.instance.scene;
        int code = GameCanvas.instance.getKeyCode(gameAction);
        for (int i = 0; i < tenths && s.battle == null; i++) {
            GameCanvas.instance.keyPressed(code);
            sleep(100);
        }
        GameCanvas.instance.keyReleased(code);
        return s.battle != null;
    }

    @Test
    public void probe() {
        Scene s = toField();
        boolean b = holdUntilBattle(RIGHT, 15) || holdUntilBattle(UP, 30);
        System.out.println("battle " + b + " leader " + GameData.party[0].posX + "," + GameData.party[0].posY + " state " + BattleScene.battleState);
        for (int i = 0; i < 30; i++) { sleep(100); }
        System.out.println("state " + BattleScene.battleState + " res " + BattleScene.battleResult + " cur " + (s.battle == null ? null : s.battle.currentUnit));
    }
}
