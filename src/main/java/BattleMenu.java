import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One menu object serves every menu screen. loadMenuImages branches on menuType, and most image
 * fields are filled only for the screens that draw them.
 */
public final class BattleMenu implements CommandListener {
    private byte subState;
    private byte subIndex = 0;
    private byte subMode;
    /**
     * Read by loadMenuImages to pick the image set and list setup. It is static, so every instance
     * sees the last value written.
     */
    static byte menuType;
    boolean loaded;
    static byte focus;
    private Image cursorSheet;
    private int cursorFrameWidth;
    private int cursorFrameHeight;
    ListView[] lists;
    byte tabIndex;
    Equipment equipment;
    byte selectedTab;
    boolean editing;
    ListView equipList;
    ListView bagList;
    ListView specialList;
    ListView detailList;
    String[] tabNames = {"\u9053\u5177", "\u88c5\u5907", "\u7279\u6b8a"};
    byte currentTab;
    byte[] slotTypes;
    static byte page;
    static byte pageCount;
    static byte listIndex;
    private Entry[] entries;
    ListView messageList;
    String[] menuItems;
    byte menuIndex;
    private String[] descriptions;
    private String[] labels;
    Dialog dialog;
    static Hero[] heroes;
    static byte heroIndex;
    static Image sharedImage;
    boolean confirmed;
    SkillPanel skillPanel;
    Item[] items;
    int selection;
    private int scrollOffset = 0;
    private int scrollMax;
    private int scrollStep;
    byte focusIndex;
    private Animation cursor;
    ListView shopList;
    static byte visibleRows = 7;
    private Image ui13Image;
    private Image ui43Image;
    private Image ui19Image;
    private Image heroNameImage;
    private Image ui25Image;
    private Image ui44Image;
    private Image heroNameAltImage;
    private Image heroNameHighlight;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int ui25Width;
    private int ui25RowHeight;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int rowHeight;
    private int columnWidth;
    private int infoX;
    private int infoY;
    private int infoWidth;
    private int infoHeight;
    private int iconX;
    private int iconY;
    private int textX;
    private int textY;
    private int titleX;
    private int titleY;
    private int buttonX;
    private int buttonY;
    private Image menutt01Image;
    static Dialog activeDialog;
    private static Image frameImage;
    private static Image ui11Image;
    private static Image backgroundImage;
    private Image ui12aImage;
    private Image ui05bImage;
    private Image ui12bImage;
    private Image ui05cImage;
    private Image menust31Image;
    private Image ui06Image;
    private Image ui03Image;
    private Image ui20Image;
    private Image ui04Image;
    private Image ui14Image;
    private Image ui07Image;
    private Image menubn06Image;
    private Image menutt02Image;
    private Image ui23Image;
    private Image menubn02Image;
    private Image uiSq08Image;
    private Image uiSq07Image;
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    private int tabX;
    private int tabY;
    private int tabWidth;
    private int tabHeight;
    private Image buttonUi14Image;
    static byte returnState;
    private Image menubn01Image;
    private Image menubn04Image;
    private Image menubnbgImage;
    private Image menutt06Image;
    private static Image popupImage;
    private static Image popupFrameImage;
    static int lineSpacing = 36;
    static Image menuButtonBg;
    static Image menuButtonBg2;
    private static Image ui08Image;
    private Image[] pressedButtons;
    private Image[] idleButtons;
    private int rowGap = 20;
    int counter;
    private Image menutt03Image;
    static int textWidth = 50;
    static int textColor = 16777215;
    static int shadowColor = 0;
    static byte dialogType;
    static String[] dialogLines;
    static ListView dialogList;
    private Image menutt07Image;
    private Image pearbgImage;
    Task[] tasks;
    private Image ui39Image;
    private Image ui37Image;
    private Image ui38Image;
    private Image menubn09Image;
    private Image menutt04Image;
    private int dragX;
    private int dragY;
    static boolean paused;
    static Image snapshot;
    static int[] values;
    static int[] maxValues;
    static int[] colors;
    static short[] ids;
    static Animation[] animations;
    static boolean[] flags;
    static Dialog confirmDialog;
    private Image renwu01Image;
    private Image ui45Image;
    private Image sysmenust52Image;
    private Image ui47Image;
    private Image munett10Image;
    private Image menubn05Image;
    private Image menubn03Image;
    private Image menutt05Image;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private static Image smallIcon;
    private static Image largeIcon;
    private static Image badgeImage;
    private static Image frameCorner;
    private static Image frameEdge;
    static byte inputMode;
    static byte inputState;
    private TextField textField;
    private Form form;
    private Alert alert;
    private Image menutt09Image;
    private Image ui34Image;
    private Image tgcc1Image;
    private Image tgcc2Image;
    private Image tgcc3Image;
    private Image tgcc4Image;
    ListView rewardList;
    private static Image ui01Image;
    private static Image ui02Image;
    private static Image tipImage;
    byte rewardIndex;
    private byte animFrame;
    private short[][][] frames;
    private byte frameIndex;
    private short frameTimer;
    private short[][][] effectFrames;
    private Animation[] effects;
    private byte effectIndex;
    private short effectTimer;
    private boolean effectRunning;
    private long lastTime;
    private Image munett11Image;
    private Image menumc01Image;
    int[] counts;
    static byte lastMenuType;
    static byte speed = 2;
    private Image menutt08Image;
    private Image ui18Image;
    private Image ui06AltImage;
    private Image ui14AltImage;
    private static Image overlayImage;
    private Image ui10DecodedImage;
    private Image ui10Image;

