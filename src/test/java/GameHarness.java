import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main headless inside MicroEmulator (on the system class loader, so the tests
 * see the game's own statics) and drives it with key presses as a player would.
 */
public abstract class GameHarness {
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;

    /** Starts the game with the test descriptor and waits for the canvas. */
    static void startGame() {
        if (Main.instance == null) {
            String jad = GameHarness.class.getResource("/test.jad").getFile();
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "--propertiesjad", jad, "Main"});
        }
        for (int i = 0; i < 200 && GameCanvas.instance == null; i++) {
            sleep(50);
        }
    }

    /** Press and release of a raw key code, then a few frames. */
    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        sleep(80);
        GameCanvas.instance.keyReleased(keyCode);
        sleep(150);
    }

    /** Press of a game action key (UP/DOWN/LEFT/RIGHT/FIRE) through its key code. */
    static void action(int gameAction) {
        press(GameCanvas.instance.getKeyCode(gameAction));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Waits until the title menu has loaded and shows its entries. */
    static GameMenu waitForTitle() {
        for (int i = 0; i < 600; i++) {
            if (GameCanvas.instance.splash != null) {
                press(KeyCodes.fire);
            } else if (GameCanvas.instance.soundQuestion) {
                press(KeyCodes.back);
            }
            GameMenu menu = GameCanvas.instance.pendingScene;
            if (menu != null && menu.state == 3) {
                return menu;
            }
            sleep(50);
        }
        throw new AssertionError("the title menu did not show");
    }
}
