import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main headless inside MicroEmulator (on the system class loader, so the tests
 * see the game's own statics) and drives it with key presses as a player would.
 */
public abstract class GameHarness {
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;
    static javax.microedition.lcdui.Display display;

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
        if (display == null) {
            display = javax.microedition.lcdui.Display.getDisplay(Main.instance);
        }
    }

    /** Press and release of a raw key code, then a few frames. */
    static void press(int keyCode) {
        key(keyCode, true);
        sleep(80);
        key(keyCode, false);
        sleep(150);
    }

    /** Delivers a key event on the emulator's event thread, in turn with paints, as the host does. */
    static void key(final int keyCode, final boolean down) {
        final boolean[] done = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                if (down) {
                    GameCanvas.instance.keyPressed(keyCode);
                } else {
                    GameCanvas.instance.keyReleased(keyCode);
                }
                done[0] = true;
            }
        });
        for (int i = 0; i < 200 && !done[0]; i++) {
            sleep(10);
        }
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
            GameMenu menu = GameCanvas.instance.titleMenu;
            if (menu != null && menu.state == 3) {
                return menu;
            }
            sleep(50);
        }
        throw new AssertionError("the title menu did not show");
    }
}