    /**
     * Nothing is drawable until loadMenuImages reaches its end and sets loaded.
     */
    public BattleMenu() {
        loaded = false;
    }

    /**
     * Loads the images for the screen chosen by the static menuType, then prepares that screen's
     * lists and focus. Set menuType, and heroes where used, before calling. Each image group sits
     * behind a null check on one of its own fields, so repeat calls on the same instance skip the
     * reload. Calls on a new instance reload the group, even though some of those fields are
     * static.
     */
    public final void loadMenuImages() {
        try {
            // Setting loaded false first means a throw anywhere below leaves it false. The catch
            // at the end swallows the exception, so loaded is the only sign the load did not
            // finish.
            activeDialog = null;
            loaded = false;
            // When images are not cached, memory is released both before and after loading. The
            // peak then holds only this screen's images.
            if (GameConfig.notCaching) {
                ImageLoader.releaseMemory();
            }
            if (menuType == 1) {
                // Both arrays are created once and reused. They have ten slots to match the ten
                // button files. The button images themselves are reloaded on every call for this
                // menu type, because no field guards them.
                if (pressedButtons == null) {
                    pressedButtons = new Image[10];
                }
                if (idleButtons == null) {
                    idleButtons = new Image[10];
                }
                // ui21 and ui22 live on UiRenderer and are shared with it. If either one is
                // missing, both are reloaded together.
                if (UiRenderer.ui21Image == null ||
                        UiRenderer.ui22Image == null) {
                    UiRenderer.ui21Image =
                            ImageLoader.load("/sys/ui21.png", 0);
                    UiRenderer.ui22Image =
                            ImageLoader.load("/sys/ui22.png", 0);
                }
                if (pressedButtons != null && idleButtons != null) {
                    for (byte b = 0; b < pressedButtons.length; b++) {
                        // the tenth button has a two-digit number
                        if (b != 9) {
                            // Names are zero-padded to two digits: b = 0 gives
                            // "/sys/menubtlp01.png" and b = 8 gives "/sys/menubtlp09.png". The
                            // else branch gives "/sys/menubtlp10.png" for b = 9.
                            pressedButtons[b] = ImageLoader
                                    .load("/sys/menubtlp0" + (b + 1) + ".png",
                                            0);
                            idleButtons[b] = ImageLoader
                                    .load("/sys/menubtli0" + (b + 1) + ".png",
                                            0);
                        } else {
                            pressedButtons[b] = ImageLoader
                                    .load("/sys/menubtlp" + (b + 1) + ".png",
                                            0);
                            idleButtons[b] = ImageLoader
                                    .load("/sys/menubtli" + (b + 1) + ".png",
                                            0);
                        }
                    }
                }
                // Only three of the four images are checked here. ui08Image is static and is
                // reloaded only when one of the other three is missing.
                if (menuButtonBg == null ||
                        menuButtonBg2 == null ||
                        buttonUi14Image == null) {
                    menuButtonBg =
                            ImageLoader.load("/sys/menubtl.png", 0);
                    menuButtonBg2 =
                            ImageLoader.load("/sys/menubtl02.png", 0);
                    buttonUi14Image =
                            ImageLoader.load("/sys/ui14.png", 0);
                    ui08Image =
                            ImageLoader.load("/sys/ui08.png", 0);
                }
            } else if (menuType == 2 || menuType == 5) {
                // Menu types 2 and 5 share this block, guarded by menutt01Image. Type 5 also runs
                // the block for types 4 and 5 further down, and both types run the menutt04Image
                // block.
                if (menutt01Image == null) {
                    ui01Image = ImageLoader
                            .load("/sys/ui01.png", 0);
                    ui02Image =
                            ImageLoader.load("/sys/ui02.png", 0);
                    ui03Image =
                            ImageLoader.load("/sys/ui03.png", 0);
                    ui13Image =
                            ImageLoader.loadAlternate("/sys/ui13.png", 0);
                    ui14Image =
                            ImageLoader.load("/sys/ui14.png", 0);
                    ui19Image =
                            ImageLoader.load("/sys/ui19.png", 0);
                    ui25Image =
                            ImageLoader.load("/sys/ui25.png", 0);
                    ui43Image =
                            ImageLoader.load("/sys/ui43.png", 0);
                    ui44Image =
                            ImageLoader.load("/sys/ui44.png", 0);
                    heroNameImage = ImageLoader
                            .load("/sys/240menun01.png", 0);
                    menutt01Image =
                            ImageLoader
                                    .load("/sys/menutt01.png", 0);
                    cursorSheet =
                            ImageLoader.load("/sys/ui42.png", 0);
                    // Unlike the loops for types 4, 5 and 12, this loop has no null check on
                    // heroes. A null array throws here, and loaded stays false.
                    for (byte b = 0; b < heroes.length;
                         b++) {
                        if (heroes[b].normalImage == null) {
                            heroes[b].normalImage =
                                    ImageLoader.load(
                                            "/face/" + heroes[b].id +
                                                    "a.png", 0);
                        }
                    }
                    UiRenderer
                            .loadNumberImages(2);
                    UiRenderer
                            .loadNumberImages(6);
                }
            }
            // Types 4 and 5 skip this chain and take the else branch below. Types 1 and 2 match no
            // inner case here, so they load nothing more in this step.
            if (menuType != 4 && menuType != 5) {
                if (menuType == 3) {
                    if (menutt06Image == null) {
                        ui01Image =
                                ImageLoader.load("/sys/ui01.png", 0);
                        ui02Image =
                                ImageLoader.load("/sys/ui02.png", 0);
                        ui14Image =
                                ImageLoader.load("/sys/ui14.png", 0);
                        ui19Image =
                                ImageLoader.load("/sys/ui19.png", 0);
                        ui25Image =
                                ImageLoader.load("/sys/ui25.png", 0);
                        ui34Image =
                                ImageLoader.load("/sys/ui34.png", 0);
                        ImageLoader.load("/sys/ui40.png", 0);
                        cursorSheet =
                                ImageLoader.load("/sys/ui42.png", 0);
                        menubn01Image =
                                ImageLoader.load("/sys/menubn01.png", 0);
                        menubn04Image =
                                ImageLoader.load("/sys/menubn04.png", 0);
                        menubnbgImage =
                                ImageLoader.load("/sys/menubnbg.png", 0);
                        menutt06Image =
                                ImageLoader.load("/sys/menutt06.png", 0);
                        heroNameImage = ImageLoader
                                .load("/sys/240menun01.png", 0);
                        UiRenderer
                                .loadNumberImages(1);
                        UiRenderer
                                .loadNumberImages(2);
                        UiRenderer
                                .loadNumberImages(6);
                    }
                } else if (menuType == 11) {
                    if (menutt09Image == null) {
                        menutt09Image =
                                ImageLoader.load("/sys/menutt09.png", 0);
                        ui11Image =
                                ImageLoader.load("/sys/ui11.png", 0);
                        ui14Image =
                                ImageLoader.load("/sys/ui14.png", 0);
                        ui19Image =
                                ImageLoader.load("/sys/ui19.png", 0);
                        ui20Image =
                                ImageLoader.load("/sys/ui20.png", 0);
                        ui25Image =
                                ImageLoader.load("/sys/ui25.png", 0);
                        ui34Image =
                                ImageLoader.load("/sys/ui34.png", 0);
                        ImageLoader.load("/sys/ui35.png", 0);
                        tgcc1Image =
                                ImageLoader.load("/sys/240tgcc-1.png", 0);
                        tgcc2Image =
                                ImageLoader.load("/sys/240tgcc-2.png", 0);
                        tgcc3Image =
                                ImageLoader.load("/sys/240tgcc-3.png", 0);
                        tgcc4Image =
                                ImageLoader.load("/sys/240tgcc-4.png", 0);
                        menubnbgImage =
                                ImageLoader.load("/sys/menubnbg.png", 0);
                        heroNameImage = ImageLoader
                                .load("/sys/240menun01.png", 0);
                        menubnbgImage =
                                ImageLoader.load("/sys/menubnbg.png", 0);
                        UiRenderer
                                .loadNumberImages(1);
                        UiRenderer
                                .loadNumberImages(3);
                        UiRenderer
                                .loadNumberImages(7);
                    }
                } else if (menuType == 6) {
                    if (menutt07Image == null) {
                        ui01Image =
                                ImageLoader.load("/sys/ui01.png", 0);
                        ui02Image =
                                ImageLoader.load("/sys/ui02.png", 0);
                        ui06Image =
                                ImageLoader.load("/sys/ui06.png", 0);
                        ui14Image =
                                ImageLoader.load("/sys/ui14.png", 0);
                        ui19Image =
                                ImageLoader.load("/sys/ui19.png", 0);
                        ui25Image =
                                ImageLoader.load("/sys/ui25.png", 0);
                        ui34Image =
                                ImageLoader.load("/sys/ui34.png", 0);
                        ui37Image =
                                ImageLoader.load("/sys/ui37.png", 0);
                        menubn09Image =
                                ImageLoader.load("/sys/menubn09.png", 0);
                        menubn06Image =
                                ImageLoader.load("/sys/menubn06.png", 0);
                        menubnbgImage =
                                ImageLoader.load("/sys/menubnbg.png", 0);
                        heroNameImage = ImageLoader
                                .load("/sys/240menun01.png", 0);
                        menutt07Image =
                                ImageLoader.load("/sys/menutt07.png", 0);
                        pearbgImage =
                                ImageLoader.load("/sys/pearbg.png", 0);
                        for (byte b = 0; b < heroes.length;
                             b++) {
                            if (heroes[b].normalImage == null) {
                                heroes[b].normalImage =
                                        ImageLoader.load(
                                                "/face/" + heroes[b].id +
                                                        "a.png", 0);
                            }
                        }
                        UiRenderer
                                .loadNumberImages(1);
                        UiRenderer
                                .loadNumberImages(2);
                        UiRenderer
                                .loadNumberImages(9);
                    }
                } else if (menuType == 7 || menuType == 9) {
                    if (menuType == 7) {
                        if (ui45Image == null) {
                            ui06Image =
                                    ImageLoader.load("/sys/ui06.png", 0);
                            ui14Image =
                                    ImageLoader.load("/sys/ui14.png", 0);
                            ui19Image =
                                    ImageLoader.load("/sys/ui19.png", 0);
                            ui34Image =
                                    ImageLoader.load("/sys/ui34.png", 0);
                            ui45Image =
                                    ImageLoader.load("/sys/ui45.png", 0);
                            menutt05Image =
                                    ImageLoader
                                            .load("/sys/menutt05.png", 0);
                            menubn03Image =
                                    ImageLoader.load("/sys/menubn03.png", 0);
                            menubnbgImage =
                                    ImageLoader.load("/sys/menubnbg.png", 0);
                            renwu01Image =
                                    ImageLoader.load("/sys/renwu01.png", 0);
                        }
                    } else if (menuType == 9 &&
                            munett10Image == null) {
                        ui06Image =
                                ImageLoader.load("/sys/ui06.png", 0);
                        ui14Image =
                                ImageLoader.load("/sys/ui14.png", 0);
                        ui19Image =
                                ImageLoader.load("/sys/ui19.png", 0);
                        ui34Image =
                                ImageLoader.load("/sys/ui34.png", 0);
                        ui47Image =
                                ImageLoader.load("/sys/ui47.png", 0);
                        munett10Image =
                                ImageLoader.load("/sys/munett10.png", 0);
                        menubn05Image =
                                ImageLoader.load("/sys/menubn05.png", 0);
                        menubnbgImage =
                                ImageLoader.load("/sys/menubnbg.png", 0);
                        sysmenust52Image =
                                ImageLoader
                                        .load("/sys/240sysmenust52.png", 0);
                    }
                } else if (menuType == 8) {
                    if (menutt03Image == null) {
                        ui01Image =
                                ImageLoader.load("/sys/ui01.png", 0);
                        ui02Image =
                                ImageLoader.load("/sys/ui02.png", 0);
                        menutt03Image =
                                ImageLoader
                                        .load("/sys/menutt03.png", 0);
                    }
                } else if (menuType == 12) {
                    if (munett11Image == null) {
                        munett11Image =
                                ImageLoader.load("/sys/munett11.png", 0);
                        // Checks heroes for null here, unlike the type 2 and type 6 loops.
                        for (byte b = 0;
                             heroes != null && b < heroes.length;
                             b++) {
                            if (heroes[b].frontImage == null) {
                                // The id is appended after a literal "0": id 3 loads
                                // "/sys/240menun03.png".
                                heroes[b].frontImage =
                                        ImageLoader.load(
                                                "/sys/240menun0" + heroes[b].id +
                                                        ".png", 0);
                            }
                            if (heroes[b].normalImage == null) {
                                heroes[b].normalImage =
                                        ImageLoader.load(
                                                "/face/" + heroes[b].id +
                                                        "a.png", 0);
                            }
                        }
                        heroNameAltImage = ImageLoader
                                .load("/sys/240menun01.png", 0);
                        heroNameHighlight =
                                ImageLoader.load("/sys/240menun01a.png", 0);
                        ui01Image =
                                ImageLoader.load("/sys/ui01.png", 0);
                        ui02Image =
                                ImageLoader.load("/sys/ui02.png", 0);
                        ui06Image =
                                ImageLoader.load("/sys/ui06.png", 0);
                        ui25Image =
                                ImageLoader.load("/sys/ui25.png", 0);
                        menumc01Image =
                                ImageLoader.load("/sys/menumc01.png", 0);
                        // ui25 holds seven rows stacked vertically
                        ui25Width = ui25Image.getWidth();
                        // Integer division drops any remainder: a height of 210 gives rows of 30
                        // pixels.
                        ui25RowHeight =
                                ui25Image.getHeight() / 7;
                        UiRenderer
                                .loadNumberImages(3);
                    }
                } else if (menuType == 13) {
                    if (menutt08Image == null) {
                        ui18Image =
                                ImageLoader.load("/sys/240ui18.png", 0);
                        menutt08Image =
                                ImageLoader.load("/sys/menutt08.png", 0);
                        ui37Image =
                                ImageLoader.load("/sys/ui37.png", 0);
                        menubn09Image =
                                ImageLoader.load("/sys/menubn09.png", 0);
                        menubnbgImage =
                                ImageLoader.load("/sys/menubnbg.png", 0);
                        ui14AltImage =
                                ImageLoader.load("/sys/ui14.png", 0);
                        ui06AltImage =
                                ImageLoader.load("/sys/ui06.png", 0);
                        ImageLoader.load("/sys/ui35.png", 0);
                        ImageLoader.load("/sys/ui25.png", 0);
                        ImageLoader.load("/sys/ui05c.png", 0);
                        ImageLoader.load("/sys/ui05b.png", 0);
                        ImageLoader.load("/sys/ui33.png", 0);
                        ImageLoader.load("/sys/menubn08.png", 0);
                        ImageLoader.load("/sys/menubt01.png", 0);
                        UiRenderer
                                .loadNumberImages(1);
                        UiRenderer
                                .loadNumberImages(2);
                        UiRenderer
                                .loadNumberImages(3);
                        UiRenderer
                                .loadNumberImages(4);
                        UiRenderer
                                .loadNumberImages(9);
                    }
                }
            } else {
                // Shared by types 4 and 5, guarded by menutt02Image. Note that the cursor
                // animation and the ui10 images come after the guard field is set. A throw between
                // the two leaves the guard set, and those later images are then never loaded.
                if (menutt02Image == null) {
                    ui01Image =
                            ImageLoader.load("/sys/ui01.png", 0);
                    ui02Image =
                            ImageLoader.load("/sys/ui02.png", 0);
                    ui03Image =
                            ImageLoader.load("/sys/ui03.png", 0);
                    ui04Image =
                            ImageLoader.load("/sys/ui04.png", 0);
                    ui05bImage =
                            ImageLoader.load("/sys/ui05b.png", 0);
                    ui05cImage =
                            ImageLoader.load("/sys/ui05c.png", 0);
                    ui06Image =
                            ImageLoader.load("/sys/ui06.png", 0);
                    ui07Image =
                            ImageLoader.load("/sys/ui07.png", 0);
                    ui11Image =
                            ImageLoader.load("/sys/ui11.png", 0);
                    ui12aImage =
                            ImageLoader.load("/sys/ui12a.png", 0);
                    ui12bImage =
                            ImageLoader.load("/sys/ui12b.png", 0);
                    ui13Image =
                            ImageLoader.loadAlternate("/sys/ui13.png", 0);
                    ui14Image =
                            ImageLoader.load("/sys/ui14.png", 0);
                    ui19Image =
                            ImageLoader.load("/sys/ui19.png", 0);
                    ui20Image =
                            ImageLoader.load("/sys/ui20.png", 0);
                    ui23Image =
                            ImageLoader.load("/sys/ui23.png", 0);
                    ui25Image =
                            ImageLoader.load("/sys/ui25.png", 0);
                    ui34Image =
                            ImageLoader.load("/sys/ui34.png", 0);
                    menubn02Image =
                            ImageLoader.load("/sys/menubn02.png", 0);
                    menubn06Image =
                            ImageLoader.load("/sys/menubn06.png", 0);
                    heroNameImage = ImageLoader
                            .load("/sys/240menun01.png", 0);
                    menutt02Image =
                            ImageLoader.load("/sys/menutt02.png", 0);
                    menubnbgImage =
                            ImageLoader.load("/sys/menubnbg.png", 0);
                    menust31Image =
                            ImageLoader.load("/sys/240menust31.png", 0);
                    uiSq07Image =
                            ImageLoader.load("/sys/ui_sq07.png", 0);
                    uiSq08Image =
                            ImageLoader.load("/sys/ui_sq08.png", 0);
                    for (byte b = 0; b < heroes.length;
                         b++) {
                        if (heroes[b].normalImage == null) {
                            heroes[b].normalImage =
                                    ImageLoader.load(
                                            "/face/" + heroes[b].id +
                                                    "a.png", 0);
                        }
                    }
                    UiRenderer
                            .loadNumberImages(1);
                    UiRenderer
                            .loadNumberImages(2);
                    UiRenderer
                            .loadNumberImages(3);
                    UiRenderer
                            .loadNumberImages(5);
                    // The selection cursor loops on its own, so no caller has to restart it.
                    cursor = new Animation();
                    cursor.load("/sys/xuanze.av", "/sys/pics/", 0);
                    cursor.loop = true;
                    // ui10 is kept both as transformed bytes and as loaded
                    byte[] byteBuffer = ImageLoader.loadBytes("/sys/ui10.png", 0);
                    byte[] image = ByteCodec.decode(byteBuffer, null);
                    // Image.createImage throws if the decoded bytes are not a readable image. The
                    // outer catch then leaves loaded false.
                    ui10DecodedImage = Image.createImage(image, 0, image.length);
                    ui10Image = ImageLoader.load("/sys/ui10.png", 0);
                }
                // Shadow files are indexed by hero id minus one, not by hero position. Id 1 loads
                // "ui_sq01", id 2 loads "ui_sq03", and id 4 loads "ui_sq02". Ids must be 1 to 6;
                // any other id throws and loaded stays false.
                String[] shadowNames = {"ui_sq01", "ui_sq03", "ui_sq04", "ui_sq02", "ui_sq06", "ui_sq05"};
                // This runs on every call for types 4 and 5, outside the guard, so heroes added
                // later still get a shadow. Shadows already set are kept.
                for (byte b = 0; heroes != null && b < heroes.length;
                     b++) {
                    if (heroes[b].shadowImage == null) {
                        heroes[b].shadowImage =
                                ImageLoader.load("/sys/" + shadowNames[heroes[b].id - 1] + ".png", 0);
                    }
                }
            }
            if (menuType == 2 || menuType == 5) {
                // Guarded separately from the menutt01Image block. Both blocks load ui42, so
                // cursorSheet is set no matter which block ran last.
                if (menutt04Image == null) {
                    ui14Image =
                            ImageLoader.load("/sys/ui14.png", 0);
                    ui19Image =
                            ImageLoader.load("/sys/ui19.png", 0);
                    ImageLoader.load("/sys/ui35.png", 0);
                    ui06Image =
                            ImageLoader.load("/sys/ui06.png", 0);
                    ui37Image =
                            ImageLoader.load("/sys/ui37.png", 0);
                    ui38Image =
                            ImageLoader.load("/sys/ui38.png", 0);
                    ui39Image =
                            ImageLoader.load("/sys/ui39.png", 0);
                    cursorSheet =
                            ImageLoader.load("/sys/ui42.png", 0);
                    menutt04Image =
                            ImageLoader.load("/sys/menutt04.png", 0);
                    menubnbgImage =
                            ImageLoader.load("/sys/menubnbg.png", 0);
                    ImageLoader.load("/sys/menubn10.png", 0);
                    ImageLoader.load("/sys/menubt02.png", 0);
                    ImageLoader.load("/sys/menubt01.png", 0);
                    menubn09Image =
                            ImageLoader.load("/sys/menubn09.png", 0);
                }
                // ui42 holds eight frames stacked vertically
                cursorFrameWidth =
                        cursorSheet.getWidth();
                cursorFrameHeight =
                        cursorSheet.getHeight() / 8;
            }
            // Types 1 and 2 only load images; every other type also builds its lists here.
            if (menuType != 1 && menuType != 2) {
                if (menuType == 3) {
                    // heroIndex must be a valid index into heroes; this call and the type 11 call
                    // below both read heroes[heroIndex] without a bounds check.
                    startSkill(heroes[heroIndex]);
                } else if (menuType == 4) {
                    Equipment.loadTable();
                    tabIndex = 0;
                    // tabIndex is reset before sorting, so the sort applies to the first tab.
                    sortItems();
                    focus = 3;
                } else if (menuType == 5) {
                    refreshByType();
                    // All three lists start without a highlight. The focus value set below decides
                    // which list is active.
                    bagList.highlightSelection = false;
                    // Selection is reset to the first row only when that list exists and has rows.
                    // An empty list keeps its index as it was.
                    if (GameCanvas.instance.screen.menu.itemList != null &&
                            GameCanvas.instance.screen.menu.itemList.getItemCount() > 0) {
                        GameCanvas.instance.screen.menu.itemList.selectedIndex =
                                0;
                    }
                    rebuildSlotList();
                    equipList.highlightSelection = false;
                    refreshSpecial();
                    specialList.highlightSelection = false;
                    focus = 6;
                } else if (menuType == 7) {
                    listIndex = 0;
                    openList(0);
                    focus = 23;
                } else if (menuType == 8) {
                    // Entries are collected in a Vector first because one of them is optional. The
                    // menu has nine items when GameConfig.allowMusic is set and eight otherwise,
                    // so later indexes shift by one.
                    Vector vector = new Vector();
                    vector.addElement("购买银两");
                    vector.addElement("超值服务");
                    vector.addElement("随身商店");
                    vector.addElement("礼包奖励");
                    vector.addElement("储存记录");
                    vector.addElement("读取记录");
                    if (GameConfig.allowMusic) {
                        vector.addElement("游戏设置");
                    }
                    vector.addElement("游戏帮助");
                    vector.addElement("返回标题");
                    // Copied in order, so menuItems indexes match the order in which entries were
                    // added above.
                    menuItems = new String[vector.size()];
                    for (byte b = 0; b < menuItems.length;
                         b++) {
                        menuItems[b] = vector.elementAt(b).toString();
                    }
                    // The menu strings are handed on here. Focus is set only after the list is
                    // filled.
                    setMessages(menuItems, true, true);
                    focus = 12;
                } else if (menuType == 6) {
                    focusIndex = 0;
                    refreshSkills();
                    refreshItems();
                    focus = 18;
                } else if (menuType == 9) {
                    listIndex = 0;
                    openList(1);
                    focus = 23;
                } else if (menuType == 11) {
                    startSkill(heroes[heroIndex]);
                    focus = 20;
                } else if (menuType == 12) {
                    refreshSelection();
                } else if (menuType == 13) {
                    refreshUnowned();
                }
            }
            // Reached only when every step above finished without throwing.
            loaded = true;
            if (GameConfig.notCaching) {
                ImageLoader.releaseMemory();
            }
        } catch (Exception e) {
        }
    }

}
