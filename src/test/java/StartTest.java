import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** J1-J6 and J44: start-up, intro, title menu and its pages, quit, packed resources. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {
    static final String NOTE = "help:包内的文字helpEnd";
    static File packDir;

    /** J44: a pack "/res/a.idx" + packs p0, p1 on the class path, in place before the game starts. */
    @BeforeClass
    public static void writePack() throws Exception {
        packDir = new File(new File(StartTest.class.getResource("/test.jad").toURI()).getParentFile(), "res");
        packDir.mkdirs();
        byte[] note = NOTE.getBytes("UTF-8");
        byte[] png = read("/sys/ui14.png");
        int k = 5; // the note runs from p0 into p1
        ByteArrayOutputStream p0 = new ByteArrayOutputStream();
        p0.write(new byte[] {9, 9, 9});
        p0.write(note, 0, k);
        ByteArrayOutputStream p1 = new ByteArrayOutputStream();
        p1.write(note, k, note.length - k);
        p1.write(png);
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(idx);
        d.write("jzy".getBytes());
        d.writeByte(1);
        d.writeUTF("p");
        d.writeInt(2);
        d.writeUTF("j44/note.txt");
        d.writeInt(note.length);
        d.writeByte(0);
        d.writeInt(3);
        d.writeUTF("j44/pic.png");
        d.writeInt(png.length);
        d.writeByte(1);
        d.writeInt(note.length - k);
        write("a.idx", idx.toByteArray());
        write("p0", p0.toByteArray());
        write("p1", p1.toByteArray());
    }

    @AfterClass
    public static void removePack() {
        String[] names = {"a.idx", "p0", "p1"};
        for (int i = 0; i < names.length; i++) {
            new File(packDir, names[i]).delete();
        }
        packDir.delete();
    }

    /** J1: the config loads, the two logos show in turn, the music question, then the title. */
    @Test
    public void j01_startShowsLogosMusicQuestionAndTitle() {
        startGame();
        assertEquals(320, GameConfig.screenSize[1]);
        assertEquals(2, GameConfig.logoFiles.length);
        long first = 0;
        for (int i = 0; i < 200 && !GameCanvas.instance.soundQuestion; i++) {
            if (first == 0 && GameCanvas.instance.splash != null) {
                first = System.currentTimeMillis();
            }
            sleep(20);
        }
        assertTrue(GameCanvas.instance.soundQuestion);
        assertNull(GameCanvas.instance.splash);
        assertTrue(System.currentTimeMillis() - first >= 2500); // 1500 ms each
        press(KeyCodes.fire); // yes
        assertTrue(GameConfig.playMusic);
        assertNotNull(GameCanvas.instance.titleMenu);
        assertEquals(3, waitForTitle().state);
    }

    /** J2: OK does not skip the intro before it has played once; afterwards it does. */
    @Test
    public void j02_introSkipsOnlyOnceItHasPlayed() throws Exception {
        startGame();
        waitForTitle();
        try {
            RecordStore.deleteRecordStore(GameData.movieStoreName);
        } catch (Exception e) {
        }
        GameMenu menu = backToTitle(false);
        assertEquals(2, menu.state);
        key(KeyCodes.fire, true);
        assertEquals(2, menu.state);
        key(KeyCodes.fire, false);
        for (int i = 0; i < 100 && menu.state != 3; i++) {
            sleep(50);
        }
        assertEquals(3, menu.state);
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains(GameData.movieStoreName));
        menu = backToTitle(false);
        assertEquals(2, menu.state);
        key(KeyCodes.fire, true);
        assertEquals(3, menu.state);
        key(KeyCodes.fire, false);
    }

    /** J3: UP from the first entry wraps to the last, DOWN from the last wraps to the first. */
    @Test
    public void j03_titleMenuWrapsAround() {
        GameMenu menu = title();
        action(UP); // 归隐山林
        action(UP); // 关于我们
        action(FIRE);
        assertEquals(9, menu.state);
        press(KeyCodes.back);
        assertEquals(3, menu.state);
        action(DOWN); // 归隐山林
        action(DOWN); // 初涉江湖
        action(DOWN); // 再续情缘
        action(DOWN); // 游戏帮助
        action(FIRE);
        assertEquals(4, menu.state);
        press(KeyCodes.back);
    }

    /** J4: help scrolls with DOWN/UP; Back returns; about shows its own text. */
    @Test
    public void j04_helpAndAboutScrollAndBack() throws Exception {
        GameMenu menu = title();
        action(DOWN);
        action(DOWN);
        action(FIRE);
        assertEquals(4, menu.state);
        sleep(150);
        ScrollBar help = (ScrollBar) field(menu, "textScroller");
        assertTrue(help.getLineCount() > 20);
        assertTrue(help.maxScroll() > 0);
        assertEquals(0, help.scrollOffset);
        action(DOWN);
        action(DOWN);
        int down = help.scrollOffset;
        assertTrue(down > 0);
        action(UP);
        assertTrue(help.scrollOffset < down);
        press(KeyCodes.back);
        assertEquals(3, menu.state);
        assertNull(field(menu, "textScroller"));
        action(DOWN);
        action(DOWN);
        action(FIRE);
        assertEquals(9, menu.state);
        sleep(150);
        assertEquals(3, ((ScrollBar) field(menu, "textScroller")).getLineCount());
        press(KeyCodes.back);
        assertEquals(3, menu.state);
    }

    /** J5: LEFT/RIGHT change the volume by 5, one bar per 5; 0 mutes, RIGHT turns music back on. */
    @Test
    public void j05_volumeSettings() {
        GameMenu menu = title();
        GameConfig.playMusic = true;
        GameConfig.defaultVolume = 10;
        action(DOWN);
        action(DOWN);
        action(DOWN);
        action(FIRE);
        assertEquals(5, menu.state);
        action(RIGHT);
        assertEquals(15, GameConfig.defaultVolume);
        assertEquals(3, GameMenu.barHeights.length);
        action(LEFT);
        action(LEFT);
        action(LEFT);
        assertEquals(0, GameConfig.defaultVolume);
        assertFalse(GameConfig.playMusic);
        assertNull(GameMenu.barHeights);
        action(RIGHT);
        assertEquals(5, GameConfig.defaultVolume);
        assertTrue(GameConfig.playMusic);
        press(KeyCodes.back);
        assertEquals(3, menu.state);
    }

    /** J44: Main loaded the index at start; text and images named in it come from the packs. */
    @Test
    public void j44_resourcesReadThroughThePack() {
        startGame();
        assertTrue(ResourcePack.hasEntry("/j44/note.txt"));
        assertNull(StartTest.class.getResourceAsStream("/j44/note.txt"));
        assertEquals(NOTE, TextUtil.readText("/j44/note.txt"));
        Image img = ImageLoader.load("/j44/pic.png", 0);
        assertEquals(40, img.getWidth());
        assertNotNull(TextUtil.readText("/data/about.txt")); // not packed: from the jar
    }

    /** J6: 归隐山林 destroys the MIDlet; MicroEmulator goes back to its launcher. */
    @Test
    public void j99_quitEndsTheMidlet() {
        title();
        action(UP); // wraps to 归隐山林
        action(FIRE);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Main.instance; i++) {
            sleep(50);
        }
        assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet());
    }

    /** A fresh title menu at its first entry (back to the title as the in-game menu does). */
    static GameMenu title() {
        startGame();
        waitForTitle();
        return backToTitle(true);
    }

    /** Re-enters the title; waits for the intro (state 2), or past it with OK when skip is set. */
    static GameMenu backToTitle(boolean skip) {
        Main.instance.showMenu();
        GameMenu menu = GameCanvas.instance.titleMenu;
        for (int i = 0; i < 300 && menu.state != 3 && (skip || menu.state != 2); i++) {
            if (menu.state == 2) {
                press(KeyCodes.fire);
            }
            sleep(10);
        }
        return menu;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static byte[] read(String path) throws Exception {
        InputStream in = StartTest.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(packDir, name));
        out.write(data);
        out.close();
    }
}
