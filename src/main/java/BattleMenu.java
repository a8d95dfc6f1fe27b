/*
 * Builds and paints every page of the in-game menu from one object. The static mode picks the page
 * and the static focus picks the view inside it. A caller sets mode, plus heroes and heroIndex
 * where a page reads them, then calls loadMenuImages to fetch that page's images and fill its
 * lists, then calls paint on every frame. select, nextTab and previousTab drive the ten-row main
 * menu, while equipItem, unequipItem, equipSelected and regroupPearls change GameData directly.
 * Description and tip boxes live in the static ScrollBars activeMain and activeScreen, which are
 * built on the first paint that finds them null and then reused; startSkill and playSkill drive
 * the skill and combo previews, and commandAction handles the combo-name form.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One menu object serves every menu screen. loadMenuImages branches on mode, and most image
 * fields are filled only for the screens that draw them.
 * <p>
 * Draws the in-game menu pages. The page is chosen by the static mode, and within modes 5 and 8 by
 * focus. Most page state is static, so every instance shares it.
 * <p>
 * Battle menu screens. Static helpers draw frames, corners and the tip box; instances cache
 * images, sizes and bar values between draws.
 * <p>
 * Draws the battle menu's combo screens and handles the commands of the combo-name form.
 */
public final class BattleMenu implements CommandListener {
    /**
     * Row of the ten-row main menu (mode 1), from 0 to 9. nextTab and previousTab wrap it, and
     * select maps it to the next mode.
     */
    private byte selectedRow;
    /**
     * Index of the first main-menu row drawn. Each mode 1 paint moves it so that selectedRow stays
     * among the visible rows.
     */
    private byte firstVisibleRow = 0;
    /**
     * How many main-menu rows fit. Every mode 1 paint recomputes it from the stretched background
     * height and caps it at 10.
     */
    private byte visibleRowCount;
    /**
     * Page selector read by loadMenuImages, paint and several list builders. The values handled
     * here are 1 to 9 and 11 to 13; any other value loads and draws no page.
     */
    static byte mode;
    /**
     * False from the start of loadMenuImages until its last step succeeds. paint returns before
     * drawing any page while it is false, so a load that throws leaves the page blank.
     */
    boolean loaded;
    /**
     * Sub-view of the current page. The values read here include 3, 4, 5, 10, 26 and 27 in the
     * equipment panel, 6 to 11 on the item page, 12 to 17 in the system menu, 18, 35, 36 and 38 on
     * the pearl page, 20 and 21 for combos, 23 for task lists and 25 for the talent popup.
     */
    static byte focus;
    /**
     * Sheet of eight equal frames stacked vertically. Callers divide its height by 8 to get one
     * frame, as loadMenuImages and the skill page do.
     */
    private Image attrIconSheet;
    private int iconWidth;
    private int iconHeight;
    /**
     * One list per equipment category, indexed by selectedIndex. sortItems creates the array with
     * Equipment.categoryNames.length entries, and each list is filled when its category is sorted.
     */
    ItemList[] itemLists;
    /**
     * In the equipment panel this is both the hero's wornEquipment slot and the GameData.equipBag
     * group, so the two arrays must share the same category order.
     */
    byte selectedIndex;
    /**
     * The piece whose sockets the focus 26 and 27 views draw. Those views read its gems and gemIds
     * arrays.
     */
    Equipment socketEquipment;
    byte socketIndex;
    /**
     * When set, the next equipItem or equipSelected clears requirementsEnabled on the piece being
     * equipped and then clears this flag, so it affects exactly one equip.
     */
    boolean dirty;
    ItemList equipList;
    ItemList bagList;
    ItemList specialList;
    ItemList pearlList;
    String[] tabNames = {"\u9053\u5177", "\u88c5\u5907", "\u7279\u6b8a"};
    /**
     * Tab picked on the item page while focus is 6: 0 shows bagList, 1 shows equipList and 2 shows
     * specialList.
     */
    byte categoryIndex;
    /**
     * Indexes into heroes chosen as targets. canEquipSelected, equipSelected and advanceState read
     * element 0, and advanceState sets the array back to null.
     */
    byte[] targetIndexes;
    static byte lastTargetIndex;
    /**
     * Index into targetIndexes naming the hero drawn by the item page's focus 10 and 11 views.
     * advanceState resets it to 0.
     */
    static byte slotIndex;
    /**
     * Tab within the task pages: 0 or 1 on the task page and 0 to 2 on the experience page.
     * loadTasks turns it into a task type by adding 1 or 3.
     */
    static byte pageStep;
    /**
     * Entries of the current task tab, in the same order as the rows of taskPanel, so
     * taskPanel.selectedIndex indexes it directly.
     */
    private Task[] taskList;
    ItemList taskPanel;
    /**
     * System-menu labels in display order. The position of every entry after the optional settings
     * entry depends on GameConfig.allowMusic.
     */
    String[] menuItems;
    byte saveSlot;
    /**
     * Titles and texts of the help file, held as parallel arrays. After loadHelp, index i of each
     * array matches row i of activePanel.
     */
    private String[] helpTitles;
    private String[] helpStrings;
    /**
     * Scroll view for the help text of focus 17. It is built on the first such paint for the title
     * selected then, and reused until it is set to null.
     */
    ScrollBar helpView;
    /**
     * Party shown by every page. loadMenuImages and paint index it by heroIndex, so it must be
     * set, with heroIndex inside its range, before either is called.
     */
    static BattleUnit[] heroes;
    static byte heroIndex;
    /**
     * Columns of the hero grid in drawPanel. drawPanel sets it to 3 on 240-high screens, and
     * nothing in this class sets it back to 2.
     */
    static byte columns = 2;
    static Image defaultCornerImage;
    /**
     * While true, the combo page hides the move cursor, the lock icon and the primary and
     * secondary value labels.
     */
    boolean pickingSkill;
    SaveScreen saveScreen;
    /**
     * Bag items whose table type is 5. refreshFilteredItems rebuilds it, and the focus 27 gem row
     * shows it.
     */
    ItemTable[] gemItems;
    /**
     * Selected entry of gemItems. nextGem and previousGem wrap it within gemCount.
     */
    int listCursor;
    /**
     * First gemItems entry shown in the focus 27 row. drawEquipPanel slides it so that listCursor
     * stays inside the visible cells.
     */
    private int firstVisibleGem = 0;
    private int visibleGemCount;
    private int gemCount;
    /**
     * Which pearl slot is selected in the two-slot pearl view: 0 is the left slot and 1 the right
     * slot.
     */
    byte focusIndex;
    /**
     * Looping selection animation drawn over the chosen gem cell. It is created with the equipment
     * image group.
     */
    private Animation cursor;
    /**
     * Artifact-shop list built by refreshUnowned. Each entry is an Equipment made from an artifact
     * id.
     */
    ItemList rightPanel;
    static byte visibleRows = 7;
    private Image ui13Image;
    private Image badgeImage;
    private Image buttonFrame;
    private Image heroNameImage;
    private Image barImage2;
    private Image ui44Image;
    private Image heroImageDefault;
    private Image dragonFrame;
    private int badgeHalfWidth;
    private int badgeHeight;
    private int headerHalfWidth;
    private int headerHeight;
    private int barWidth2;
    private int barFrameHeight;
    /**
     * The life, magic and experience values and their bar widths are recomputed by every
     * drawHeroDetails call. Each bar width is scaled to at most 80 pixels.
     */
    private int lifeValue;
    private int lifeMax;
    private int lifeBarWidth;
    private int magicValue;
    private int magicMax;
    private int magicBarWidth;
    private int expValue;
    private int expMax;
    private int expBarWidth;
    private int speedValue;
    private int dodgeValue;
    private int criticalValue;
    private int defenseValue;
    private int attackValue;
    /**
     * Left edge of the combo move panel. drawSkillDetail recomputes it on each call by centring
     * panelWidth, and drawTaskPage overwrites it with half the screen width.
     */
    private int centerX;
    /**
     * Top, width and height of the combo move panel, set per screen size in drawSkillDetail.
     * drawHeroDetails reuses the width and height for its talent popup.
     */
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private Image menutt01Image;
    /**
     * Scroll view of the bottom tip box. drawTipBox builds it once from the text it is given and
     * reuses it while it stays non-null. loadMenuImages clears it, so every page load rebuilds the
     * tip.
     */
    static ScrollBar activeScreen;
    private static Image styledCornerImage;
    private static Image style1CornerImage;
    private static Image borderImage;
    private Image socketBarImage;
    private Image socketImage;
    private Image smallSocketImage;
    private Image gemImage;
    private Image confirmButton;
    private Image background1;
    private Image statIcon;
    private Image rowBar;
    private Image arrowImage2;
    private Image arrowImage;
    private Image socketRowLabels;
    private Image menubn06Image;
    private Image menutt02Image;
    private Image ui23Image;
    private Image bottomBar;
    private Image uiSq08Image;
    private Image uiSq07Image;
    private int slotFrameWidth;
    private int slotFrameHeight;
    private int statIconW;
    private int statIconH;
    private int arrowFrameWidth;
    private int arrowHeight;
    private int barWidth;
    private int barH;
    private Image headerImage;
    /**
     * Index into the current hero's skillSet for the skill page. startSkill and the mode 3 drawing
     * both read it.
     */
    static byte detailIndex;
    private Image menuBnA;
    private Image menuBnB;
    private Image labelBackground;
    private Image menutt06Image;
    private static Image battleBackground;
    private static Image battleBackgroundDim;
    static int lineSpacing = 36;
    static Image highlightImage;
    static Image bannerImage;
    private static Image bottomBarImage;
    private Image[] rowLabels;
    private Image[] rowPointers;
    private int stepSize = 20;
    /**
     * Progress of the main-menu opening animation, from 0 to 100. Each mode 1 paint adds stepSize
     * until it reaches 100.
     */
    int openProgress;
    private Image menutt03Image;
    static int titleWidth = 50;
    static int titleColor = 16777215;
    static int shadowColor = 0;
    /**
     * Highlighted row of the options popup drawn by drawOptions. resetOptions sets it back to 0.
     */
    static byte pageIndex2;
    /**
     * Option labels of the popup. Each page draws the popup over itself while this is non-null,
     * and resetOptions closes it by setting it to null.
     */
    static String[] helpLines;
    static ItemList activePanel;
    private Image menutt07Image;
    private Image slotBackImage;
    Pearl[] equipSlots;
    private Image tabStrip;
    private Image labelImage;
    private Image rightArrowImage;
    private Image iconImage;
    private Image menutt04Image;
    private int tabStripW;
    private int tabStripH;
    static boolean inputLocked;
    static Image barImage;
    /**
     * The value-bar arrays are parallel and indexed by bar number. drawValueBar uses them together
     * and draws nothing unless the base, max, current and finished arrays are all non-null.
     */
    static int[] barBaseValues;
    static int[] barMaxValues;
    static int[] barCurrentValues;
    static short[] barHeights;
    static Animation[] barEffects;
    static boolean[] barFinished;
    /**
     * Shared description scroll view. Most pages build it on the first paint that finds it null,
     * from whatever is selected at that moment, and after that only redraw it. Code that changes
     * the selection has to set it to null for the text to follow.
     */
    static ScrollBar activeMain;
    private Image taskIcon;
    private Image taskTabs;
    private Image expIcon;
    private Image expTabs;
    private Image munett10Image;
    private Image expLegend;
    private Image taskLegend;
    private Image taskTitle;
    private int taskTabWidth;
    private int taskTabHeight;
    private int expTabWidth;
    private int expTabHeight;
    private static Image bannerTop;
    private static Image bannerFirst;
    private static Image bannerSecond;
    private static Image frameTop;
    private static Image frameBottom;
    /**
     * Index into the current hero's combos. The combo page, the combo preview in startSkill and
     * the combo name set by commandAction all read it.
     */
    static byte actionIndex;
    /**
     * Selected move row inside the current combo. drawSkillDetail scrolls its two visible move
     * rows to keep this row shown.
     */
    static byte moveIndex;
    private TextField inputField;
    private Form nameForm;
    private Alert alertBox;
    private Image menutt09Image;
    private Image headerBar;
    private Image rowIcon;
    private Image primaryIcon;
    private Image secondaryIcon;
    private Image lockImage;
    ItemList skillPanel;
    private static Image ui01Image;
    private static Image ui02Image;
    private static Image frameExtra;
    /**
     * Attribute used by sortItems, from 0 to 6, each value choosing one of the getBonusOfType
     * methods. Any other value leaves every sort key at 0.
     */
    byte sortKey;
    /**
     * Length of the role step list before startSkill repeats it, or 0 when it was not repeated.
     * playSkill uses it as a modulus for stage 1.
     */
    private byte roleStepCount;
    /**
     * Role step tables laid out as [stage][row][value]. playSkill ends a stage once frameTick
     * reaches the first value of the stage's last row and is at least the stage's row count.
     */
    private short[][][] roleSteps;
    private byte roleStage;
    /**
     * Paint count within the current role stage. It restarts at -1 when a stage ends, and paint
     * adds 1 while animating is true.
     */
    private short frameTick;
    /**
     * One step table per effect animation, parallel to effects. playSkill moves through them with
     * effectIndex and effectTick.
     */
    private short[][][] effectSteps;
    private Animation[] effects;
    private byte effectIndex;
    /**
     * Paint count within the current effect. It counts only while roleStage is above 0, so effects
     * start after the first role stage ends.
     */
    private short effectTick;
    /**
     * True while a skill or combo preview plays. playSkill clears it and stamps startTime once
     * both the role part and the effect part are done, and paint restarts the preview 1.5 seconds
     * later.
     */
    private boolean animating;
    private long startTime;
    private Image munett11Image;
    private Image menumc01Image;
    /**
     * Ids of the heroes whose visible flag is set, in heroes order. drawPanel draws a standing
     * figure in the side column for each.
     */
    int[] visibleHeroIds;
    /**
     * Selected cell of the hero grid in drawPanel, used as an index into heroes.
     */
    static byte heroCursor;
    static boolean pendingReset;
    static byte speed = 2;
    private Image menutt08Image;
    private Image ui18Image;
    private Image ui06AltImage;
    private Image slotFrameImage;
    private static Image headerImage2;
    /**
     * drawEquipPanel draws a slot with emptySlotBg when the slot holds nothing and with
     * filledSlotBg when a piece is worn there.
     */
    private Image emptySlotBg;
    private Image filledSlotBg;

    /**
     * loaded starts false, so paint draws nothing until loadMenuImages has run to its end.
     */
    public BattleMenu() {
        loaded = false;
    }

    /**
     * Loads the images for the screen chosen by the static mode, then prepares that screen's
     * lists and focus. Set mode, and heroes where used, before calling. Each image group sits
     * behind a null check on one of its own fields, so repeat calls on the same instance skip the
     * reload. Calls on a new instance reload the group, even though some of those fields are
     * static.
     */
    public final void loadMenuImages() {
        // Every step sits in one try. An exception anywhere skips the remaining loads and list
        // setup, and the empty catch leaves loaded false, so paint shows no page.
        try {
            // Clearing activeScreen makes the next drawTipBox call build a fresh tip for the new
            // page instead of showing the old one.
            activeScreen = null;
            loaded = false;
            // With GameConfig.notCaching set, the ImageLoader cache is cleared here and again
            // after a successful load at the end, so each page load starts from an empty cache.
            if (GameConfig.notCaching) {
                ImageLoader.clearCache();
            }
            if (mode == 1) {
                // The two ten-element arrays hold the row label image and the selection pointer
                // image of the main menu, one of each per row.
                if (rowLabels == null) {
                    rowLabels = new Image[10];
                }
                if (rowPointers == null) {
                    rowPointers = new Image[10];
                }
                // Both scroll images are reloaded together whenever either one is missing. They
                // live in UiRenderer, so this load also serves other screens.
                if (UiRenderer.scrollTrackImage == null ||
                        UiRenderer.panelKnobImage == null) {
                    UiRenderer.scrollTrackImage =
                            ImageLoader.load("/sys/ui21.png", 0);
                    UiRenderer.panelKnobImage =
                            ImageLoader.load("/sys/ui22.png", 0);
                }
                if (rowLabels != null && rowPointers != null) {
                    // Row index b loads image number b + 1 as two digits. Index 0 reads menubtlp01
                    // and menubtli01, and index 9 reads menubtlp10 and menubtli10.
                    for (byte b = 0; b < rowLabels.length; b++) {
                        // the tenth button has a two-digit number
                        if (b != 9) {
                            rowLabels[b] = ImageLoader
                                    .load("/sys/menubtlp0" + (b + 1) + ".png",
                                            0);
                            rowPointers[b] = ImageLoader
                                    .load("/sys/menubtli0" + (b + 1) + ".png",
                                            0);
                        } else {
                            rowLabels[b] = ImageLoader
                                    .load("/sys/menubtlp" + (b + 1) + ".png",
                                            0);
                            rowPointers[b] = ImageLoader
                                    .load("/sys/menubtli" + (b + 1) + ".png",
                                            0);
                        }
                    }
                }
                // Only three of the four images are checked here. bottomBarImage is static and is
                // reloaded only when one of the other three is missing.
                if (highlightImage == null ||
                        bannerImage == null ||
                        headerImage == null) {
                    highlightImage =
                            ImageLoader.load("/sys/menubtl.png", 0);
                    bannerImage =
                            ImageLoader.load("/sys/menubtl02.png", 0);
                    headerImage =
                            ImageLoader.load("/sys/ui14.png", 0);
                    bottomBarImage =
                            ImageLoader.load("/sys/ui08.png", 0);
                }
            } else if (mode == 2 || mode == 5) {
                // The group is reloaded only while menutt01Image is null, so a second call on the
                // same instance skips every load inside, the face images included.
                if (menutt01Image == null) {
                    ui01Image = ImageLoader
                            .load("/sys/ui01.png", 0);
                    ui02Image =
                            ImageLoader.load("/sys/ui02.png", 0);
                    statIcon =
                            ImageLoader.load("/sys/ui03.png", 0);
                    ui13Image =
                            ImageLoader.loadAlternate("/sys/ui13.png", 0);
                    arrowImage =
                            ImageLoader.load("/sys/ui14.png", 0);
                    buttonFrame =
                            ImageLoader.load("/sys/ui19.png", 0);
                    barImage2 =
                            ImageLoader.load("/sys/ui25.png", 0);
                    badgeImage =
                            ImageLoader.load("/sys/ui43.png", 0);
                    ui44Image =
                            ImageLoader.load("/sys/ui44.png", 0);
                    heroNameImage = ImageLoader
                            .load("/sys/240menun01.png", 0);
                    menutt01Image =
                            ImageLoader
                                    .load("/sys/menutt01.png", 0);
                    attrIconSheet =
                            ImageLoader.load("/sys/ui42.png", 0);
                    // Faces are loaded only for heroes that lack normalImage, from /face/ plus the
                    // id plus a.png. A hero with id 2 gets /face/2a.png.
                    for (byte b = 0; b < heroes.length;
                         b++) {
                        if (heroes[b].normalImage == null) {
                            heroes[b].normalImage =
                                    ImageLoader.load(
                                            "/face/" + heroes[b].id +
                                                    "a.png", 0);
                        }
                    }
                    // Digit sets 2 and 6 are the sets drawHeroDetails uses for the stat values and
                    // the rage-skill level. drawHeroHeader loads set 3 itself.
                    UiRenderer
                            .loadNumberImages(2);
                    UiRenderer
                            .loadNumberImages(6);
                }
            }
            // Modes 4 and 5 skip this chain and take the else branch below, which loads the
            // equipment group. Mode 5 therefore gets both that group and the menutt01 group loaded
            // above.
            if (mode != 4 && mode != 5) {
                if (mode == 3) {
                    // Skill page group, guarded by menutt06Image. Digit sets 1, 2 and 6 are the
                    // sets the mode 3 paint reads.
                    if (menutt06Image == null) {
                        ui01Image =
                                ImageLoader.load("/sys/ui01.png", 0);
                        ui02Image =
                                ImageLoader.load("/sys/ui02.png", 0);
                        arrowImage =
                                ImageLoader.load("/sys/ui14.png", 0);
                        buttonFrame =
                                ImageLoader.load("/sys/ui19.png", 0);
                        barImage2 =
                                ImageLoader.load("/sys/ui25.png", 0);
                        headerBar =
                                ImageLoader.load("/sys/ui34.png", 0);
                        ImageLoader.load("/sys/ui40.png", 0);
                        attrIconSheet =
                                ImageLoader.load("/sys/ui42.png", 0);
                        menuBnA =
                                ImageLoader.load("/sys/menubn01.png", 0);
                        menuBnB =
                                ImageLoader.load("/sys/menubn04.png", 0);
                        labelBackground =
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
                } else if (mode == 11) {
                    // Combo page group, guarded by menutt09Image. rowIcon, primaryIcon,
                    // secondaryIcon and lockImage are the move-row and value icons that
                    // drawSkillDetail draws.
                    if (menutt09Image == null) {
                        menutt09Image =
                                ImageLoader.load("/sys/menutt09.png", 0);
                        style1CornerImage =
                                ImageLoader.load("/sys/ui11.png", 0);
                        arrowImage =
                                ImageLoader.load("/sys/ui14.png", 0);
                        buttonFrame =
                                ImageLoader.load("/sys/ui19.png", 0);
                        rowBar =
                                ImageLoader.load("/sys/ui20.png", 0);
                        barImage2 =
                                ImageLoader.load("/sys/ui25.png", 0);
                        headerBar =
                                ImageLoader.load("/sys/ui34.png", 0);
                        ImageLoader.load("/sys/ui35.png", 0);
                        rowIcon =
                                ImageLoader.load("/sys/240tgcc-1.png", 0);
                        primaryIcon =
                                ImageLoader.load("/sys/240tgcc-2.png", 0);
                        secondaryIcon =
                                ImageLoader.load("/sys/240tgcc-3.png", 0);
                        lockImage =
                                ImageLoader.load("/sys/240tgcc-4.png", 0);
                        labelBackground =
                                ImageLoader.load("/sys/menubnbg.png", 0);
                        heroNameImage = ImageLoader
                                .load("/sys/240menun01.png", 0);
                        labelBackground =
                                ImageLoader.load("/sys/menubnbg.png", 0);
                        UiRenderer
                                .loadNumberImages(1);
                        UiRenderer
                                .loadNumberImages(3);
                        UiRenderer
                                .loadNumberImages(7);
                    }
                } else if (mode == 6) {
                    // Pearl page group, guarded by menutt07Image. slotBackImage is the backing
                    // drawn behind both pearl slots.
                    if (menutt07Image == null) {
                        ui01Image =
                                ImageLoader.load("/sys/ui01.png", 0);
                        ui02Image =
                                ImageLoader.load("/sys/ui02.png", 0);
                        background1 =
                                ImageLoader.load("/sys/ui06.png", 0);
                        arrowImage =
                                ImageLoader.load("/sys/ui14.png", 0);
                        buttonFrame =
                                ImageLoader.load("/sys/ui19.png", 0);
                        barImage2 =
                                ImageLoader.load("/sys/ui25.png", 0);
                        headerBar =
                                ImageLoader.load("/sys/ui34.png", 0);
                        labelImage =
                                ImageLoader.load("/sys/ui37.png", 0);
                        iconImage =
                                ImageLoader.load("/sys/menubn09.png", 0);
                        menubn06Image =
                                ImageLoader.load("/sys/menubn06.png", 0);
                        labelBackground =
                                ImageLoader.load("/sys/menubnbg.png", 0);
                        heroNameImage = ImageLoader
                                .load("/sys/240menun01.png", 0);
                        menutt07Image =
                                ImageLoader.load("/sys/menutt07.png", 0);
                        slotBackImage =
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
                } else if (mode == 7 || mode == 9) {
                    // The task and experience pages load separate groups, guarded by taskTabs and
                    // munett10Image. Opening one page does not prepare the other page's tab and
                    // legend images.
                    if (mode == 7) {
                        if (taskTabs == null) {
                            background1 =
                                    ImageLoader.load("/sys/ui06.png", 0);
                            arrowImage =
                                    ImageLoader.load("/sys/ui14.png", 0);
                            buttonFrame =
                                    ImageLoader.load("/sys/ui19.png", 0);
                            headerBar =
                                    ImageLoader.load("/sys/ui34.png", 0);
                            taskTabs =
                                    ImageLoader.load("/sys/ui45.png", 0);
                            taskTitle =
                                    ImageLoader
                                            .load("/sys/menutt05.png", 0);
                            taskLegend =
                                    ImageLoader.load("/sys/menubn03.png", 0);
                            labelBackground =
                                    ImageLoader.load("/sys/menubnbg.png", 0);
                            taskIcon =
                                    ImageLoader.load("/sys/renwu01.png", 0);
                        }
                    } else if (mode == 9 &&
                            munett10Image == null) {
                        background1 =
                                ImageLoader.load("/sys/ui06.png", 0);
                        arrowImage =
                                ImageLoader.load("/sys/ui14.png", 0);
                        buttonFrame =
                                ImageLoader.load("/sys/ui19.png", 0);
                        headerBar =
                                ImageLoader.load("/sys/ui34.png", 0);
                        expTabs =
                                ImageLoader.load("/sys/ui47.png", 0);
                        munett10Image =
                                ImageLoader.load("/sys/munett10.png", 0);
                        expLegend =
                                ImageLoader.load("/sys/menubn05.png", 0);
                        labelBackground =
                                ImageLoader.load("/sys/menubnbg.png", 0);
                        expIcon =
                                ImageLoader
                                        .load("/sys/240sysmenust52.png", 0);
                    }
                } else if (mode == 8) {
                    if (menutt03Image == null) {
                        ui01Image =
                                ImageLoader.load("/sys/ui01.png", 0);
                        ui02Image =
                                ImageLoader.load("/sys/ui02.png", 0);
                        menutt03Image =
                                ImageLoader
                                        .load("/sys/menutt03.png", 0);
                    }
                } else if (mode == 12) {
                    // Hero roster group. It also gives each hero a frontImage from /sys/240menun0
                    // plus the id, for example /sys/240menun03.png for id 3, and a face image if
                    // one is missing.
                    if (munett11Image == null) {
                        munett11Image =
                                ImageLoader.load("/sys/munett11.png", 0);
                        for (byte b = 0;
                             heroes != null && b < heroes.length;
                             b++) {
                            if (heroes[b].frontImage == null) {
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
                        heroImageDefault = ImageLoader
                                .load("/sys/240menun01.png", 0);
                        dragonFrame =
                                ImageLoader.load("/sys/240menun01a.png", 0);
                        ui01Image =
                                ImageLoader.load("/sys/ui01.png", 0);
                        ui02Image =
                                ImageLoader.load("/sys/ui02.png", 0);
                        background1 =
                                ImageLoader.load("/sys/ui06.png", 0);
                        barImage2 =
                                ImageLoader.load("/sys/ui25.png", 0);
                        menumc01Image =
                                ImageLoader.load("/sys/menumc01.png", 0);
                        // ui25 holds seven rows stacked vertically
                        barWidth2 = barImage2.getWidth();
                        // drawPanel reads barWidth2 and barFrameHeight without computing them, so
                        // the roster depends on these two assignments.
                        barFrameHeight =
                                barImage2.getHeight() / 7;
                        UiRenderer
                                .loadNumberImages(3);
                    }
                } else if (mode == 13) {
                    // Artifact shop group, guarded by menutt08Image. In the mode 13 paint,
                    // ui06AltImage sets the list's left edge and slotFrameImage sets the spacing
                    // above and below the list.
                    if (menutt08Image == null) {
                        ui18Image =
                                ImageLoader.load("/sys/240ui18.png", 0);
                        menutt08Image =
                                ImageLoader.load("/sys/menutt08.png", 0);
                        labelImage =
                                ImageLoader.load("/sys/ui37.png", 0);
                        iconImage =
                                ImageLoader.load("/sys/menubn09.png", 0);
                        labelBackground =
                                ImageLoader.load("/sys/menubnbg.png", 0);
                        slotFrameImage =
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
                // Equipment and item group for modes 4 and 5, guarded by menutt02Image. It also
                // builds the gem cursor animation and the two slot sheets.
                if (menutt02Image == null) {
                    ui01Image =
                            ImageLoader.load("/sys/ui01.png", 0);
                    ui02Image =
                            ImageLoader.load("/sys/ui02.png", 0);
                    statIcon =
                            ImageLoader.load("/sys/ui03.png", 0);
                    arrowImage2 =
                            ImageLoader.load("/sys/ui04.png", 0);
                    socketImage =
                            ImageLoader.load("/sys/ui05b.png", 0);
                    gemImage =
                            ImageLoader.load("/sys/ui05c.png", 0);
                    background1 =
                            ImageLoader.load("/sys/ui06.png", 0);
                    socketRowLabels =
                            ImageLoader.load("/sys/ui07.png", 0);
                    style1CornerImage =
                            ImageLoader.load("/sys/ui11.png", 0);
                    socketBarImage =
                            ImageLoader.load("/sys/ui12a.png", 0);
                    smallSocketImage =
                            ImageLoader.load("/sys/ui12b.png", 0);
                    ui13Image =
                            ImageLoader.loadAlternate("/sys/ui13.png", 0);
                    arrowImage =
                            ImageLoader.load("/sys/ui14.png", 0);
                    buttonFrame =
                            ImageLoader.load("/sys/ui19.png", 0);
                    rowBar =
                            ImageLoader.load("/sys/ui20.png", 0);
                    ui23Image =
                            ImageLoader.load("/sys/ui23.png", 0);
                    barImage2 =
                            ImageLoader.load("/sys/ui25.png", 0);
                    headerBar =
                            ImageLoader.load("/sys/ui34.png", 0);
                    bottomBar =
                            ImageLoader.load("/sys/menubn02.png", 0);
                    menubn06Image =
                            ImageLoader.load("/sys/menubn06.png", 0);
                    heroNameImage = ImageLoader
                            .load("/sys/240menun01.png", 0);
                    menutt02Image =
                            ImageLoader.load("/sys/menutt02.png", 0);
                    labelBackground =
                            ImageLoader.load("/sys/menubnbg.png", 0);
                    confirmButton =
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
                    // The cursor loops, so drawEquipPanel only has to advance it with nextFrame.
                    cursor = new Animation();
                    cursor.load("/sys/xuanze.av", "/sys/pics/", 0);
                    cursor.loop = true;
                    // ui10 is kept both as transformed bytes and as loaded
                    byte[] byteBuffer = ImageLoader.loadBytes("/sys/ui10.png", 0);
                    byte[] image = ByteCodec.decode(byteBuffer, null);
                    emptySlotBg = Image.createImage(image, 0, image.length);
                    filledSlotBg = ImageLoader.load("/sys/ui10.png", 0);
                }
                // Shadow images are indexed by id - 1, so ids 1 to 6 map to the six names in
                // order; id 3 loads ui_sq04. This loop runs on every call, outside the guard, and
                // only fills heroes whose shadowImage is still null.
                String[] shadowNames = {"ui_sq01", "ui_sq03", "ui_sq04", "ui_sq02", "ui_sq06", "ui_sq05"};
                for (byte b = 0; heroes != null && b < heroes.length;
                     b++) {
                    if (heroes[b].shadowImage == null) {
                        heroes[b].shadowImage =
                                ImageLoader.load("/sys/" + shadowNames[heroes[b].id - 1] + ".png", 0);
                    }
                }
            }
            if (mode == 2 || mode == 5) {
                // Guarded separately from the menutt01Image block. Both blocks load ui42, so
                // attrIconSheet is set no matter which block ran last.
                if (menutt04Image == null) {
                    arrowImage =
                            ImageLoader.load("/sys/ui14.png", 0);
                    buttonFrame =
                            ImageLoader.load("/sys/ui19.png", 0);
                    ImageLoader.load("/sys/ui35.png", 0);
                    background1 =
                            ImageLoader.load("/sys/ui06.png", 0);
                    labelImage =
                            ImageLoader.load("/sys/ui37.png", 0);
                    rightArrowImage =
                            ImageLoader.load("/sys/ui38.png", 0);
                    tabStrip =
                            ImageLoader.load("/sys/ui39.png", 0);
                    attrIconSheet =
                            ImageLoader.load("/sys/ui42.png", 0);
                    menutt04Image =
                            ImageLoader.load("/sys/menutt04.png", 0);
                    labelBackground =
                            ImageLoader.load("/sys/menubnbg.png", 0);
                    ImageLoader.load("/sys/menubn10.png", 0);
                    ImageLoader.load("/sys/menubt02.png", 0);
                    ImageLoader.load("/sys/menubt01.png", 0);
                    iconImage =
                            ImageLoader.load("/sys/menubn09.png", 0);
                }
                // ui42 holds eight frames stacked vertically
                iconWidth =
                        attrIconSheet.getWidth();
                iconHeight =
                        attrIconSheet.getHeight() / 8;
            }
            // With the images in place, each mode prepares its lists and focus. Modes 1 and 2 need
            // nothing more.
            if (mode != 1 && mode != 2) {
                if (mode == 3) {
                    // startSkill prepares the preview for the skill at detailIndex of the current
                    // hero. A passive skill returns early, and the page shows text instead.
                    startSkill(heroes[heroIndex]);
                } else if (mode == 4) {
                    // The equipment panel opens on the first category, with that category's list
                    // sorted and the slot overview (focus 3) shown.
                    Equipment.loadTable();
                    selectedIndex = 0;
                    // selectedIndex is reset before sorting, so the sort applies to the first tab.
                    sortItems();
                    focus = 3;
                } else if (mode == 5) {
                    // The item page rebuilds all three lists, turns off the selection highlight of
                    // each, and opens on the tab row (focus 6).
                    refreshByType();
                    bagList.highlightSelection = false;
                    // This reaches the bag list through GameCanvas.instance.scene.battleMenu, not
                    // through this object. The two refer to the same list only when this object is
                    // that scene's menu.
                    if (GameCanvas.instance.scene.battleMenu.bagList != null &&
                            GameCanvas.instance.scene.battleMenu.bagList.getItemCount() > 0) {
                        GameCanvas.instance.scene.battleMenu.bagList.selectedIndex =
                                0;
                    }
                    rebuildSlotList();
                    equipList.highlightSelection = false;
                    refreshSpecial();
                    specialList.highlightSelection = false;
                    focus = 6;
                } else if (mode == 7) {
                    // The task page opens on the first tab (pageStep 0), listing tasks of type 1
                    // in list view (focus 23).
                    pageStep = 0;
                    loadTasks(0);
                    focus = 23;
                } else if (mode == 8) {
                    Vector vector = new Vector();
                    vector.addElement("购买银两");
                    vector.addElement("超值服务");
                    vector.addElement("随身商店");
                    vector.addElement("礼包奖励");
                    vector.addElement("储存记录");
                    vector.addElement("读取记录");
                    // The settings entry is added only when music is allowed. Without it, the help
                    // and return entries move up one place.
                    if (GameConfig.allowMusic) {
                        vector.addElement("游戏设置");
                    }
                    vector.addElement("游戏帮助");
                    vector.addElement("返回标题");
                    menuItems = new String[vector.size()];
                    for (byte b = 0; b < menuItems.length;
                         b++) {
                        menuItems[b] = vector.elementAt(b).toString();
                    }
                    // setMessages turns the labels into activePanel, the list that the focus 12
                    // view draws.
                    setMessages(menuItems, true, true);
                    focus = 12;
                } else if (mode == 6) {
                    // The pearl page opens on the left slot. equipSlots takes the current hero's
                    // pearls, and pearlList takes every pearl usable by the party.
                    focusIndex = 0;
                    refreshHeroPearls();
                    refreshPearlList();
                    focus = 18;
                } else if (mode == 9) {
                    // The experience page opens on its first tab, which loadTasks maps to type 3,
                    // in list view.
                    pageStep = 0;
                    loadTasks(1);
                    focus = 23;
                } else if (mode == 11) {
                    // Combo page: the preview for combo actionIndex is prepared, and the view
                    // opens on focus 20.
                    startSkill(heroes[heroIndex]);
                    focus = 20;
                } else if (mode == 12) {
                    refreshSelection();
                } else if (mode == 13) {
                    refreshUnowned();
                }
            }
            // Set only after every load and list step has succeeded, which is what lets paint
            // draw.
            loaded = true;
            if (GameConfig.notCaching) {
                ImageLoader.clearCache();
            }
        } catch (Exception e) {
        }
    }


	/**
	 * Draws one frame of the current page. The scene overlay and the buy-silver sub page take
	 * priority, nothing else is drawn until loaded is true, and then mode picks the page. The tail
	 * keeps the preview timers running. Exceptions are caught and dropped, so a failing frame
	 * stops drawing at the point that threw.
	 */
	public final void paint(Graphics g)
	{
		try
		{

			// While the scene is visible, only its overlay is drawn, and none of the menu state
			// below is touched.
			if (GameCanvas.instance.scene.visible)
			{
				if (GameCanvas.instance.scene.overlay != null)
					GameCanvas.instance.scene.overlay.draw(g);
				return;
			}
			// The buy-silver page opened from the system menu takes the painting, as it takes the keys
			// in KeyHandler.dispatchKey.
			if (GameCanvas.instance.scene.subPageActive && GameCanvas.instance.scene.buyMoneyPage != null)
			{
				GameCanvas.instance.scene.buyMoneyPage.paint(g);
				return;
			}

			if (loaded == false)
				return;
			// Main menu: the background grows on each paint until it is fully open, then up to ten
			// row labels are laid out in the space between the two header caps.
			if (mode == 1)
			{
				int bottomY = GameCanvas.instance.screenHeight - 1; // 底

				// 菜单背景逐帧拉长，直到 openProgress 达到 100
				stepSize = 20;
				// openProgress is the open animation in percent. It grows by 20 per paint and stops
				// once it reaches 100, so starting from 0 the menu is fully open on the fifth
				// paint.
				if (openProgress < 100)
					openProgress += stepSize;
				// This is the stretched background height. Example: a 320-high screen at
				// openProgress 40 gives 250 * 40 / 100 + 15 = 115, and at 100 it gives 265.
				int stretchHeight = (GameCanvas.instance.screenHeight - 70) * openProgress / 100 + 15;

				// The background's bottom sits half a highlight image above the screen's bottom
				// line.
				int bgTop = bottomY - stretchHeight - highlightImage.getHeight() / 2;

				// 防止图片不够拉长
				int tileHeight = bannerImage.getHeight() / 2;
				g.setClip(1, bgTop, bannerImage.getWidth(), stretchHeight);

				// Frame 1 of bannerImage, its lower half, is tiled from one tile below bgTop, and
				// the clip trims the last tile at the stretched height. For example, stretchHeight
				// 115 and tileHeight 20 draw 5 tiles, at bgTop + 20 through bgTop + 100, and the
				// clip ends at bgTop + 115.
				for (byte i = 0; i < stretchHeight / tileHeight; i++)
				{
					TextUtil.drawImageFrame(g, bannerImage, bannerImage.getWidth(), tileHeight, 1, 1, bgTop + (i + 1) * tileHeight, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

				// The whole banner is drawn last at bgTop, so it covers the first tile.
				g.drawImage(bannerImage, 1, bgTop, Graphics.TOP | Graphics.LEFT);

				if (highlightImage != null)
					g.drawImage(highlightImage, 1, GameCanvas.instance.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);

				// 画菜单底部的软键
				TextUtil.drawImageFrame(g, bottomBarImage, bottomBarImage.getWidth(), bottomBarImage.getHeight() / 6, 1, GameCanvas.instance.screenWidth - 1, GameCanvas.instance.screenHeight - 1,
				    Graphics.RIGHT | Graphics.BOTTOM);

				// The touch rectangles are rebuilt on every paint from the same images that are
				// drawn, so they follow the images' sizes.
				if (GameConfig.touchScreen)
				{
					// 记录“确定”和“返回”的触摸区域
					UiRenderer.okKeyRect = new int[]
					{ 1, GameCanvas.instance.screenHeight - 1 - highlightImage.getHeight(), highlightImage.getWidth(), highlightImage.getHeight() };
					UiRenderer.backKeyRect = new int[]
					{ GameCanvas.instance.screenWidth - 1 - bottomBarImage.getWidth(), GameCanvas.instance.screenHeight - 1 - bottomBarImage.getHeight() / 6, bottomBarImage.getWidth(), bottomBarImage.getHeight() / 6 };
				}

				// Horizontal centre of the banner, used for both header caps and for every row
				// label.
				int headerX = 1 + bannerImage.getWidth() / 2;
				int headerGapY = 0;
				if (GameCanvas.instance.screenHeight == 240)
					headerGapY = 5;
				// headerImage is a strip of four frames side by side. Frames 0 and 1 are the top
				// and bottom caps, and arrowOffset moves them in opposite directions.
				TextUtil.drawImageFrame(g, headerImage, headerImage.getWidth() / 4, headerImage.getHeight(), 0, headerX, bgTop + 15 - GameCanvas.instance.arrowOffset, Graphics.TOP
				    | Graphics.HCENTER);
				TextUtil.drawImageFrame(g, headerImage, headerImage.getWidth() / 4, headerImage.getHeight(), 1, headerX, bgTop + stretchHeight - 20 + GameCanvas.instance.arrowOffset + headerGapY,
				    Graphics.BOTTOM | Graphics.HCENTER);

				// Each row needs its label height plus 3 pixels. For example, a content height of
				// 200 and 20-pixel labels fit 8 rows.
				int stepHeight = this.rowLabels[0].getHeight();
				int contentTop = bgTop + 15 + 3 + headerImage.getHeight();
				int contentHeight = bgTop + stretchHeight - 20 - contentTop;
				visibleRowCount = (byte) (contentHeight / (stepHeight + 3));

				// The cap of ten matches the ten rows that exist. The leftover height is then
				// split into visibleRowCount + 1 gaps: with 200 pixels, 8 rows of 20 and 6 pixels
				// reserved, each gap is (200 - 6 - 160) / 9 = 3.
				if (visibleRowCount > 10)
					visibleRowCount = 10;
				// 计算控制间隙
				int itemGap = (contentHeight - 6 - visibleRowCount * stepHeight) / (visibleRowCount + 1);

				// 让当前选中项保持在可见范围内
				if (selectedRow < firstVisibleRow)
				{
					firstVisibleRow = selectedRow;
				}
				if (selectedRow > firstVisibleRow + visibleRowCount - 1)
				{
					// This keeps selectedRow inside the visible window. Example: 8 visible rows
					// with selectedRow 9 move the window to start at 2, showing rows 2 to 9.
					firstVisibleRow = (byte) (selectedRow - visibleRowCount + 1);
				}

				// Rows are laid out from contentTop. Row i sits (i - firstVisibleRow) steps below
				// it, each step being the label height plus the gap.
				int y = contentTop;
				for (byte i = firstVisibleRow; i < 10 && i < firstVisibleRow + visibleRowCount; ++i)
				{

					int itemY = y + (i - firstVisibleRow) * (stepHeight + itemGap);
					// Row 1 is pushed 2 pixels lower than the regular spacing.
					if (i == 1)
						itemY = y + (i - firstVisibleRow) * (stepHeight + itemGap) + 2;
					// Only the selected row gets its pointer image, drawn just right of the banner
					// and centred on the label's height.
					if (selectedRow == i)
					{
						// 选中指针
						g.drawImage(rowPointers[i], 1 + bannerImage.getWidth(), itemY + rowLabels[i].getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
					}

					g.drawImage(rowLabels[i], headerX, itemY, Graphics.TOP | Graphics.HCENTER);// 选项文字
				}
			} else if (mode == 2)
			{
				drawHeroDetails(g, heroes[heroIndex]);
			} else if (mode == 3)
			{
				// Skill page: header, skill name and level, a preview of the skill animation, the
				// skill's description and the requirements for its next level.
				BattleUnit hero = heroes[heroIndex];

				drawBanner(g, 1);

				// While a dialog is shown, the header is drawn without the switch buttons and no
				// button bar is drawn.
				if (GameCanvas.instance.dialogShown == false)
				{
					this.drawHeroHeader(g, hero, 1);
					UiRenderer.drawButtonBar(g, (byte) 4);
				} else
				{
					this.drawHeroHeader(g, hero, 0);
				}

				g.drawImage(menutt06Image, GameCanvas.instance.screenWidth - 4, 6, Graphics.RIGHT | Graphics.TOP);

				int headerY = 52;

				int splitGap = headerBar.getHeight();

				int headerWidth = 200;
				int headerWGap = 0;

				int headerXGap = 0;
				int headerYGap = 0;
				// A 360-wide screen gets a wider, lower bar and 6 extra pixels between the blocks
				// below it.
				if (GameCanvas.instance.screenWidth == 360)
				{
					headerWidth = 260;
					headerY = 56;
					headerWGap = 6;
				}

				// 标题（技能名）
				int headerX = (GameCanvas.instance.screenWidth - headerWidth) >> 1;

				// On 320-wide screens the header moves to the left edge without its bar, and
				// headerXGap and headerYGap shift the skill counter into the left column.
				if (GameCanvas.instance.screenWidth == 320)
				{
					headerX = 4;
					headerWidth = 70;
					headerXGap = 70;
					headerYGap = 7;
				}
				if (GameCanvas.instance.screenWidth != 320)
					drawHeaderBar(g, headerX, headerY, headerWidth);

				// 已学会的技能用高亮颜色
				int nameColor = 16777215;
				int nameOutline = 0;
				// A learned skill (level above 0) is drawn in the highlight colour and outline,
				// and an unlearned one in white on black.
				if (hero.skillSet[detailIndex].level > 0)
				{
					nameColor = 16775936;
					nameOutline = 14417920;
				}
				TextUtil.drawText(g, Skill.getName(hero.skillSet[detailIndex].skillId), headerX + 7 * 2, headerY + splitGap - 1, nameColor, nameOutline, Graphics.LEFT
				    | Graphics.BOTTOM);

				iconWidth = attrIconSheet.getWidth();
				// attrIconSheet holds eight frames stacked vertically; frame 6 is the power label.
				iconHeight = attrIconSheet.getHeight() / 8;

				// The level text and then the scope label follow the name. Each is placed by
				// measuring the text before it with the font; scopes 1 and 2 each have a label,
				// and other scopes have none.
				TextUtil.drawText(g, hero.skillSet[detailIndex].level + " \u7ea7", headerX + TextUtil.font.stringWidth(Skill.getName(hero.skillSet[detailIndex].skillId)) + 4 + 7 * 2, headerY
				    + headerBar.getHeight() - 1, nameColor, nameOutline, Graphics.LEFT | Graphics.BOTTOM);
				if (hero.skillSet[detailIndex].scope == 1)
				{
					TextUtil.drawText(g, "\u5355\u4f53", headerX + TextUtil.font.stringWidth(Skill.getName(hero.skillSet[detailIndex].skillId)) + TextUtil.font.stringWidth(hero.skillSet[detailIndex].level
					    + " \u7ea7") + 6 + 7 * 2, headerY + headerBar.getHeight() - 1, nameColor, nameOutline, Graphics.LEFT | Graphics.BOTTOM);
				}
				if (hero.skillSet[detailIndex].scope == 2)
				{
					TextUtil.drawText(g, "\u5168\u4f53", headerX + TextUtil.font.stringWidth(Skill.getName(hero.skillSet[detailIndex].skillId)) + TextUtil.font.stringWidth(hero.skillSet[detailIndex].level
					    + " \u7ea7") + 6 + 7 * 2, headerY + headerBar.getHeight() - 1, nameColor, nameOutline, Graphics.LEFT | Graphics.BOTTOM);
				}
				if (Skill.getEffect(hero.skillSet[detailIndex].skillId)[0] != 3) // 被动技能不显示威力
				{
					TextUtil.drawImageFrame(g, attrIconSheet, iconWidth, iconHeight, 6, headerX + headerWidth - 57, headerY + splitGap + 3, Graphics.TOP | Graphics.LEFT);
					// The cost from Skill.calcCost is drawn bottom-aligned just right of the icon,
					// on the icon's row.
					TextUtil.drawNumber(g, Skill.calcCost(hero, hero.skillSet[detailIndex].skillId, hero.skillSet[detailIndex].level, (byte) 1), headerX + iconWidth + headerWidth
					    - 53, headerY + splitGap + iconHeight + 3, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, Graphics.BOTTOM | Graphics.LEFT);
				}

				// 当前技能序号 / 技能总数
				TextUtil.drawNumber(g, detailIndex + 1, headerX + 17 + headerXGap, headerY + headerBar.getHeight() + 3 + headerYGap, UiRenderer.numberImage2, UiRenderer.digitWidth2,
				    UiRenderer.digitHeight2, Graphics.TOP | Graphics.LEFT);
				// Frame 10 of the digit strip separates the index from the total. Its x follows
				// the digit count: index 10 has two digits, so it sits at headerX + 2 *
				// digitWidth2 + 19.
				TextUtil.drawImageFrame(g, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 10, headerX + TextUtil.digitCount(detailIndex + 1) * UiRenderer.digitWidth2 + 19
				    + headerXGap, headerY + splitGap + 3 + headerYGap, Graphics.TOP | Graphics.LEFT);
				// The total skill count follows the separator, one digit width further right.
				TextUtil.drawNumber(g, hero.skillSet.length, headerX + TextUtil.digitCount(detailIndex + 1) * UiRenderer.digitWidth2 + UiRenderer.digitWidth2 + 21 + headerXGap, headerY + splitGap + 3
				    + headerYGap, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, Graphics.TOP | Graphics.LEFT);

				// 预览效果
				int previewX = GameCanvas.instance.screenWidth / 2;
				int previewHeight = 80;
				// The preview area begins below the header bar. It is separated from the bar by
				// one digit width and, on 360-wide screens, by 6 more pixels.
				int previewTop = headerY + splitGap + UiRenderer.digitWidth2 + headerWGap;
				// This is computed before the 320 override, so it is -3 or -2. Both halve to -1 in
				// Java, which puts the preview at previewX - 16.
				int barWidth2 = GameCanvas.instance.screenWidth - previewX * 2 - 3;
				int xGap = 0;
				// On 320-wide screens the preview moves to the right half: centred at x 240, with
				// top 34 and height 70, and the arrows move 160 pixels right.
				if (GameCanvas.instance.screenWidth == 320)
				{
					previewX = 240;
					previewTop = 34;
					previewHeight = 70;
					xGap = 160;
				}
				// A passive skill (effect code 3) shows a fixed text in place of the animation,
				// and startSkill prepares nothing for it.
				if (Skill.getEffect(hero.skillSet[detailIndex].skillId)[0] == 3)
				{
					TextUtil.drawText(g, "\u88ab\u52a8\u6280\u80fd\u65e0\u6548\u679c", previewX, previewTop + previewHeight / 2 - arrowHeight / 2, 16777215, 0, Graphics.HCENTER | Graphics.TOP);
				} else
				{
					// The shift binds looser than the plus, so the width is the screen minus twice
					// (headerX + 17). The clip is reset right after the preview.
					g.setClip(headerX + 17, previewTop, GameCanvas.instance.screenWidth - (headerX + 17 << 1), previewHeight);

					// The hero stands centred at previewX, with its feet on the bottom of the
					// preview box.
					playSkill(g, hero, previewX, previewTop + previewHeight, previewX + barWidth2 / 2 - 15);

					g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
				}

				// arrowImage holds four frames side by side. Frames 2 and 3 are the left and right
				// arrows, moved outward by arrowOffset.
				arrowFrameWidth = arrowImage.getWidth() / 4;
				arrowHeight = arrowImage.getHeight();

				// 预览区两侧的箭头
				TextUtil.drawImageFrame(g, arrowImage, arrowFrameWidth, arrowHeight, 2, headerX + xGap - GameCanvas.instance.arrowOffset, previewTop + previewHeight / 2, Graphics.VCENTER | Graphics.LEFT);
				TextUtil.drawImageFrame(g, arrowImage, arrowFrameWidth, arrowHeight, 3, GameCanvas.instance.screenWidth - headerX + GameCanvas.instance.arrowOffset, previewTop + previewHeight / 2, Graphics.VCENTER
				    | Graphics.RIGHT);

				// 技能说明
				int textX = headerX - 5;
				int textY = previewTop + previewHeight + 3 + (headerWGap << 1);
				int textWidth = GameCanvas.instance.screenWidth - headerX - menuBnB.getWidth() - textX;

				if (GameCanvas.instance.screenWidth != 320)
				{
					g.drawImage(labelBackground, textX, textY, Graphics.LEFT | Graphics.TOP);
					g.drawImage(menuBnB, textX, textY, Graphics.LEFT | Graphics.TOP);
					textX += menuBnB.getWidth() + 4;
				} else
				{
					textX = 19;
					textY = 88;
					textWidth = 159;
				}

				// The description is built once for the skill shown at that moment. Its view
				// height shrinks to the text height, so a short text takes no extra rows.
				if (activeMain == null)
				{
					activeMain = new ScrollBar();
					activeMain.setPosition(textX, textY - 2);
					activeMain.setSize(textWidth, TextUtil.lineHeight);

					Skill.drawDetails(activeMain, hero, hero.skillSet[detailIndex].skillId);
					if (activeMain.getContentHeight() < activeMain.viewHeight)
						activeMain.viewHeight = activeMain.getContentHeight();

				}
				if (activeMain != null)
				{
					activeMain.paint(g, 1);
				}

				// 下一等级所需条件
				int frameX = headerX - 5;
				int frameY = previewTop + previewHeight + labelBackground.getHeight() + headerWGap * 3 + 3;
				int labelGap = 14;
				int frameHeight = GameCanvas.instance.screenHeight - frameY - 35;
				int cellHeight = 10;
				if (GameCanvas.instance.screenWidth == 320)
				{
					frameY = previewTop + previewHeight + headerWGap * 3 + 3;
					frameX = 25;
					labelGap = 10;
					frameHeight += 22;
					cellHeight = 8;
				} else if (GameCanvas.instance.screenWidth == 360)
				{
					frameHeight -= 10;
					cellHeight = 12;
				}

				int frameWidth = GameCanvas.instance.screenWidth - frameX * 2;
				drawFrame(g, frameX, frameY, frameWidth, frameHeight, 2, null);

				String[] value_strings =
				{ "\u4eba\u7269\u7b49\u7ea7", "\u6240\u9700\u9053\u5177" };

				// Example: frameWidth 200 and fontSize 12 give frameX + (100 - 48) / 2 = frameX +
				// 26.
				int value_x = frameX + (frameWidth / 2 - (TextUtil.fontSize << 2) >> 1);
				int labelTop = frameY + menuBnA.getHeight() + labelGap + 1;

				// The prerequisite item's name is looked up in ItemTable. An id that is not in the
				// table leaves the name empty.
				short itemID = hero.skillSet[detailIndex].getPrerequisite();
				String itemName = "";
				if (ItemTable.indexOf(itemID) >= 0)
					itemName = ItemTable.names[ItemTable.indexOf(itemID)];
				// The value boxes are at least 82 pixels wide and widen to fit the item name.
				int value_w = 82;
				if (82 < TextUtil.font.stringWidth(itemName))
				{
					value_w = TextUtil.font.stringWidth(itemName);
				}
				short value_h = TextUtil.lineHeight;
				int boxX = frameX + frameWidth / 2 - 13;
				int value_y = labelTop + cellHeight;

				short cost = hero.skillSet[detailIndex].getRequiredLevel();
				// Requirements show only while the skill can still level up. At the top level a
				// centred notice is drawn instead.
				if (!heroes[heroIndex].skillSet[detailIndex].isMaxLevel())
				{
					g.drawImage(menuBnA, frameX + 43, frameY + labelGap, Graphics.LEFT | Graphics.TOP);
					// The level row is drawn only when a level is required. value_y then moves
					// down one row, so the item row sits below it.
					if (cost > 0)
					{
						// 所需人物等级
						TextUtil.drawText(g, value_strings[0], value_x, value_y, 16777215, 0, Graphics.LEFT | Graphics.TOP);
						g.setColor(1053201);
						g.fillRoundRect(boxX, value_y, value_w, value_h, 1, 1);
						g.setColor(12567489);
						g.drawString(hero.skillSet[detailIndex].getRequiredLevel() + "", boxX + value_w / 2, value_y + 1, Graphics.HCENTER | Graphics.TOP);
						value_y += value_h + cellHeight;
					}
					// The item row is drawn only when the prerequisite id is above 0.
					if (itemID > 0)
					{
						// 所需道具
						TextUtil.drawText(g, value_strings[1], value_x, value_y, 16777215, 0, Graphics.LEFT | Graphics.TOP);
						g.setColor(1053201);
						g.fillRoundRect(boxX, value_y, value_w, value_h, 1, 1);
						g.setColor(12567489);
						g.drawString(itemName, boxX + value_w / 2, value_y + 1, Graphics.HCENTER | Graphics.TOP);
					}
				} else
				{
					TextUtil.drawText(g, "\u5df2\u8fbe\u6700\u9ad8\u7ea7", GameCanvas.instance.screenWidth >> 1, frameY + frameHeight / 2 + TextUtil.lineHeight / 2, 16777215, 0, Graphics.HCENTER
					    | Graphics.BOTTOM);
				}
				StringBuffer b = new StringBuffer();
				b.append("<img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</><0xffffff-0x000000>\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5207\u6362\u4eba\u7269\uff0c\u5de6\u53f3\u62164\u30016\u952e\u7ffb\u9875\u67e5\u770b\u5176\u5b83\u6280\u80fd</>");
				String strb = b.toString();

				// While the guide runs, its text replaces the page's own tip. drawTipBox builds a
				// new box only when activeScreen is null, so the text that shows is the one passed
				// on the first paint after the box was cleared.
				if (GameCanvas.instance.scene.guide.active)
				{
					strb = GameCanvas.instance.scene.guide.text;
				}

				drawTipBox(g, strb, 0, 0, 0, 0, false);
			} else if (mode == 5)
			{
				// Focus 6 to 9 draw the item list page. Focus 10 and 11 draw another panel for the
				// hero at targetIndexes[slotIndex], and any other focus draws nothing here.
				if (focus != 6 && focus != 7 && focus != 8 && focus != 9)
				{
					if (focus == 10 || focus == 11)
					{
						if (focus == 11)
						{
							// Focus 11 draws the hero details page for that hero, and focus 10
							// draws that hero's equipment panel.
							drawHeroDetails(g, heroes[targetIndexes[slotIndex]]);
						} else if (focus == 10)
						{
							drawEquipPanel(g, heroes[targetIndexes[slotIndex]]);
						} else if (focus == 35)
						{
							drawDetailPanel(g, heroes[targetIndexes[slotIndex]]);
						}
					}
				} else
				{
					// 物品 / 装备界面
					try
					{
						drawBanner(g, 1);
						g.drawImage(menutt04Image, GameCanvas.instance.screenWidth - 4, 6, Graphics.RIGHT | Graphics.TOP);
						UiRenderer.drawButtonBar(g, (byte) 0);
						headerHalfWidth = buttonFrame.getWidth() / 2;
						headerHeight = buttonFrame.getHeight();

						// Left edge of the list area and of the tab strip. The 360 and 320 widths
						// shift both.
						int panelLeft = 6;
						int headerLeft = 112;
						if (GameCanvas.instance.screenWidth == 360)
						{
							panelLeft = 20;
							headerLeft = 200;
						} else if (GameCanvas.instance.screenWidth == 320)
						{
							panelLeft = 20;
							headerLeft = 172;
						}
						// tabStrip holds three tab frames stacked vertically, one per list.
						tabStripW = tabStrip.getWidth();
						tabStripH = tabStrip.getHeight() / 3;

						// The side borders appear only while the tab row has focus.
						if (focus == 6)
							UiRenderer.drawSideBorders(g, panelLeft, 1 + tabStripH / 2, headerLeft, 1);
						// Money row: a label backing, the label, the currency icon and
						// GameData.money, all placed 8 pixels below the tab strip.
						g.drawImage(labelBackground, panelLeft - 2, 1 + headerHeight + 15 + 8, Graphics.TOP | Graphics.LEFT);
						g.drawImage(labelImage, panelLeft, 1 + headerHeight + 15 - 3 + 8, Graphics.TOP | Graphics.LEFT);
						g.drawImage(iconImage, panelLeft + labelImage.getWidth(), 1 + headerHeight + 15 + 1 + 8, Graphics.TOP | Graphics.LEFT);
						// 显示金币
						TextUtil.drawNumber(g, GameData.money, panelLeft + labelImage.getWidth() + iconImage.getWidth() + 5 + 1, 1 + headerHeight + 15 + 1 + iconImage.getHeight() / 2 + 8,
						    UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, Graphics.VCENTER | Graphics.LEFT);

						// 当前分类的物品列表
						ItemList list = null;
						// && binds tighter than ||. Focus 6 picks the list by categoryIndex, while
						// focus 8, 7 and 9 always use bagList, equipList and specialList.
						// tabStrip holds three tabs stacked vertically. If nothing matches, no
						// list is painted.
						if (focus == 6 && categoryIndex == 0 || focus == 8)
						{
							TextUtil.drawImageFrame(g, tabStrip, tabStripW, tabStripH, 0, panelLeft + headerHalfWidth + headerLeft / 2 - 6, 1, Graphics.TOP | Graphics.HCENTER);
							list = bagList;
						} else if (focus == 6 && categoryIndex == 1 || focus == 7)
						{
							TextUtil.drawImageFrame(g, tabStrip, tabStripW, tabStripH, 1, panelLeft + headerHalfWidth + headerLeft / 2 - 6, 1, Graphics.TOP | Graphics.HCENTER);
							list = equipList;
						} else if (focus == 6 && categoryIndex == 2 || focus == 9)
						{
							TextUtil.drawImageFrame(g, tabStrip, tabStripW, tabStripH, 2, panelLeft + headerHalfWidth + headerLeft / 2 - 6, 1, Graphics.TOP | Graphics.HCENTER);
							list = specialList;
						}

						arrowFrameWidth = arrowImage.getWidth() / 4;
						arrowHeight = arrowImage.getHeight();
						// The list is 225 by 122 pixels by default, 300 by 160 on 360-wide
						// screens, and 86 high on 320-wide screens.
						int listWidth = 225;
						int listViewHeight = 122;
						if (GameCanvas.instance.screenWidth == 360)
						{
							listWidth = 300;
							listViewHeight = 160;
						} else if (GameCanvas.instance.screenWidth == 320)
							listViewHeight = 86;
						// The list starts below the money row and the arrow height, and is centred
						// horizontally.
						int detailTop = 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight - 5;
						int detailLeft = (GameCanvas.instance.screenWidth - listWidth) >> 1;
						// Content below the list is placed 16 px beyond the list's own height of
						// listViewHeight.
						int listHeight = listViewHeight + 16;
						if (list != null)
						{
							list.setCellSize(listWidth, TextUtil.lineHeight + 2);
							list.setBounds(detailLeft, detailTop, listWidth, listViewHeight);
							list.paint(g);
						}
						// The bag and equipment lists show a used / limit count under the list.
						// The separator sits at countX, GameData.baseStatFloor is drawn to its
						// right, and the used count is right-aligned to its left.
						if (focus == 8 || focus == 7)
						{
							// 已用数量 / 上限
							g.drawImage(background1, GameCanvas.instance.screenWidth - 12, 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight + listHeight, Graphics.RIGHT | Graphics.TOP);
							g.drawImage(rightArrowImage, GameCanvas.instance.screenWidth - background1.getWidth() - 3, 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight + listHeight - 6, Graphics.LEFT
							    | Graphics.TOP);
							int countX = (rightArrowImage.getWidth() + 12) / 2 + GameCanvas.instance.screenWidth + rightArrowImage.getWidth() - background1.getWidth() - 3;
							TextUtil.drawImageFrame(g, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 10, countX, 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight
							    + listHeight + rightArrowImage.getHeight() - 6, Graphics.LEFT | Graphics.BOTTOM);
							TextUtil.drawNumber(g, GameData.baseStatFloor, countX + 1 + UiRenderer.digitWidth2, 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight + listHeight
							    + rightArrowImage.getHeight() - 6, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, Graphics.LEFT | Graphics.BOTTOM);
							// The equipment view takes the used count from
							// GameData.countEquipSlots, and the bag view from ItemTable.usedSlots.
							if (focus == 7)
							{
								TextUtil.drawNumber(g, GameData.countEquipSlots(), countX - 1, 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight + listHeight + rightArrowImage.getHeight() - 6,
								    UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, Graphics.RIGHT | Graphics.BOTTOM);
							} else
							{
								TextUtil.drawNumber(g, ItemTable.usedSlots(), countX - 1, 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight + listHeight + rightArrowImage.getHeight() - 6,
								    UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, Graphics.RIGHT | Graphics.BOTTOM);
							}
						}

						if (BattleMenu.helpLines != null)
						{
							// The options popup is 70 pixels plus padding wide and one line per
							// option plus 50 pixels high, centred on the screen.
							int optionsWidth = 2 * TextUtil.padding + 70;
							int optionsHeight = BattleMenu.helpLines.length * TextUtil.lineHeight + 50;
							drawOptions(g, GameCanvas.instance.screenWidth - optionsWidth >> 1, GameCanvas.instance.screenHeight - optionsHeight >> 1, optionsWidth, optionsHeight, 2);
						}

						// 物品说明
						int descY = 1 + headerHeight + 15 + labelImage.getHeight() + listHeight + arrowHeight + 15;
						int descX = (GameCanvas.instance.screenWidth - listWidth) >> 1;
						int descHeight = GameCanvas.instance.screenHeight - descY - 35;
						if (GameCanvas.instance.screenWidth == 320)
						{
							descHeight = GameCanvas.instance.screenHeight - descY - 30;
						}
						// The description is built once for the selected entry. Bag and special
						// items show a table description, equipment uses Equipment.describe, and
						// the box stays empty while the tab row has focus.
						if (activeMain == null)
						{
							activeMain = new ScrollBar();
							activeMain.setPosition(descX, descY);
							activeMain.setSize(listWidth, descHeight);
							if (focus == 8)
							{
								if (bagList != null && bagList.getItemCount() > 0)
								{
									short item_id = ItemTable.indexOf(bagList.getSelectedItemStack().itemId);
									if (item_id >= 0)
									{
										activeMain.addLine("<0xffffff-0x000000>" + ItemTable.descriptions[item_id] + "</>", null, 0);
									}
								}
							} else if (focus == 9)
							{
								if (specialList != null && specialList.getItemCount() > 0)
								{
									short item_id = ItemTable.indexOf(specialList.getSelectedItemStack().itemId);
									if (item_id >= 0)
									{
										activeMain.addLine("<0xffffff-0x000000>" + ItemTable.descriptions[item_id] + "</>", null, 0);
									}
								}
							} else
							{
								if (focus == 7 && equipList != null && equipList.getItemCount() > 0)
								{
									Equipment skill = equipList.getSelectedItemData();
									if (skill != null)
										skill.describe(activeMain, 0);
								}
							}
						}
						// A box with room for at least two lines is drawn with a first argument of
						// 0, and a shorter box with 1.
						if (descHeight >= TextUtil.lineHeight << 1)
						{
							activeMain.draw(g, 0, 2);
						} else
						{
							activeMain.draw(g, 1, 2);
						}
						StringBuffer b = new StringBuffer();
						// The tip names the keys for the current focus. Touch screens get one
						// wording. On other phones, a fixed list of GameConfig.model values gets a
						// second wording and every other model a third; the two wordings name the
						// soft keys the other way round.
						if (focus == 6)
						{
							b.append("<0xffffff-0x000000>\u5de6\u53f3\u62164\u30016\u952e\u9009\u7269\u54c1\u7c7b\u522b</>");
							if (GameConfig.touchScreen)
							{
								b.append("<0xffffff-0x000000>\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u786e\u8ba4</>");
							} else
							{
								if (GameConfig.model.equals("E2") || GameConfig.model.equals("E398") || GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("V8")
								    || GameConfig.model.equals("V600"))
								{
									b.append("<0xffffff-0x000000>\uff0c\u6309\u53f3\u8f6f\u952e\u786e\u8ba4\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de</>");
								} else
								{
									b.append("<0xffffff-0x000000>\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de</>");
								}
							}
						} else
						{
							b.append("<0xffffff-0x000000>\u4e0a\u4e0b\u5de6\u53f3\u62162\u30014\u30016\u30018\u952e\u9009\u7269\u54c1</>");
							if (GameConfig.touchScreen)
							{
								b.append("<0xffffff-0x000000>\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u786e\u8ba4</>");
							} else
							{
								if (GameConfig.model.equals("E2") || GameConfig.model.equals("E398") || GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("V8")
								    || GameConfig.model.equals("V600"))
								{
									b.append("<0xffffff-0x000000>\uff0c\u6309\u53f3\u8f6f\u952e\u786e\u8ba4\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de</>");
								} else
								{
									b.append("<0xffffff-0x000000>\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de</>");
								}
							}
						}

						String strb = b.toString();

						if (GameCanvas.instance.scene.guide.active)
						{
							strb = GameCanvas.instance.scene.guide.text;
						}

						drawTipBox(g, strb, 0, 0, 0, 0, false);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			} else if (mode == 4)
			{
				drawEquipPanel(g, heroes[heroIndex]);
			} else if (mode == 7)
			{
				drawTaskPage(g, 0);
			} else if (mode == 8)
			{
				// 系统菜单：设置、帮助、存档
				int slotMargin = 13;
				if (GameCanvas.instance.screenWidth == 360 && GameCanvas.instance.screenHeight == 360)
				{
					slotMargin = 40;
				} else if (GameCanvas.instance.screenWidth == 320 && GameCanvas.instance.screenHeight == 240)
				{
					slotMargin = 30;
				}
				// With an empty activePanel nothing of this page is drawn, not even the background.
				if (activePanel != null && activePanel.getItemCount() > 0)
				{
					// Page area for the lists: 50 pixels from the top by default, 35 on 240-high
					// screens, and six characters wide.
					int pageTop = 50;
					int pageWidth = 6 * TextUtil.fontSize;
					int lineGap = 4;
					if (GameCanvas.instance.screenHeight == 360)
					{
						lineGap = 6;
					} else if (GameCanvas.instance.screenHeight == 240)
					{
						pageTop = 35;
						lineGap = 2;
					}
					int pageBottom = GameCanvas.instance.screenHeight == 240 ? 30 : 35;
					int pageLeft = (GameCanvas.instance.screenWidth - pageWidth) / 2;
					int pageHeight = GameCanvas.instance.screenHeight - pageTop - pageBottom;
					drawBanner(g, 0);
					// Focus 12 is the system menu list, 14 the help titles, 17 one help text, 13
					// the settings box, and 15 and 16 the save and load slot lists.
					if (focus == 12)
					{
						g.drawImage(menutt03Image, GameCanvas.instance.screenWidth - 4, 6, Graphics.RIGHT | Graphics.TOP);
						UiRenderer.drawButtonBar(g, (byte) 0);
						drawMessages(g, pageLeft, pageTop, pageWidth, pageHeight, TextUtil.lineHeight + lineGap);
					} else if (focus != 15 && focus != 16)
					{
						if (focus == 14)
						{
							UiRenderer.drawButtonBar(g, (byte) 0);
							TextUtil.drawText(g, "\u6e38\u620f\u5e2e\u52a9", GameCanvas.instance.screenWidth - titleWidth >> 1, 6, 0, titleColor, Graphics.TOP | Graphics.HCENTER);
							drawMessages(g, pageLeft, pageTop, pageWidth, pageHeight, TextUtil.lineHeight + 2);
						} else if (focus == 17)
						{
							UiRenderer.drawButtonBar(g, (byte) 1);
							TextUtil.drawText(g, helpTitles[activePanel.selectedIndex], GameCanvas.instance.screenWidth - titleWidth >> 1, 6, 0, titleColor, Graphics.TOP | Graphics.HCENTER);
							// The help text is laid out once for the selected title. helpView must
							// be set to null before another title's text can show.
							if (helpView == null)
							{
								helpView = new ScrollBar();
								helpView.setPosition(10, pageTop);
								helpView.setSize(GameCanvas.instance.screenWidth - 25, pageHeight);
								helpView.addLine("<0xffffff-0x000000>        " + helpStrings[activePanel.selectedIndex], "</>|", 3618615);
								helpView.layout();
							}
							helpView.paint(g);
						} else if (focus == 13)
						{
							UiRenderer.drawButtonBar(g, (byte) 1);
							// The settings frame is 204 by 163 pixels, centred on the screen.
							int settingsX = GameCanvas.instance.screenWidth - 204 >> 1;
							int settingsY = GameCanvas.instance.screenHeight - 163 >> 1;
							TextUtil.drawText(g, "\u6e38\u620f\u8bbe\u7f6e", GameCanvas.instance.screenWidth - titleWidth >> 1, 6, 0, titleColor, Graphics.TOP | Graphics.HCENTER);
							drawFrame(g, settingsX, settingsY, 204, 163, 2, null);
							GameMenu.drawVolumeBar(g, GameConfig.defaultVolume);
						}
					} else
					{
						UiRenderer.drawButtonBar(g, (byte) 0);
						// Focus 16 takes one title text and focus 15 the other. Both draw the same
						// slot list, with saveSlot as the cursor.
						TextUtil.drawText(g, focus == 16 ? "\u8bfb\u53d6\u8bb0\u5f55" : "\u50a8\u5b58\u8bb0\u5f55", GameCanvas.instance.screenWidth - titleWidth >> 1, 6, 0, titleColor, Graphics.TOP
						    | Graphics.HCENTER);
						GameData.drawSaveSlots(g, saveSlot, slotMargin, pageTop, GameCanvas.instance.screenWidth - slotMargin * 2);
					}
				}
			} else if (mode == 6)
			{
				drawDetailPanel(g, heroes[heroIndex]);
			} else if (mode == 9)
			{
				drawTaskPage(g, 1);
			} else if (mode == 11)
			{
				drawSkillDetail(g, heroes[heroIndex]);
			} else if (mode == 12)
			{
				drawPanel(g);
			} else if (mode == 13)
			{
				// 神器商店
				drawBanner(g, 1);

				// Artifact shop: a money row, the list of artifacts not yet owned, a preview of
				// the selected piece's figure, and its description.
				int x1 = 11;
				int bottomMargin = 35;

				int figureY = 89;
				if (GameCanvas.instance.screenWidth == 360)
				{
					x1 = 25;
				} else if (GameCanvas.instance.screenWidth == 320)
				{
					x1 = 25;
					figureY = 73;
					bottomMargin = 30;
				}

				g.drawImage(menutt08Image, GameCanvas.instance.screenWidth - 4, 6, Graphics.RIGHT | Graphics.TOP);

				g.drawImage(ui18Image, GameCanvas.instance.screenWidth - 82 >> 1, 5, Graphics.TOP | Graphics.HCENTER);

				g.drawImage(labelBackground, x1, 45, Graphics.LEFT | Graphics.TOP);

				g.drawImage(labelImage, x1 + 2, 5 + iconImage.getHeight() / 2 + 40, Graphics.LEFT | Graphics.BOTTOM);

				g.drawImage(iconImage, x1 + labelImage.getWidth(), 45, Graphics.LEFT | Graphics.TOP);

				TextUtil.drawNumber(g, GameData.money, x1 + labelImage.getWidth() + iconImage.getWidth() + 4, 5 + iconImage.getHeight() / 2 + 40, UiRenderer.numberImage1, UiRenderer.digitWidth1,
				    UiRenderer.digitHeight1, Graphics.LEFT | Graphics.VCENTER);

				// The list starts right of ui06AltImage and below the money row. The 360 and 320
				// widths move it and make it wider.
				int listX = ui06AltImage.getWidth() + 5;
				int listY = 5 + iconImage.getHeight() / 2 + 40 + slotFrameImage.getHeight();

				int listWidth = 150;
				// The list is one row high, so only the selected artifact shows at a time.
				int listHeight = TextUtil.lineHeight + 2;
				if (GameCanvas.instance.screenWidth == 360)
				{
					listWidth = 210;
					listX += 30;
				} else if (GameCanvas.instance.screenWidth == 320)
				{
					listX += 25;
					listY = 5 + iconImage.getHeight() / 2 + 25 + slotFrameImage.getHeight();
					listWidth = 190;
				}
				// An empty shop shows button bar style 1. A stocked shop shows style 0 unless a
				// dialog is open.
				if (rightPanel.getItemCount() > 0)
				{
					if (!GameCanvas.instance.dialogShown)
						UiRenderer.drawButtonBar(g, (byte) 0);
				} else
				{
					UiRenderer.drawButtonBar(g, (byte) 1);
				}

				if (rightPanel != null)
				{
					rightPanel.setCellSize(listWidth, TextUtil.lineHeight + 2);
					rightPanel.setBounds(listX, listY, listWidth, listHeight);
					rightPanel.paint(g);
				}
				// The figure animation is loaded on the first paint of a selected item and drawn
				// from the next paint on. A sold-out shop shows no figure.
				short sourceIndex = rightPanel.getItemCount() > 0 ? Equipment.indexOf(rightPanel.getSelectedItemData().itemId) : -1;
				if (sourceIndex < 0)
				{
				} else if (rightPanel.getSelectedItemData().animation == null)
				{
					rightPanel.getSelectedItemData().animation = new Animation();
					// The figure animation comes from /role/ plus the source name that
					// Equipment.sourceNames lists for that piece.
					rightPanel.getSelectedItemData().animation.load("/role/" + Equipment.sourceNames[sourceIndex], "pics", 0);
				} else
				{
					// 显示人物
					int adjustment = GameCanvas.instance.screenHeight == 240 ? 16 : 0;
					rightPanel.getSelectedItemData().animation.setPosition(x1 + 35, figureY + 35 + adjustment);

					g.setClip(x1, figureY - 25 + adjustment, 60, 45);
					rightPanel.getSelectedItemData().animation.paint(g);
					g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
					// The figure advances one frame on every second value of the frame counter.
					if (GameCanvas.instance.frameCount % 2 == 0)
						rightPanel.getSelectedItemData().animation.nextFrame(true);
				}

				g.setColor(16777215);

				// 装备说明
				int descX = GameCanvas.instance.screenWidth - 176 >> 1;
				int descY = listY + listHeight + slotFrameImage.getHeight() + 5;
				int descHeight = GameCanvas.instance.screenHeight - descY - bottomMargin;
				if (activeMain == null)
				{
					activeMain = new ScrollBar();
					activeMain.setPosition(descX, descY);
					activeMain.setSize(176, descHeight);
					if (rightPanel.getItemCount() > 0)
						rightPanel.getSelectedItemData().describe(activeMain, 0);
					if (activeMain.getContentHeight() < activeMain.viewHeight)
					{
						activeMain.viewHeight = activeMain.getContentHeight();
					}
				}
				activeMain.draw(g, 0, 2);
				StringBuffer b = new StringBuffer();
				b.append("<0xffffff-0x000000>\u786e\u8ba4\u952e\u62165\u952e\u8d2d\u4e70\u795e\u5668\u88c5\u5907</>");
				String strb = b.toString();

				if (GameCanvas.instance.scene.guide.active)
				{
					strb = GameCanvas.instance.scene.guide.text;
				}

				drawTipBox(g, strb, 0, 0, 0, 0, false);
			}
			if (0 != 0)
			{
				return;
			}
			// While animating, frameTick counts paints, and effectTick counts only once roleStage
			// is above 0.
			if (animating)
			{
				frameTick++;
				if (roleStage > 0)
					effectTick++;
				return;
			}
			// 超过 1.5 秒后重新开始动画计数
			if (System.currentTimeMillis() - startTime > 1500L)
			{
				// The ticks restart at -1, so the first paint that counts them brings them to 0,
				// matching the values startSkill sets.
				animating = true;
				startTime = 0L;
				effectIndex = 0;
				roleStage = 0;
				effectTick = -1;
				frameTick = -1;
			}
		} catch (Exception e)
		{

		}
	}

    /**
     * Fills the box and draws three nested one-pixel outlines, each one pixel further in. drawRect
     * covers w + 1 pixels, hence the - 1 on every size.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0xf4e2c1);
        g.fillRect(x, y, w, h);
        g.setColor(0x6f5b47);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0xfbefeb);
        g.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
        g.setColor(0xbd9c91);
        g.drawRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1);
    }

    /**
     * Draws the header: hero face, frame 0 of the bar sheet and attribute 0. buttonMode 1 also
     * draws the two switch buttons and, on touch screens, records their hit rectangles.
     */
    private void drawHeroHeader(Graphics g, BattleUnit p, int buttonMode)
    {
        // The sizes are read from the images on every call. buttonFrame holds two frames side by
        // side, the left and right switch buttons, and barImage2 holds seven frames stacked
        // vertically.
        headerHalfWidth = buttonFrame.getWidth() / 2;
        headerHeight = buttonFrame.getHeight();
        barWidth2 = barImage2.getWidth();
        barFrameHeight = barImage2.getHeight() / 7;
        UiRenderer.loadNumberImages(3);
        // A face image loads once per unit from a path built from id; id 3 gives
        // /sys/240menun03.png.
        if(p.frontImage == null)
            p.frontImage = ImageLoader.load((new StringBuffer()).append("/sys/240menun0").append(p.id).append(".png").toString(), 0);
        if(dragonFrame == null)
            dragonFrame = ImageLoader.load("/sys/240menun01a.png", 0);
        if(heroImageDefault == null)
            heroImageDefault = ImageLoader.load("/sys/240menun01.png", 0);
        // For id 1 the frontImage is replaced on every call: dragonFrame when the name equals the
        // fixed string, heroImageDefault otherwise, whatever the path-based load above produced.
        if(p.id == 1)
            if(p.name.equals("龙天"))
                p.frontImage = dragonFrame;
            else
                p.frontImage = heroImageDefault;
        // Screens at least 320 wide use fixed x positions, chosen for the 320 and 360 widths.
        // Narrower screens place each part after the widths of the parts before it.
        if(GameCanvas.instance.screenWidth >= 320)
        {
            int x = GameCanvas.instance.screenWidth == 360 ? 16 : 10;
            if(buttonMode == 1)
            {
                // arrowOffset shifts the drawn buttons outward, but the touch rectangles below
                // leave it out.
                TextUtil.drawImageFrame(g, buttonFrame, headerHalfWidth, headerHeight, 0, x - GameCanvas.instance.arrowOffset, 2, 20);
                TextUtil.drawImageFrame(g, buttonFrame, headerHalfWidth, headerHeight, 1, GameCanvas.instance.screenWidth - 112 + GameCanvas.instance.arrowOffset, 2, 20);
                if(GameConfig.touchScreen)
                {
                    UiRenderer.keyStarRect = (new int[] {
                        x, 2, headerHalfWidth, headerHeight
                    });
                    UiRenderer.keyHashRect = (new int[] {
                        GameCanvas.instance.screenWidth - 112, 2, headerHalfWidth, headerHeight
                    });
                }
            }
            // Anchor 36 is BOTTOM | LEFT, so the face, the bar frame and the value all rest on the
            // line just under the buttons.
            g.drawImage(p.frontImage, GameCanvas.instance.screenWidth != 360 ? 56 : 66, buttonFrame.getHeight() + 2, 36);
            TextUtil.drawImageFrame(g, barImage2, barWidth2, barFrameHeight, 0, GameCanvas.instance.screenWidth != 360 ? 144 : 165, buttonFrame.getHeight() + 2, 36);
            TextUtil.drawNumber(g, p.attributes[0], GameCanvas.instance.screenWidth != 360 ? 182 : 210, buttonFrame.getHeight() + 2, UiRenderer.numberImage3, UiRenderer.digitWidth3, UiRenderer.digitHeight3, 36);
        } else
        {
            if(buttonMode == 1)
            {
                TextUtil.drawImageFrame(g, buttonFrame, headerHalfWidth, headerHeight, 0, 8 - GameCanvas.instance.arrowOffset, 0, 20);
                // The right button sits past the value, so its x grows with the digit count of
                // attribute 0. The touch rectangle below uses the same sum without arrowOffset.
                TextUtil.drawImageFrame(g, buttonFrame, headerHalfWidth, headerHeight, 1, headerHalfWidth + heroNameImage.getWidth() + barImage2.getWidth() + UiRenderer.digitWidth3 * TextUtil.digitCount(p.attributes[0]) + 8 + 18 + 3 + GameCanvas.instance.arrowOffset, 0, 20);
                if(GameConfig.touchScreen)
                {
                    UiRenderer.keyStarRect = (new int[] {
                        8, 0, headerHalfWidth, headerHeight
                    });
                    UiRenderer.keyHashRect = (new int[] {
                        headerHalfWidth + heroNameImage.getWidth() + barImage2.getWidth() + UiRenderer.digitWidth3 * TextUtil.digitCount(p.attributes[0]) + 8 + 18 + 3, 0, headerHalfWidth, headerHeight
                    });
                }
            }
            // Narrow layout: the face goes 6 pixels after the left button, the bar after the name
            // image width, and the value after the bar.
            g.drawImage(p.frontImage, 8 + headerHalfWidth + 6, buttonFrame.getHeight(), 36);
            TextUtil.drawImageFrame(g, barImage2, barWidth2, barFrameHeight, 0, (8 + headerHalfWidth + heroNameImage.getWidth()) + 6 + 3, buttonFrame.getHeight(), 36);
            UiRenderer.loadNumberImages(3);
            TextUtil.drawNumber(g, p.attributes[0], (8 + headerHalfWidth + heroNameImage.getWidth() + barImage2.getWidth()) + 12 + 3, buttonFrame.getHeight(), UiRenderer.numberImage3, UiRenderer.digitWidth3, UiRenderer.digitHeight3, 36);
        }
    }

    /**
     * Draws the hero status page: portrait, life, magic and experience rows, five derived
     * attributes in boxes, the talent and rage-skill badges, the header and a tip. Focus 25 adds a
     * popup with the talent description, and focus 11 switches the tip to item-use wording.
     */
    private void drawHeroDetails(Graphics g, BattleUnit p)
    {
        drawBanner(g, 0);
        StringBuffer str = new StringBuffer();
        g.drawImage(menutt01Image, GameCanvas.instance.screenWidth - 4, 6, 24);
        int startX = 14;
        int startY = 37;
        int stepX = 34;
        int stepY = 22;
        // Centre point for the portrait. Its x is 5 pixels right of the screen centre.
        int centerY = GameCanvas.instance.screenHeight >> 1;
        int centerX = GameCanvas.instance.screenWidth + 10 >> 1;
        // x, y pairs of the five attribute boxes; pairs 5 and 6 also place the skill and talent badges
        int slots[] = {
            162, 116, 188, 154, 181, 203, 142, 230, 95, 245, 
            22, 218, 18, 148
        };
        if (GameCanvas.instance.screenWidth == 360)
        {
            startX = 53;
            startY = 43;
            stepX = 57;
            stepY = 24;
            slots = (new int[]{
                    238, 118, 266, 169, 261, 222, 224, 260, 
                    163, 275, 47, 221, 63, 136
            });
        }
        else
            if(GameCanvas.instance.screenWidth == 320 )
            {
                // On 320-wide screens the five boxes stack in one column at x 228, each iconHeight
                // + 5 pixels below the last. iconHeight is whatever the last read of attrIconSheet
                // left there. The badge pairs move too.
                startX = 19;
                startY = 65;
                stepX = 25;
                stepY = 27;
                for(byte i = 0; i < 5; i = (byte)(i + 1))
                {
                    slots[i * 2] = 228;
                    slots[i * 2 + 1] = 45 + (iconHeight + 5) * i;
                }

                slots[13] = 170;
                slots[11] = 170;
                slots[10] = 43;
                slots[12] = 240;
            }
        // The large portrait is left out on 320-wide screens.
        if(GameCanvas.instance.screenWidth != 320)
            g.drawImage(p.normalImage, centerX, centerY, 3);
        // Each bar width scales its value to 80 pixels. For example, life 150 of 200 gives 150 *
        // 80 / 200 = 60.
        lifeValue = p.attributes[3];
        lifeMax = p.calcLife(p);
        lifeBarWidth = (short)((lifeValue * 80) / lifeMax);
        magicValue = p.attributes[5];
        magicMax = p.calcMagic(p);
        magicBarWidth = (short)((magicValue * 80) / magicMax);
        expValue = p.attributes[1];
        expMax = p.attributes[2];
        expBarWidth = (short)((expValue * 80) / expMax);
        int statVal = 0;
        int maxVal = 0;
        int barWidth = 0;
        // Three rows, for life, magic and experience, each stepX right and stepY down from the
        // last. Each row has the ui44 backing, icon frame i + 5, the current value right-aligned
        // before a separator, the maximum after it, and a 4-pixel coloured bar.
        for(byte i = 0; i < 3; i = (byte)(i + 1))
        {
            g.drawImage(ui44Image, startX + stepX * i, startY + stepY * i, 20);
            TextUtil.drawImageFrame(g, attrIconSheet, iconWidth, iconHeight, i + 5, startX + stepX * i + 15, startY + stepY * i - 4, 20);
            TextUtil.drawImageFrame(g, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 10, startX + stepX * i + 80, startY + stepY * i - 3, 20);
            if(i == 0)
            {
                statVal = lifeValue;
                maxVal = lifeMax;
                barWidth = lifeBarWidth;
                g.setColor(0xff0000);
            } else
            if(i == 1)
            {
                statVal = magicValue;
                maxVal = magicMax;
                barWidth = magicBarWidth;
                g.setColor(0x0769fe);
            } else
            if(i == 2)
            {
                statVal = expValue;
                maxVal = expMax;
                barWidth = expBarWidth;
                g.setColor(0xff8607);
            }
            TextUtil.drawNumber(g, statVal, startX + stepX * i + 79, startY + stepY * i - 3, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 24);
            TextUtil.drawNumber(g, maxVal, UiRenderer.digitWidth2 + startX + stepX * i + 81, startY + stepY * i - 3, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 20);
            g.fillRect(startX + 42 + stepX * i, startY + 9 + stepY * i, barWidth, 4);
        }

        // A ui13 box frame is drawn at each of the seven slot pairs, except on 320-wide screens.
        for(byte i = 0; GameCanvas.instance.screenWidth != 320 && i < slots.length / 2; i = (byte)(i + 1))
            g.drawImage(ui13Image, slots[i << 1], slots[(i << 1) + 1], 20);

        badgeHalfWidth = badgeImage.getWidth() / 2;
        badgeHeight = badgeImage.getHeight();
        // Pair 6 holds the talent badge (frame 0) and pair 5 the rage-skill badge (frame 1). Each
        // badge is drawn 7 or 8 pixels left of its slot and 25 pixels above it.
        int talentX = slots[12];
        TextUtil.drawImageFrame(g, badgeImage, badgeHalfWidth, badgeHeight, 0, talentX + -7, slots[13] + -25, 20);
        int skillX = slots[10];
        TextUtil.drawImageFrame(g, badgeImage, badgeHalfWidth, badgeHeight, 1, skillX + -8, slots[11] + -25, 20);
        String attr = "";
        String desc = "";
        // The talent name and text are fixed per hero id from 1 to 6. Any other id leaves both
        // empty.
        if(p.id == 1)
        {
            attr = "龙吟";
            desc = "战斗中当人物血量低于总血量20%时，攻击提升50%";
        } else
        if(p.id == 2)
        {
            attr = "龙威";
            desc = "技能的威力提高10%";
        } else
        if(p.id == 3)
        {
            attr = "灵缘";
            desc = "灵珠所附加的属性提升20%";
        } else
        if(p.id == 4)
        {
            attr = "无情";
            desc = "当攻击的目标血量低于总血量的30%时，暴击率提升30%，暴击的伤害提高10%";
        } else
        if(p.id == 5)
        {
            attr = "天魄";
            desc = "她所装备的装备中的精魄石属性增加50%";
        } else
        if(p.id == 6)
        {
            attr = "连殇";
            desc = "连技的威力提升20%";
        }
        TextUtil.drawText(g, attr, talentX + -8, (slots[13] + badgeHeight) - 22, 0x9df8fd, 0x08348b, 20);
        // The skill level and name are drawn only when the unit has a rageSkill.
        if(p.rageSkill != null)
        {
            TextUtil.drawNumber(g, p.rageSkill.level, (skillX + badgeHalfWidth) - 5, (slots[11] + badgeHeight) - 25, UiRenderer.numberImage6, UiRenderer.digitWidth6, UiRenderer.digitHeight6, 36);
            TextUtil.drawText(g, "级", ((skillX + badgeHalfWidth + TextUtil.digitCount(p.rageSkill.level) * UiRenderer.digitWidth6) - 2), (slots[11] + badgeHeight) - 22, 0xfff551, 0xd00404, 36);
            TextUtil.drawText(g, Skill.getName(p.rageSkill.skillId), skillX + -8, (slots[11] + badgeHeight) - 22, 0x9df8fd, 0x08348b, 20);
        }
        // The five values follow the box order, and frame i of attrIconSheet is the icon for value
        // i.
        attackValue = p.calcPhysicalAttack(p);
        defenseValue = p.calcDefense(p);
        criticalValue = p.calcCritical(p);
        dodgeValue = p.calcDodge(p);
        speedValue = p.calcSpeed(p);
        int dat[] = {
            attackValue, defenseValue, criticalValue, dodgeValue, speedValue
        };

        for(int i = 0; i < 5; i++)
        {
            TextUtil.drawImageFrame(g, attrIconSheet, iconWidth, iconHeight, i, slots[i << 1] + 11, slots[(i << 1) + 1] + 6, 20);
            // On 320-wide screens each value sits right of its icon, anchored bottom-left.
            // Elsewhere it is centred below the icon.
            if(GameCanvas.instance.screenWidth == 320)
                TextUtil.drawNumber(g, dat[i], slots[i << 1] + iconWidth + 16, slots[(i << 1) + 1] + iconHeight + 6, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 36);
            else
                TextUtil.drawNumber(g, dat[i], slots[i << 1] + iconWidth / 2 + 11, slots[(i << 1) + 1] + 25, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 17);
        }

        // Focus 25 opens the talent popup: a centred panel with the badge, the talent name and a
        // scrolling description, plus a down arrow when the text is longer than the view.
        if(BattleMenu.focus == 25)
        {
            drawHeroHeader(g, p, 0);
            panelWidth = 160;
            panelHeight = 160;
            if(GameCanvas.instance.screenWidth == 360)
            {
                panelWidth = 180;
                panelHeight = 180;
            }
            int panelX = GameCanvas.instance.screenWidth - panelWidth >> 1;
            int panelY = GameCanvas.instance.screenHeight - panelHeight >> 1;
            drawPanel(g, panelX, panelY, panelWidth, panelHeight, 3);
            TextUtil.drawImageFrame(g, badgeImage, badgeHalfWidth, badgeHeight, 0, panelX + 64, panelY + 49, 40);
            TextUtil.drawText(g, attr, panelX + 68, panelY + 49, 0x9df8fd, 0x08348b, 36);
            int textX = panelX + 10;
            int textY = panelY + 55;
            int textWidth = panelWidth - 30;
            // The text area ends an arrow height plus 10 pixels above the panel's bottom.
            int textHeight = panelY + panelHeight - textY - arrowHeight - 10;
            if(activeMain == null)
            {
                activeMain = new ScrollBar();
                activeMain.setPosition(textX, textY);
                activeMain.setSize(textWidth, textHeight);
                activeMain.addLine((new StringBuffer()).append("<0xffffff-0x000000>").append(desc).append("</>").toString(), null, 0);
                activeMain.layout();
            }
            activeMain.paint(g);
            if(activeMain.getContentHeight() > activeMain.viewHeight)
            {
                arrowFrameWidth = arrowImage.getWidth() / 4;
                arrowHeight = arrowImage.getHeight();
                TextUtil.drawImageFrame(g, arrowImage, arrowFrameWidth, arrowHeight, 1, panelX + panelWidth / 2, panelY + panelHeight + GameCanvas.instance.arrowOffset - 15, 33);
            }
            UiRenderer.drawButtons(g, (byte)1, (byte)1, panelX, panelY + panelHeight, panelWidth);
            str.append("<0xffffff-0x000000>按上，下或2，8翻阅人物天赋说明。</>");
        } else
        {
            drawHeroHeader(g, p, 1);
            // Outside focus 11 the tip explains the talent key and hero switching. In focus 11 it
            // uses one wording when the selected bag item has sub kind 1 and another for every
            // other sub kind.
            if(BattleMenu.focus != 11)
            {
                str.append("<img>/sys/syswenzi29.png</><0xffffff-0x000000>或5键查看人物天赋说明</>");
                if(heroes.length > 1)
                    if(GameConfig.touchScreen)
                        str.append("<0xffffff-0x000000>，点击 * 或 # 图标切换人物。</>");
                    else
                        str.append("<0xffffff-0x000000>，按 * 或 # 键切换人物。</>");
                UiRenderer.drawButtonBar(g, (byte)5);
            } else
            {
                if(ItemTable.getItemSubKind(bagList.getSelectedItemStack().itemId) == 1)
                {
                    str.append("<0xffffff-0x000000>单体使用</>");
                    if(heroes.length > 1)
                        if(GameConfig.touchScreen)
                            str.append("<0xffffff-0x000000>，点击 * 或 # 图标切换人物对其使用。</>");
                        else
                            str.append("<0xffffff-0x000000>，按 * 或 # 键切换人物对其使用。</>");
                } else
                {
                    str.append("<0xffffff-0x000000>全体使用</>");
                }
                UiRenderer.drawButtonBar(g, (byte)0);
            }
            // With more than one hero, a switching hint with the two button images is appended in
            // both cases.
            if(heroes.length > 1)
                if(GameConfig.touchScreen)
                    str.append("<0xffffff-0x000000>，点击</><img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</><0xffffff-0x000000>图标切换人物。</>");
                else
                    str.append("<0xffffff-0x000000>，按</><img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</><0xffffff-0x000000>键切换人物。</>");
        }
        String tip = str.toString();
        if(GameCanvas.instance.scene.guide.active)
            tip = GameCanvas.instance.scene.guide.text;
        drawTipBox(g, tip, 0, 0, 0, 0, false);
    }

    /**
     * Draws the bottom tip. The box is laid out from the screen size alone: 50 pixels from the
     * left, 10 above the bottom, 35 high (30 on 320 by 240) and 96 pixels narrower than the
     * screen. It is built from text on the first call that finds activeScreen null and then
     * reused, so later calls show the first text until activeScreen is cleared. Null or empty text
     * draws nothing.
     */
    public static void drawTipBox(Graphics g, String text, int x, int y, int w, int h, boolean hasChoices)
    {
        if(text == null || "".equals(text))
            return;
        if(activeScreen == null)
        {
            int boxHeight = 35;
            int boxY = GameCanvas.instance.screenHeight - 10 - 35;
            int boxWidth = GameCanvas.instance.screenWidth - 96;
            if(GameCanvas.instance.screenWidth == 320 && GameCanvas.instance.screenHeight == 240)
            {
                boxHeight = 30;
                boxY = GameCanvas.instance.screenHeight - 10 - 30;
            }
            activeScreen = new ScrollBar();
            activeScreen.setPosition(50, boxY + 13);
            activeScreen.setSize(boxWidth - 4, boxHeight - 5);
            // Guide text is added with the red colour argument, and page tips with 0.
            if(GameCanvas.instance.scene.guide.active)
                activeScreen.addLine(text, null, 0xff0000);
            else
                activeScreen.addLine(text, null, 0);
        }
        activeScreen.draw(g, 0, 2);
    }

    /**
     * Draws the four default corners, 4 pixels outside the given box.
     */
    public static void drawCornerFrame(Graphics g, int x, int y, int w, int h)
    {
        drawDefaultCorners(g, x, y, w, h, true, true);
    }

    /**
     * Only styles 1 and 2 draw; any other style draws nothing.
     */
    public static void drawCornerFrameStyled(Graphics g, int x, int y, int w, int h, int style)
    {
        if(style == 1)
        {
            drawStyledCorners(g, x, y, w, h, true, true, 1);
            return;
        }
        if(style == 2)
            drawStyledCorners(g, x, y, w, h, true, true, 2);
    }

    /**
     * Draws four corner pieces 4 pixels outside the box. The call that finds either image missing
     * loads both and returns without drawing, so that frame shows no corners.
     */
    private static void drawStyledCorners(Graphics g, int x, int y, int w, int h, boolean drawCorners, boolean drawEdges, int style)
    {
        if(style1CornerImage == null || borderImage == null)
        {
            style1CornerImage = ImageLoader.load("/sys/ui11.png", 0);
            borderImage = ImageLoader.load("/sys/240sysmenuar05.png", 0);
            return;
        }
        int offset = 0;
        // On every third frame count the corners move 1 pixel outward, which makes the frame
        // pulse.
        if(GameCanvas.instance.frameCount % 3 == 0)
            offset = 1;
        // style must be 1 or 2. Any other value keeps the previous styledCornerImage, and getWidth
        // below throws if that is still null.
        if(style == 1)
            styledCornerImage = style1CornerImage;
        if(style == 2)
            styledCornerImage = borderImage;
        int cornerHalfWidth = styledCornerImage.getWidth() / 2;
        int cornerHalfHeight = styledCornerImage.getHeight() / 2;
        x -= 4;
        y -= 4;
        w += 8;
        h += 8;
        // The image splits into four half-size frames: 0 goes top-left, 1 top-right, 2 bottom-left
        // and 3 bottom-right, each placed inside the grown box.
        TextUtil.drawImageFrame(g, styledCornerImage, cornerHalfWidth, cornerHalfHeight, 0, x - offset, y - offset, 20);
        TextUtil.drawImageFrame(g, styledCornerImage, cornerHalfWidth, cornerHalfHeight, 1, (x + w - cornerHalfWidth) + offset, y - offset, 20);
        TextUtil.drawImageFrame(g, styledCornerImage, cornerHalfWidth, cornerHalfHeight, 2, x - offset, (y + h - cornerHalfHeight) + offset, 20);
        TextUtil.drawImageFrame(g, styledCornerImage, cornerHalfWidth, cornerHalfHeight, 3, (x + w - cornerHalfWidth) + offset, (y + h - cornerHalfHeight) + offset, 20);
    }

    /**
     * Same corner drawing with defaultCornerImage. drawEdges chooses whether the box first grows
     * by 4 pixels on each side, and the call that loads the image draws nothing.
     */
    private static void drawDefaultCorners(Graphics g, int x, int y, int w, int h, boolean drawCorners, boolean drawEdges)
    {
        if(defaultCornerImage == null)
        {
            defaultCornerImage = ImageLoader.load("/sys/240sysmenuar05.png", 0);
            return;
        }
        int offset = 0;
        if(GameCanvas.instance.frameCount % 3 == 0)
            offset = 1;
        int cornerHalfWidth = defaultCornerImage.getWidth() / 2;
        int cornerHalfHeight = defaultCornerImage.getHeight() / 2;
        if(drawEdges)
        {
            x -= 4;
            y -= 4;
            w += 8;
            h += 8;
        }
        TextUtil.drawImageFrame(g, defaultCornerImage, cornerHalfWidth, cornerHalfHeight, 0, x - offset, y - offset, 20);
        TextUtil.drawImageFrame(g, defaultCornerImage, cornerHalfWidth, cornerHalfHeight, 1, (x + w - cornerHalfWidth) + offset, y - offset, 20);
        TextUtil.drawImageFrame(g, defaultCornerImage, cornerHalfWidth, cornerHalfHeight, 2, x - offset, (y + h - cornerHalfHeight) + offset, 20);
        TextUtil.drawImageFrame(g, defaultCornerImage, cornerHalfWidth, cornerHalfHeight, 3, (x + w - cornerHalfWidth) + offset, (y + h - cornerHalfHeight) + offset, 20);
    }

   /**
    * Draws the equipment panel for one unit. Focus 3 is the overview of all slots, 26 and 27 are
    * the socket views of socketEquipment, 5 is the detail of one piece, 4 is the list of pieces
    * for the selected slot, and 10 is the equip view reached from the item page. Focus 4 and 10
    * also draw the stat bars, and every focus ends with the tip, the options popup if open, and a
    * button bar.
    */
   private void drawEquipPanel(Graphics g, BattleUnit unit) {
      try {
         drawBanner(g, 1);
         StringBuffer help = new StringBuffer();
         int bodyHeight = 55;
         int bottomInset = GameCanvas.instance.screenHeight == 240 ? 30 : 35;
         slotFrameWidth = emptySlotBg.getWidth() / 6;
         slotFrameHeight = emptySlotBg.getHeight();
         // Both slot sheets hold six frames side by side. The sizes kept are those of
         // filledSlotBg, and emptySlotBg is drawn with them.
         slotFrameWidth = filledSlotBg.getWidth() / 6;
         slotFrameHeight = filledSlotBg.getHeight();
         barWidth2 = barImage2.getWidth();
         barFrameHeight = barImage2.getHeight() / 7;
         if (focus == 3) {
            drawBanner(g, 0);
            int centerY = GameCanvas.instance.screenHeight >> 1;
            int centerX = GameCanvas.instance.screenWidth >> 1;
            // x and y of each equipment slot, in pairs
            int[] slotPos = new int[]{25, 116, 94, 46, 94, 224, 26, 201, 170, 116, 167, 201};
            if (GameCanvas.instance.screenWidth == 360) {
               slotPos = new int[]{65, 102, 159, 50, 159, 256, 68, 222, GameCanvas.instance.screenWidth - slotFrameWidth - 65, 105, GameCanvas.instance.screenWidth - slotFrameWidth - 68, 222};
            } else if (GameCanvas.instance.screenWidth == 320) {
               // On 320-wide screens the six slots form a grid of three columns and two rows.
               // column is 320 / 7 = 45, so x is 50, 140 or 230, and y is 55 or 137.
               int column = GameCanvas.instance.screenWidth / 7;
               slotPos = new int[]{50, 55, 50 + (column << 1), 55, 50 + (column << 1), 137, 50, 137, 50 + (column << 2), 55, 50 + (column << 2), 137};
            }

            // The hero portrait in the centre is left out on 320-wide screens.
            if (GameCanvas.instance.screenWidth != 320) {
               g.drawImage(unit.normalImage, centerX, centerY, 3);
            }

            g.drawImage(menutt02Image, GameCanvas.instance.screenWidth - 4, 6, 24);
            drawHeroHeader(g, unit, 1);
            // Offsets that centre gemImage inside a small socket.
            int gemOffsetX = (smallSocketImage.getWidth() - gemImage.getWidth()) / 2;
            int gemOffsetY = (smallSocketImage.getHeight() - gemImage.getHeight()) / 2;

            // The slot index reads the pair slotPos[2 * slot] and slotPos[2 * slot + 1]. slotPos
            // holds six pairs, so unit.wornEquipment must not have more than six entries.
            for (byte slot = 0; unit.wornEquipment != null && slot < unit.wornEquipment.length; ++slot) {
               if (GameCanvas.instance.screenWidth != 320) {
                  g.drawImage(ui13Image, slotPos[slot << 1], slotPos[(slot << 1) + 1], 20);
               }

               // The socket bar is centred under each slot (anchor 17, TOP | HCENTER).
               g.drawImage(socketBarImage, slotPos[slot << 1] + slotFrameWidth / 2, slotPos[(slot << 1) + 1] + slotFrameHeight - 9 - 5, 17);
               int frame = 0;
               if (slot != 1 && slot != 3 && slot != 5) {
                  // In slots 0 and 4, an item whose typeInfo type is 3 replaces the slot sprite.
                  // Slot 0 draws the unit's shadowImage and slot 4 draws uiSq08Image, both 4 pixels
                  // higher than the sprite.
                  if (slot != 0 && slot != 4 || unit.wornEquipment[slot] == null || Equipment.typeInfo[Equipment.indexOf(unit.wornEquipment[slot].itemId)][0] != 3) {
                     if (unit.wornEquipment[slot] != null) {
                        TextUtil.drawImageFrame(g, filledSlotBg, slotFrameWidth, slotFrameHeight, slot, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 10, 20);
                     } else {
                        TextUtil.drawImageFrame(g, emptySlotBg, slotFrameWidth, slotFrameHeight, slot, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 10, 20);
                     }
                  } else if (slot == 0) {
                     g.drawImage(unit.shadowImage, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 14, 20);
                  } else {
                     g.drawImage(uiSq08Image, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 14, 20);
                  }
               } else {
                  // slots 1, 3 and 5 use the sprite frames 5, 1 and 3
                  if (slot == 1) {
                     frame = 5;
                  } else if (slot == 3) {
                     frame = 1;
                  } else if (slot == 5) {
                     frame = 3;
                  }

                  // Slot 5 (frame 3) gets the same type 3 treatment with uiSq07Image.
                  if (frame == 3 && unit.wornEquipment[slot] != null && Equipment.typeInfo[Equipment.indexOf(unit.wornEquipment[slot].itemId)][0] == 3) {
                     g.drawImage(uiSq07Image, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 14, 20);
                  } else if (unit.wornEquipment[slot] != null) {
                     TextUtil.drawImageFrame(g, filledSlotBg, slotFrameWidth, slotFrameHeight, frame, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 10, 20);
                  } else {
                     TextUtil.drawImageFrame(g, emptySlotBg, slotFrameWidth, slotFrameHeight, frame, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 10, 20);
                  }
               }

               // Sockets and the name are drawn only for a worn piece whose id is above 0.
               if (unit.wornEquipment[slot] != null && unit.wornEquipment[slot].itemId > 0) {
                  for (byte gem = 0; unit.wornEquipment[slot].gems != null && gem < unit.wornEquipment[slot].gems.length; ++gem) {
                     // Sockets start 8 pixels left of the slot centre with a 1 pixel gap between
                     // them. gemOffsetX and gemOffsetY centre gemImage inside a socket to mark a
                     // filled gem.
                     g.drawImage(smallSocketImage, slotPos[slot << 1] + slotFrameWidth / 2 - 8 + (smallSocketImage.getWidth() + 1) * gem, slotPos[(slot << 1) + 1] + slotFrameHeight - 4 - 5, 20);
                     if (unit.wornEquipment[slot].gems[gem] != null) {
                        g.drawImage(gemImage, slotPos[slot << 1] + slotFrameWidth / 2 - 8 + (smallSocketImage.getWidth() + 1) * gem + gemOffsetX, slotPos[(slot << 1) + 1] + slotFrameHeight - 4 + gemOffsetY - 5, 20);
                     }
                  }

                  // The name colour follows the piece's type: magenta for type 3, green for type
                  // 2, white for anything else. The same rule recurs in the socket and detail
                  // views.
                  short index = Equipment.indexOf(unit.wornEquipment[slot].itemId);
                  int color = 16777215;
                  if (Equipment.typeInfo[index][0] == 3) {
                     color = 16711935;
                  } else if (Equipment.typeInfo[index][0] == 2) {
                     color = 3394560;
                  }

                  // Except on 360-wide screens, names 86 pixels wide or more are fitted into an
                  // 86-pixel box centred on the slot. The selected slot's name scrolls, and the
                  // others are clipped.
                  if (TextUtil.font.stringWidth(Equipment.names[index]) >= 86 && GameCanvas.instance.screenWidth != 360) {
                     if (slot == selectedIndex) {
                        UiRenderer.drawScrollingTextLine(g, Equipment.names[index], slotPos[slot << 1] + slotFrameWidth / 2 - 43, slotPos[(slot << 1) + 1] + slotFrameHeight + socketBarImage.getHeight() - 9 - 5, 86, TextUtil.lineHeight, 1, 1, 0, color, 0);
                     } else {
                        g.setClip(slotPos[slot << 1] + slotFrameWidth / 2 - 43, slotPos[(slot << 1) + 1] + slotFrameHeight + socketBarImage.getHeight() - 9 - 5, 86, TextUtil.lineHeight);
                        TextUtil.drawText(g, Equipment.names[index], slotPos[slot << 1] + slotFrameWidth / 2 - 43, slotPos[(slot << 1) + 1] + slotFrameHeight + socketBarImage.getHeight() - 9 - 5, color, 0, 20);
                        g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                     }
                  } else {
                     TextUtil.drawText(g, Equipment.names[index], slotPos[slot << 1] + slotFrameWidth / 2, slotPos[(slot << 1) + 1] + slotFrameHeight + socketBarImage.getHeight() - 9 - 5, color, 0, 17);
                  }
               }

               // The selected slot gets a 75 by 75 styled corner frame starting 12 pixels above
               // and left of it.
               if (slot == selectedIndex) {
                  drawCornerFrameStyled(g, slotPos[slot << 1] - 12, slotPos[(slot << 1) + 1] - 12, 75, 75, 1);
               }
            }

            help.append("<0xffffff-0x000000>\u4e0a\u4e0b\u5de6\u53f3\u62162\u30018\u30014\u30016\u952e\u9009\u62e9\u88c5\u5907\u90e8\u4f4d\uff0c</><img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</><0xffffff-0x000000>\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5207\u6362\u4eba\u7269</>");
            help.append("<0xffffff-0x000000>\uff0c</><img>/sys/syswenzi29.png</><0xffffff-0x000000>\u62165\u952e\u64cd\u4f5c\u88c5\u5907\u3002</>");
         } else if (focus != 4 && focus != 10) {
            // Socket views: the selected slot's icon at the top right, then one row per socket of
            // socketEquipment with its gem name, plus the socket cursor (focus 26) or the gem
            // picker (focus 27).
            if (focus == 26 || focus == 27) {
               drawHeroHeader(g, unit, 0);

               // Slot index maps to sheet frame as in the overview: 1 to 5, 3 to 1, 5 to 3, the
               // others unchanged. The bar sheet uses frame + 1.
               for (int slot = 0; slot < 6; ++slot) {
                  int frame = slot;
                  if (slot == 1) {
                     frame = 5;
                  } else if (slot == 3) {
                     frame = 1;
                  } else if (slot == 5) {
                     frame = 3;
                  }

                  if (slot == selectedIndex) {
                     TextUtil.drawImageFrame(g, filledSlotBg, slotFrameWidth, slotFrameHeight, frame, GameCanvas.instance.screenWidth - 11, 1, 24);
                     TextUtil.drawImageFrame(g, barImage2, barWidth2, barFrameHeight, frame + 1, GameCanvas.instance.screenWidth - 4, 15, 24);
                  }
               }

               if (socketEquipment != null) {
                  barWidth = socketRowLabels.getWidth();
                  barH = socketRowLabels.getHeight() / 3;
                  int gemOffsetX = (socketImage.getWidth() - gemImage.getWidth()) / 2;
                  int gemOffsetY = (socketImage.getHeight() - gemImage.getHeight()) / 2;
                  // The socket panel is 180 pixels wide, or 210 on screens at least 320 wide, and
                  // is centred.
                  int panelWidth = 180;
                  if (GameCanvas.instance.screenWidth >= 320) {
                     panelWidth = 210;
                  }

                  int panelX = GameCanvas.instance.screenWidth - panelWidth >> 1;
                  drawHeaderBar(g, panelX, 44 + TextUtil.lineHeight - 20, panelWidth);
                  // rowBar splits into three frames: left cap, middle and right cap. The middle is
                  // tiled under a clip, then the caps are drawn without one.
                  int rowFrameWidth = rowBar.getWidth() / 3;
                  int rowHeight = rowBar.getHeight();
                  int rowX = GameCanvas.instance.screenWidth - panelWidth >> 1;
                  int tiles = panelWidth / rowFrameWidth;

                  // Row r sits at 44 + headerBar height + r times (rowBar height + 4) + 4. Its
                  // socket icon goes along the header bar, one socket width per row.
                  for (int row = 0; socketEquipment.gems != null && row < socketEquipment.gems.length; ++row) {
                     g.drawImage(socketImage, panelX + 16 + socketImage.getWidth() * row, 44 + TextUtil.lineHeight - 20, 20);
                     g.setClip(rowX, 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * row + 4, panelWidth, rowHeight);

                     for (byte tile = 0; tile < tiles; ++tile) {
                        TextUtil.drawImageFrame(g, rowBar, rowFrameWidth, rowHeight, 1, rowX + rowFrameWidth * (tile + 1), 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * row + 4, 20);
                     }

                     g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                     TextUtil.drawImageFrame(g, rowBar, rowFrameWidth, rowHeight, 0, rowX, 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * row + 4, 20);
                     TextUtil.drawImageFrame(g, rowBar, rowFrameWidth, rowHeight, 2, rowX + panelWidth, 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * row + 4, 24);
                     // socketRowLabels holds three stacked frames and the row picks the frame. Rows
                     // beyond the third have no frame of their own.
                     TextUtil.drawImageFrame(g, socketRowLabels, barWidth, barH, row, rowX + 48, 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * row + 4 + 12, 20);
                  }

                  for (int row = 0; row < socketEquipment.gems.length; ++row) {
                     if (socketEquipment.gems[row] != null) {
                        g.drawImage(gemImage, panelX + 16 + socketImage.getWidth() * row + gemOffsetX, gemOffsetY + 44 + TextUtil.lineHeight - 20, 20);
                     }
                  }

                  short index;
                  // The piece name scrolls in a box that starts past three socket widths.
                  if ((index = Equipment.indexOf(socketEquipment.itemId)) >= 0 && socketEquipment.gems != null) {
                     int nameWidth = GameCanvas.instance.screenWidth == 240 ? 115 : 140;
                     int color = 16777215;
                     if (Equipment.typeInfo[index][0] == 3) {
                        color = 16711935;
                     } else if (Equipment.typeInfo[index][0] == 2) {
                        color = 3394560;
                     }

                     UiRenderer.drawScrollingTextLine(g, Equipment.names[index], panelX + 16 + socketImage.getWidth() * 3 + gemOffsetX, 37, nameWidth, TextUtil.lineHeight, 1, 1, 0, color, 0);
                  }

                  if (focus == 26) {
                     // The description starts below three socket rows whatever the actual socket
                     // count is.
                     int infoY = 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * 3 + 4 + 15;
                     g.drawImage(menubn06Image, 5, infoY, 36);

                     for (int row = 0; row < socketEquipment.gems.length; ++row) {
                        if (row == socketIndex) {
                           drawCornerFrameStyled(g, (GameCanvas.instance.screenWidth - panelWidth) / 2 - 5, 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * row + 4 + 7, panelWidth + 10, 30, 2);
                        }
                     }

                     int infoWidth = GameCanvas.instance.screenWidth - 30;
                     int infoTop = infoY;
                     int infoHeight = GameCanvas.instance.screenHeight - infoTop - 35;
                     if (activeMain == null) {
                        (activeMain = new ScrollBar()).setPosition(15, infoTop);
                        activeMain.setSize(infoWidth, infoHeight);
                        // The description shows the selected entry of itemLists[selectedIndex] and
                        // is built once.
                        Equipment equipment = itemLists[selectedIndex].getSelectedItemData();
                        if (itemLists[selectedIndex].getItemCount() > 0 && equipment.gems.length > 0) {
                           if (equipment == null && unit.wornEquipment[selectedIndex] != null) {
                              equipment = unit.wornEquipment[selectedIndex];
                           }

                           equipment.describe(activeMain, 0);
                        }
                     }

                     if (infoHeight >= TextUtil.lineHeight << 1) {
                        activeMain.draw(g, 0, 2);
                     } else {
                        activeMain.draw(g, 1, 2);
                     }

                     help.append("<0xffffff-0x000000>\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u9576\u5d4c\u5b54\uff0c</><img>/sys/syswenzi29.png</><0xffffff-0x000000>\u62165\u952e\u5378\u4e0b\u9576\u5d4c\u5b9d\u77f3\u6216\u8fdb\u5165\u9576\u5d4c\u754c\u9762</>");
                  }

                  if (socketEquipment.gemIds != null) {
                     int iconTop = 44 + headerBar.getHeight() + 4;
                     int textBottom = 44 + headerBar.getHeight() + rowBar.getHeight();

                     for (int row = 0; row < socketEquipment.gems.length; ++row) {
                        if (socketEquipment.gems[row] != null) {
                           // iconInfo gives each gem an icon sheet id and a 1-based frame number,
                           // so frame iconInfo[...][1] - 1 is drawn.
                           short gemIndex = ItemTable.indexOf(socketEquipment.gemIds[row]);
                           String gemName = ItemTable.names[gemIndex];
                           short iconId;
                           TextUtil.drawImageFrame(g, Equipment.getIcon(iconId = ItemTable.iconInfo[gemIndex][0]), Equipment.getIconSize(iconId)[0], Equipment.getIconSize(iconId)[1], (byte) (ItemTable.iconInfo[gemIndex][1] - 1), (GameCanvas.instance.screenWidth - rowBar.getWidth()) / 2 - (GameCanvas.instance.screenWidth == 240 ? 7 : 22), iconTop + (4 + rowBar.getHeight()) * row + 5, 20);
                           TextUtil.drawText(g, gemName, GameCanvas.instance.screenWidth / 2 - 10, textBottom + (4 + rowBar.getHeight()) * row + 4, 5702303, 16777215, 36);
                        }
                     }
                  }

                  // Gem picker: a row of cells between two arrows listing gemItems from
                  // firstVisibleGem, with the cursor on listCursor, and the selected gem's name
                  // and description below the row.
                  if (focus == 27) {
                     int boxWidth = 210;
                     int visibleSlots = 4;
                     if (GameCanvas.instance.screenWidth >= 320) {
                        boxWidth = 250;
                        visibleSlots = 5;
                     }

                     int boxX = GameCanvas.instance.screenWidth - boxWidth >> 1;
                     // On 240-high screens the picker sits higher, right after two socket rows
                     // minus 13 pixels.
                     int boxY = 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * 3 + 4;
                     if (GameCanvas.instance.screenHeight == 240) {
                        boxY = 44 + headerBar.getHeight() + (4 + rowBar.getHeight() << 1) - 13;
                     }

                     drawPanel(g, boxX, boxY, boxWidth, 46, 3);
                     // arrowFrameWidth and arrowHeight are assigned only in the focus 4
                     // branch, so this focus 27 drawing relies on the list view having been
                     // painted at least once before. Until then both are still zero.
                     TextUtil.drawImageFrame(g, arrowImage, arrowFrameWidth, arrowHeight, 2, boxX + 15 - GameCanvas.instance.arrowOffset, boxY + (46 - arrowHeight) / 2, 20);

                     for (byte cell = 0; cell < visibleSlots; ++cell) {
                        g.setColor(985632);
                        // Cell c starts at boxX + arrowFrameWidth + 20 + 38 * c, the same x that
                        // the gem icons below use.
                        g.fillRect(boxX + arrowFrameWidth + 15 * (cell + 1) + cell * 23 + 5, boxY + 11, 23, 23);
                        g.setColor(7697519);
                        g.drawRect(boxX + arrowFrameWidth + 15 * (cell + 1) + cell * 23 + 5, boxY + 11, 23, 23);
                     }

                     TextUtil.drawImageFrame(g, arrowImage, arrowFrameWidth, arrowHeight, 3, boxX + boxWidth - 15 + GameCanvas.instance.arrowOffset, boxY + (46 - arrowHeight) / 2, 24);
                     // visibleGemCount is the smaller of visibleSlots and gemCount, the number of
                     // gems, so a short gem list never draws empty cells.
                     visibleGemCount = visibleSlots;
                     gemCount = gemItems.length;
                     if (gemCount < visibleGemCount) {
                        visibleGemCount = gemCount;
                     }

                     // keep the selected gem inside the visible window
                     if (listCursor < firstVisibleGem) {
                        firstVisibleGem = listCursor;
                     }

                     // This scrolls forward when the cursor passes the last visible cell. For
                     // example, with 4 visible cells and listCursor 6, firstVisibleGem becomes 6 -
                     // 4 + 1 = 3 and cells 3 to 6 are shown.
                     if (listCursor > firstVisibleGem + visibleGemCount - 1) {
                        firstVisibleGem = listCursor - visibleGemCount + 1;
                     }

                     int firstCellX = boxX + arrowFrameWidth + 15 + 5;

                     // Each cell is 38 pixels further right: a 23 pixel box plus a 15 pixel gap.
                     for (int gemIndex = firstVisibleGem; gemIndex < gemCount && gemIndex < firstVisibleGem + visibleGemCount; ++gemIndex) {
                        short itemIndex = ItemTable.indexOf(gemItems[gemIndex].itemId);
                        short iconId;
                        Image icon = Equipment.getIcon(iconId = ItemTable.iconInfo[itemIndex][0]);
                        byte iconWidth = Equipment.getIconSize(iconId)[0];
                        byte iconHeight = Equipment.getIconSize(iconId)[1];
                        byte iconFrame = (byte) (ItemTable.iconInfo[itemIndex][1] - 1);
                        int quantity = gemItems[gemIndex].count;
                        int cellX = firstCellX + (gemIndex - firstVisibleGem) * 38;
                        // The cursor animation is drawn over the selected cell only and advances
                        // on every second frame count.
                        if (gemIndex == listCursor && cursor != null) {
                           cursor.setPosition(cellX + 11, boxY + 23 - 1);
                           cursor.paint(g);
                           if (GameCanvas.instance.frameCount % 2 == 0) {
                              cursor.nextFrame(true);
                           }
                        }

                        TextUtil.drawImageFrame(g, icon, iconWidth, iconHeight, iconFrame, cellX + (23 - iconWidth) / 2, boxY + 11 + (23 - iconHeight) / 2, 20);
                        // The quantity is anchored at the cell's bottom-right corner (anchor 40,
                        // BOTTOM | RIGHT).
                        TextUtil.drawNumber(g, quantity, cellX + 23, boxY + 34 - 1, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 40);
                     }

                     // This reads gemItems[listCursor] with no bounds check, so listCursor must
                     // already lie within gemItems.
                     short selectedGem = ItemTable.indexOf(gemItems[listCursor].itemId);
                     String gemName = ItemTable.names[selectedGem];
                     TextUtil.drawText(g, gemName + " :", 20, boxY + 46 + 15 - 10, 16777215, 0, 20);
                     int infoTop = boxY + 46 + 15 + TextUtil.lineHeight - 9;
                     int infoHeight = GameCanvas.instance.screenHeight - infoTop - bottomInset;
                     if (activeMain == null) {
                        int infoWidth = GameCanvas.instance.screenWidth - 40;
                        (activeMain = new ScrollBar()).setPosition(20, infoTop);
                        activeMain.setSize(infoWidth, infoHeight);
                        if (selectedGem >= 0) {
                           activeMain.addLine("<0xffffff-0x000000>" + ItemTable.descriptions[selectedGem] + "</>", null, 0);
                        }
                     }

                     if (infoHeight >= TextUtil.lineHeight << 1) {
                        activeMain.draw(g, 0, 2);
                     } else {
                        activeMain.draw(g, 1, 2);
                     }

                     help.append("<0xffffff-0x000000>\u5de6\u53f3\u62164\u30016\u952e\u9009\u62e9\u5b9d\u77f3\uff0c</><img>/sys/syswenzi29.png</><0xffffff-0x000000>\u62165\u952e\u8fdb\u884c\u9576\u5d4c</>");
                  }
               }
            } else if (focus == 5) {
               // Detail view of one piece: the slot icon, then a header bar with the piece name
               // and its sockets right-aligned, then the piece's description.
               drawHeroHeader(g, unit, 0);

               for (int slot = 0; slot < 6; ++slot) {
                  int frame = slot;
                  if (slot == 1) {
                     frame = 5;
                  } else if (slot == 3) {
                     frame = 1;
                  } else if (slot == 5) {
                     frame = 3;
                  }

                  if (slot == selectedIndex) {
                     TextUtil.drawImageFrame(g, filledSlotBg, slotFrameWidth, slotFrameHeight, frame, GameCanvas.instance.screenWidth - 11, 1, 24);
                     TextUtil.drawImageFrame(g, barImage2, barWidth2, barFrameHeight, frame + 1, GameCanvas.instance.screenWidth - 4, 15, 24);
                  }
               }

               int infoHeight = GameCanvas.instance.screenHeight - (bottomInset + 75);
               int gemOffsetX = (socketImage.getWidth() - gemImage.getWidth()) / 2;
               int gemOffsetY = (socketImage.getHeight() - gemImage.getHeight()) / 2;
               int panelWidth = GameCanvas.instance.screenWidth >= 320 ? 210 : 160;
               int panelX = (GameCanvas.instance.screenWidth - panelWidth >> 1) + 15;
               int nameWidth = GameCanvas.instance.screenWidth >= 320 ? 130 : 90;
               drawHeaderBar(g, panelX - 15, 51, panelWidth);
               // The selected list entry is shown. When the list has no selection, the piece worn
               // in that slot is used instead.
               Equipment equipment = itemLists[selectedIndex].getSelectedItemData();
               if (equipment == null && unit.wornEquipment[selectedIndex] != null) {
                  equipment = unit.wornEquipment[selectedIndex];
               }
               short index = Equipment.indexOf(equipment.itemId);

               if (index >= 0) {
                  int nameX = panelX - 15 + 11;
                  int nameY = 50 + socketImage.getHeight() / 2;
                  int color = 16777215;
                  if (Equipment.typeInfo[index][0] == 3) {
                     color = 16711935;
                  } else if (Equipment.typeInfo[index][0] == 2) {
                     color = 3394560;
                  }

                  UiRenderer.drawScrollingTextLine(g, Equipment.names[index], nameX, nameY + 8 - TextUtil.lineHeight, nameWidth, TextUtil.lineHeight, 1, 1, 0, color, 0);
               }

               if (equipment.gems != null) {
                  // The sockets are right-aligned, so the last socket ends 9 pixels before the
                  // panel's right edge.
                  int socketX = panelX - 15 + panelWidth - socketImage.getWidth() * equipment.gems.length - 9;

                  for (int gem = 0; gem < equipment.gems.length; ++gem) {
                     g.drawImage(socketImage, socketX + socketImage.getWidth() * gem, 50, 20);
                     if (equipment.gems[gem] != null) {
                        g.drawImage(gemImage, socketX + socketImage.getWidth() * gem + gemOffsetX, gemOffsetY + 50, 20);
                     }
                  }
               }

               // The description is built once, and only when the list has entries. Its view
               // shrinks to the text height.
               if (activeMain == null) {
                  (activeMain = new ScrollBar()).setPosition(panelX - 15, 75);
                  activeMain.setSize(panelWidth, infoHeight);
                  if (itemLists[selectedIndex].getItemCount() > 0) {
                     equipment.describe(activeMain, 0);
                  }

                  if (activeMain.getContentHeight() < activeMain.viewHeight) {
                     activeMain.viewHeight = activeMain.getContentHeight();
                  }
               }

               activeMain.draw(g, 0, 0);
               help.append("<0xffffff-0x000000>\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u64cd\u4f5c\u88c5\u5907</>");
            }
         } else {
            // This centres background1 inside the left third of the screen.
            int headerX = (GameCanvas.instance.screenWidth / 3 - background1.getWidth()) / 2 + 2;
            // statIcon holds seven frames stacked vertically, one per stat row of drawStatBars.
            statIconW = statIcon.getWidth();
            statIconH = statIcon.getHeight() / 7;
            int buttonOffset = 5;
            // On 360-high screens the body starts lower, at 70 instead of 55, and the sort button
            // sits 15 pixels below the header instead of 5.
            if (GameCanvas.instance.screenHeight == 360) {
               buttonOffset = 15;
               bodyHeight = 70;
            }

            // The selected slot's icon and bar frame are drawn at the top right, with the same
            // frame mapping as the overview.
            for (int slot = 0; slot < 6; ++slot) {
               if (slot == selectedIndex) {
                  int frame = 0;
                  if (slot != 1 && slot != 3 && slot != 5) {
                     TextUtil.drawImageFrame(g, filledSlotBg, slotFrameWidth, slotFrameHeight, slot, GameCanvas.instance.screenWidth - 11, 1, 24);
                     TextUtil.drawImageFrame(g, barImage2, barWidth2, barFrameHeight, slot + 1, GameCanvas.instance.screenWidth - 4, 15, 24);
                  } else {
                     if (slot == 1) {
                        frame = 5;
                     } else if (slot == 3) {
                        frame = 1;
                     } else if (slot == 5) {
                        frame = 3;
                     }

                     TextUtil.drawImageFrame(g, filledSlotBg, slotFrameWidth, slotFrameHeight, frame, GameCanvas.instance.screenWidth - 11, 1, 24);
                     TextUtil.drawImageFrame(g, barImage2, barWidth2, barFrameHeight, frame + 1, GameCanvas.instance.screenWidth - 4, 15, 24);
                  }
               }
            }

            if (focus == 4) {
               drawHeroHeader(g, unit, 0);
               // Below the list of seven rows, each background1 height plus 9 pixels, sits the bottom
               // bar. The info box begins under it.
               int bottomBarY = bodyHeight + (background1.getHeight() + 9) * 7 + 9;
               int infoTop;
               // On 240-high screens the info box starts at a fixed 155, and the bottom bar is not
               // drawn.
               if (GameCanvas.instance.screenHeight == 240) {
                  infoTop = 155;
               } else {
                  g.drawImage(bottomBar, headerX, bottomBarY, 20);
                  infoTop = bottomBarY + bottomBar.getHeight();
               }

               // This is the sort button. On touch screens its rectangle becomes the 0-key hit
               // area.
               g.drawImage(labelBackground, 1, headerHeight + buttonOffset, 20);
               g.drawImage(confirmButton, 18, headerHeight + buttonOffset, 20);
               if (GameConfig.touchScreen) {
                  UiRenderer.key0Rect = new int[]{18, headerHeight + buttonOffset, confirmButton.getWidth(), confirmButton.getHeight()};
               }

               int infoHeight = GameCanvas.instance.screenHeight - infoTop - bottomInset;
               // The description is built once for the list's selection, falling back to the worn
               // piece when nothing is selected.
               if (activeMain == null) {
                  (activeMain = new ScrollBar()).setPosition(15, infoTop);
                  activeMain.setSize(GameCanvas.instance.screenWidth - 30, infoHeight);
                  Equipment equipment = itemLists[selectedIndex].getSelectedItemData();
                  if (itemLists[selectedIndex].getItemCount() > 0) {
                     if (equipment == null && unit.wornEquipment[selectedIndex] != null) {
                        equipment = unit.wornEquipment[selectedIndex];
                     }

                     equipment.describe(activeMain, 0);
                  }

                  if (activeMain.getContentHeight() < activeMain.viewHeight) {
                     activeMain.viewHeight = activeMain.getContentHeight();
                  }
               }

               if (infoHeight >= TextUtil.lineHeight << 1) {
                  activeMain.draw(g, 0, 2);
               } else {
                  activeMain.draw(g, 1, 2);
               }

               background1.getWidth();
               // The list fills the right two thirds of the screen: it starts at one third of the
               // width and is 153 pixels wide, or 200 on screens at least 320 wide.
               int listX = GameCanvas.instance.screenWidth / 3;
               int listY = bodyHeight - 13;
               int listWidth = 153;
               // The list height is seven rows of headerBar height plus 9 pixels, less the last
               // gap. 240-high screens use a fixed 93.
               int listHeight = (headerBar.getHeight() + 9) * 7 - 9;
               if (GameCanvas.instance.screenWidth >= 320) {
                  listWidth = 200;
               }

               if (GameCanvas.instance.screenHeight == 240) {
                  listHeight = 93;
               }

               ItemList list = itemLists[selectedIndex];
               list.setCellSize(listWidth, TextUtil.lineHeight + 2);
               list.setBounds(listX, listY, listWidth, listHeight);
               list.paint(g);
               arrowFrameWidth = arrowImage.getWidth() / 4;
               arrowHeight = arrowImage.getHeight();
            }

            // Equip view reached from the item page: header with switch buttons, a bar with the
            // worn piece's name and sockets, and stat bars comparing that piece with equipList's
            // selection.
            if (focus == 10) {
               drawHeroHeader(g, unit, 1);
               int panelY = bodyHeight - 20;
               int panelWidth = GameCanvas.instance.screenWidth >= 320 ? 180 : 134;
               // The bar is centred in the right two thirds. For example, a 240-wide screen with a
               // 134-pixel bar gives 80 + (160 - 134) / 2 = 93.
               int panelX = GameCanvas.instance.screenWidth / 3 + ((GameCanvas.instance.screenWidth << 1) / 3 - panelWidth >> 1);
               drawHeaderBar(g, panelX, panelY + TextUtil.lineHeight, panelWidth);
               if (unit.wornEquipment[selectedIndex] != null && unit.wornEquipment[selectedIndex].itemId > 0) {
                  int socketCount;
                  if (unit.wornEquipment[selectedIndex].gems != null) {
                     socketCount = unit.wornEquipment[selectedIndex].gems.length;
                     // The sockets are 1 pixel apart and right-aligned. After the 14-pixel shift,
                     // the last one ends 12 pixels before the bar's right edge.
                     int socketX = panelX + (panelWidth - (1 + socketImage.getWidth()) * socketCount - 25);

                     for (byte gem = 0; gem < unit.wornEquipment[selectedIndex].gems.length; ++gem) {
                        g.drawImage(socketImage, socketX + (1 + socketImage.getWidth()) * gem + 14, panelY + TextUtil.lineHeight - 1, 20);
                        if (unit.wornEquipment[selectedIndex].gems[gem] != null) {
                           g.drawImage(gemImage, socketX + (1 + socketImage.getWidth()) * gem + (socketImage.getWidth() - gemImage.getWidth()) / 2 + 14, panelY + (socketImage.getHeight() - gemImage.getHeight()) / 2 + TextUtil.lineHeight - 1, 20);
                        }
                     }
                  } else {
                     socketCount = 0;
                  }

                  if (unit.wornEquipment[selectedIndex] != null) {
                     short index = Equipment.indexOf(unit.wornEquipment[selectedIndex].itemId);
                     g.drawImage(ui23Image, panelX - 5, panelY + TextUtil.lineHeight - 4, 20);
                     int nameX = panelX + 15;
                     int nameY = panelY + 14;
                     // The name box loses the width of the sockets plus 30 pixels.
                     int nameWidth = panelWidth - (1 + socketImage.getWidth()) * socketCount - 30;
                     int color = 16777215;
                     if (Equipment.typeInfo[index][0] == 3) {
                        color = 16711935;
                     } else if (Equipment.typeInfo[index][0] == 2) {
                        color = 3394560;
                     }

                     UiRenderer.drawScrollingTextLine(g, Equipment.names[index], nameX, nameY, nameWidth, TextUtil.lineHeight, 1, 1, 0, color, 0);
                  }
               }

               help.append("<img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</><0xffffff-0x000000>\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5207\u6362\u4eba\u7269</>");
               help.append("<0xffffff-0x000000>\uff0c</><img>/sys/syswenzi29.png</><0xffffff-0x000000>\u62165\u952e\u7a7f\u4e0a\u88c5\u5907</>");
            } else {
               help.append("<0xffffff-0x000000>\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u88c5\u5907</>");
               help.append("<0xffffff-0x000000>\uff0c</><img>/sys/syswenzi29.png</><0xffffff-0x000000>\u62165\u952e\u64cd\u4f5c\u88c5\u5907\uff0c0\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5c06\u88c5\u5907\u6309\u5404\u5c5e\u6027\u6392\u5e8f\u3002</>");
            }

            // The stat column is drawn at headerX, in the left third, for focus 4, focus 10 and
            // any other focus that reaches this branch.
            drawStatBars(g, unit, headerX, bodyHeight);
         }

         String tip = help.toString();
         if (GameCanvas.instance.scene.guide.active) {
            tip = GameCanvas.instance.scene.guide.text;
         }

         drawTipBox(g, tip, 0, 0, 0, 0, false);
         if (helpLines != null) {
            int boxWidth = 2 * TextUtil.padding + 70;
            int boxHeight = helpLines.length * TextUtil.lineHeight + 60;
            drawOptions(g, GameCanvas.instance.screenWidth - boxWidth >> 1, GameCanvas.instance.screenHeight - boxHeight >> 1, boxWidth, boxHeight, 2);
         }

         // The button bar style follows the focus. Focus 26 uses style 2 only when the socket at
         // socketIndex holds a gem, focus 27 uses 3, focus 5 uses 1, and all other views use 0.
         if (focus == 26) {
            if (socketEquipment.gems != null && socketEquipment.gems[socketIndex] != null) {
               UiRenderer.drawButtonBar(g, (byte) 2);
            } else {
               UiRenderer.drawButtonBar(g, (byte) 0);
            }
         } else if (focus == 27) {
            UiRenderer.drawButtonBar(g, (byte) 3);
         } else if (focus == 5) {
            UiRenderer.drawButtonBar(g, (byte) 1);
         } else {
            UiRenderer.drawButtonBar(g, (byte) 0);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

    /**
     * listCursor cycles through 0 to gemCount - 1. Moving past the last row returns to 0.
     */
    public final void nextGem() {
        if (listCursor < gemCount - 1) {
            listCursor++;
            return;
        }
        listCursor = 0;
    }
    /**
     * Moving back from row 0 wraps to the last row, gemCount - 1.
     */
    public final void previousGem() {
        if (listCursor > 0) {
            listCursor--;
            return;
        }
        listCursor = gemCount - 1;
    }
    /**
     * Draws the battle background at vertical position h, with the image at the left and a
     * mirrored copy right after it; transform 2 is Sprite.TRANS_MIRROR. With GameConfig.cutImg
     * above 0, the mirrored copy is made once and cached. Otherwise drawRegion mirrors the image
     * on every call.
     */
    public static void drawBackground(Graphics graphics, int y, int h) {
        if (battleBackground == null) {
            battleBackground = ImageLoader.load("/battle/zd10.png", 0);
        }
        graphics.drawImage(battleBackground, 0, h, 20);
        if (GameConfig.cutImg > 0) {
            if (battleBackgroundDim == null) {
                battleBackgroundDim = Image.createImage(battleBackground, 0, 0, battleBackground.getWidth(), battleBackground.getHeight(), 2);
            }
            if (battleBackgroundDim != null) {
                graphics.drawImage(battleBackgroundDim, battleBackground.getWidth(), h, 20);
                return;
            }
        } else {
            graphics.drawRegion(battleBackground, 0, 0, battleBackground.getWidth(), battleBackground.getHeight(), 2, battleBackground.getWidth(), h, 20);
        }
    }
    /**
     * Opens the page for selectedRow while in the main menu: rows 0 to 9 lead to modes 2, 4, 3,
     * 11, 5, 6, 7, 9, 12 and 8. Rows 3 and 5 need their page listed in GameData.openPages, row 3
     * also needs combos on the first hero, and row 7 needs Task.loaded. A blocked row shows a
     * message and returns before loadMenuImages, so mode stays 1. Outside mode 1 the call only
     * reloads the current page.
     */
    public final void select() {
        if (mode == 1) {
            if (selectedRow == 0) {
                mode = 2;
            } else if (selectedRow == 2) {
                mode = 3;
            } else if (selectedRow == 1) {
                mode = 4;
            } else if (selectedRow == 4) {
                mode = 5;
            } else if (selectedRow == 6) {
                mode = 7;
            } else if (selectedRow == 9) {
                mode = 8;
            } else if (selectedRow == 5) {
                if (!TextUtil.contains(GameData.openPages, 5)) {
                    GameCanvas.instance.showMessage("尚未开启", false);
                    return;
                }
                mode = 6;
            } else if (selectedRow == 7) {
                if (!Task.loaded) {
                    GameCanvas.instance.showMessage("片头阶段暂不能进入", true);
                    return;
                }
                mode = 9;
            } else if (selectedRow == 3) {
                if (!TextUtil.contains(GameData.openPages, 3)) {
                    GameCanvas.instance.showMessage("尚未开启", false);
                    return;
                }
                if (heroes[0].combos == null) {
                    GameCanvas.instance.showMessage("暂无连技", true);
                    return;
                }
                mode = 11;
            } else if (selectedRow == 8) {
                mode = 12;
            }
        }
        loadMenuImages();
    }
    /**
     * Cycles selectedRow through 0 to 9 with wrap-around, only while mode is 1.
     */
    public final void nextTab() {
        if (mode == 1) {
            if (selectedRow < 9) {
                selectedRow++;
                return;
            }
            selectedRow = 0;
        }
    }
    /**
     * Moves selectedRow up, wrapping from 0 to 9, and only in mode 1.
     */
    public final void previousTab() {
        if (mode == 1) {
            if (selectedRow > 0) {
                selectedRow--;
                return;
            }
            selectedRow = 9;
        }
    }
    /**
     * Takes the current hero's piece out of slot selectedIndex and appends it to bag group
     * selectedIndex. It then re-sorts that category's list and syncs the hero into GameData. An
     * empty slot, or an id of 0 or less, changes nothing.
     */
    public final void unequipItem() {
        if (heroes[heroIndex].wornEquipment[selectedIndex] != null) {
            if (heroes[heroIndex].wornEquipment[selectedIndex].itemId > 0) {
                short index = Equipment.indexOf(heroes[heroIndex].wornEquipment[selectedIndex].itemId);
                // Equipment whose first typeInfo value is 2 loses its setComplete flag before it goes
                // back into the bag.
                if (Equipment.typeInfo[index][0] == 2) {
                    heroes[heroIndex].wornEquipment[selectedIndex].setComplete = false;
                }
                GameData.equipBag[selectedIndex] = GameData.appendEquip(GameData.equipBag[selectedIndex], heroes[heroIndex].wornEquipment[selectedIndex]);
                heroes[heroIndex].wornEquipment[selectedIndex] = null;
                sortItems();
                GameData.syncParty(new BattleUnit[]{heroes[heroIndex]});
            }
        }
    }
    /**
     * Asks the selected piece of the current category's list whether the current hero can wear it.
     * The list must have a selection.
     */
    public final boolean canEquip() {
        return itemLists[selectedIndex].getSelectedItemData().canEquip(heroes[heroIndex]);
    }
    /**
     * Puts the selected piece of the current category on the current hero in slot selectedIndex
     * and removes it from bag group selectedIndex. The piece it replaces goes back into that group
     * when its id is above 0. The hero is then synced and the list re-sorted.
     */
    public final void equipItem() {
        Equipment equipment = itemLists[selectedIndex].getSelectedItemData();

        if (dirty) {
            equipment.requirementsEnabled = false;
            dirty = false;
        }

        short oldId = 0;
        Equipment oldEquipment = null;
        if (heroes[heroIndex].wornEquipment[selectedIndex] != null) {
            oldId = heroes[heroIndex].wornEquipment[selectedIndex].itemId;
            oldEquipment = heroes[heroIndex].wornEquipment[selectedIndex];
        }

        heroes[heroIndex].wornEquipment[selectedIndex] = new Equipment();
        heroes[heroIndex].wornEquipment[selectedIndex] = equipment;
        GameData.equipBag[selectedIndex] = GameData.removeEquip(GameData.equipBag[selectedIndex], equipment);

        if (oldId > 0) {
            GameData.equipBag[selectedIndex] = GameData.appendEquip(GameData.equipBag[selectedIndex], oldEquipment);
        }

        GameData.syncParty(new BattleUnit[]{heroes[heroIndex]});
        sortItems();
    }
    /**
     * Sorts bag group selectedIndex in place by the bonus that sortKey chooses, largest first. It
     * then rebuilds that category's list: the hero's worn piece first, then every bag piece whose
     * class list allows the hero.
     */
    public final void sortItems() {
        byte key = sortKey;
        // 按 sortKey 指定的属性值从大到小对当前类别的背包装备做希尔排序
        if (GameData.equipBag != null && GameData.equipBag[selectedIndex] != null && GameData.equipBag[selectedIndex].length > 0) {
            int length = GameData.equipBag[selectedIndex].length;
            // The gap starts at half the length and halves until it reaches 0, so a length of 5
            // sorts with gap 2 and then gap 1. A null entry counts as 0, and equal values are not
            // moved.
            for (int gap = length / 2; gap != 0; gap /= 2) {
                for (int i = gap; i < length; i++) {
                    int value = 0;
                    int otherValue = 0;
                    Equipment current = null;
                    if (GameData.equipBag[selectedIndex][i] != null) {
                        current = GameData.equipBag[selectedIndex][i];
                        if (key == 0) {
                            value = current.getBonusOfType0(null);
                        } else if (key == 1) {
                            value = current.getBonusOfType1(null);
                        } else if (key == 2) {
                            value = current.getBonusOfType2(null);
                        } else if (key == 3) {
                            value = current.getBonusOfType3(null);
                        } else if (key == 4) {
                            value = current.getBonusOfType4(null);
                        } else if (key == 5) {
                            value = current.getBonusOfType5(null);
                        } else if (key == 6) {
                            value = current.getBonusOfType6(null);
                        }
                    }
                    int j = i - gap;
                    if (GameData.equipBag[selectedIndex][j] != null) {
                        if (key == 0) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType0(null);
                        } else if (key == 1) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType1(null);
                        } else if (key == 2) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType2(null);
                        } else if (key == 3) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType3(null);
                        } else if (key == 4) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType4(null);
                        } else if (key == 5) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType5(null);
                        } else if (key == 6) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType6(null);
                        }
                    }
                    // Entries with a smaller key than current move gap places toward the end until
                    // an entry with a larger or equal key, or the front, is reached. current then
                    // fills the freed place.
                    while (value > otherValue && j >= 0 && j < length) {
                        GameData.equipBag[selectedIndex][j + gap] = GameData.equipBag[selectedIndex][j];
                        if ((j -= gap) < 0 || j >= length) {
                            break;
                        }
                        if (GameData.equipBag[selectedIndex][j] != null) {
                            if (key == 0) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType0(null);
                            } else if (key == 1) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType1(null);
                            } else if (key == 2) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType2(null);
                            } else if (key == 3) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType3(null);
                            } else if (key == 4) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType4(null);
                            } else if (key == 5) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType5(null);
                            } else if (key == 6) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType6(null);
                            }
                        }
                    }
                    GameData.equipBag[selectedIndex][j + gap] = current;
                }
            }
        }
        // The array of lists is made once, with one list per category.
        if (itemLists == null) {
            itemLists = new ItemList[Equipment.categoryNames.length];
        }
        if (itemLists[selectedIndex] == null) {
            itemLists[selectedIndex] = new ItemList();
            itemLists[selectedIndex].displayMode = 0;
        } else {
            itemLists[selectedIndex].clearItems();
        }
        BattleUnit hero;
        // The worn piece goes in first with flag 0, and the bag pieces follow with flag 1.
        if ((hero = heroes[heroIndex]).wornEquipment[selectedIndex] != null && hero.wornEquipment[selectedIndex].itemId > 0) {
            itemLists[selectedIndex].addItem(hero.wornEquipment[selectedIndex], (byte) 0);
        }
        for (short s = 0; GameData.equipBag != null && GameData.equipBag[selectedIndex] != null && s < GameData.equipBag[selectedIndex].length; s++) {
            byte[] applicableClasses = GameData.equipBag[selectedIndex][s].getApplicableClasses();
            // A bag piece is listed when its class list holds 0 (any class) or the hero's
            // id. The break keeps it from being added twice, and a null class list hides it.
            for (byte k = 0; applicableClasses != null && k < applicableClasses.length; k++) {
                if (applicableClasses[k] == 0) {
                    itemLists[selectedIndex].addItem(GameData.equipBag[selectedIndex][s], (byte) 1);
                    break;
                }
                if (applicableClasses[k] == hero.id) {
                    itemLists[selectedIndex].addItem(GameData.equipBag[selectedIndex][s], (byte) 1);
                    break;
                }
            }
        }
        // Outside the item page the old selection is only clamped into the new list. On the item
        // page (mode 5) the selection moves to the entry whose uid matches equipList's selected
        // piece.
        if (mode != 5) {
            if (itemLists[selectedIndex].getItemCount() <= 0) {
                itemLists[selectedIndex].selectedIndex = 0;
                return;
            }
            if (itemLists[selectedIndex].selectedIndex < 0) {
                itemLists[selectedIndex].selectedIndex = 0;
                return;
            }
            if (itemLists[selectedIndex].selectedIndex >= itemLists[selectedIndex].getItemCount()) {
                itemLists[selectedIndex].selectedIndex = (byte) (itemLists[selectedIndex].getItemCount() - 1);
                return;
            }
        } else {
            for (short s = 0; s < itemLists[selectedIndex].getItemCount(); s++) {
                Equipment equipment = equipList.getSelectedItemData();
                if (itemLists[selectedIndex].items[s].equipment != null && itemLists[selectedIndex].items[s].equipment.uid == equipment.uid) {
                    itemLists[selectedIndex].selectedIndex = s;
                    return;
                }
            }
        }
    }
    /**
     * Lists every id in artifactIds that is found neither in the bag nor on any party member's
     * equipment.
     */
    public final void refreshUnowned() {
        if (this.rightPanel == null) {
            this.rightPanel = new ItemList();
            this.rightPanel.displayMode = 0;
        } else {
            this.rightPanel.clearItems();
        }
        for (int i = 0; GameData.artifactIds != null && i < GameData.artifactIds.length; ++i) {
            // A new Equipment is made from each artifact id. Ownership is tested by item id, first
            // in every bag group and then in every party member's worn slots.
            Equipment equipment = new Equipment(GameData.artifactIds[i]);
            int owned = 0;
            // 检查背包装备
            for (int j = 0; GameData.equipBag != null && j < GameData.equipBag.length; ++j) {
                for (int k = 0; GameData.equipBag[j] != null && k < GameData.equipBag[j].length; ++k) {
                    if (equipment.itemId != GameData.equipBag[j][k].itemId) continue;
                    owned = 1;
                    break;
                }
            }
            // 检查队伍装备（如果背包中没找到）
            for (int j = 0; owned == 0 && GameData.party != null && j < GameData.party.length; ++j) {
                for (int k = 0; GameData.party[j].wornEquipment != null && k < GameData.party[j].wornEquipment.length; ++k) {
                    if (GameData.party[j].wornEquipment[k] == null || equipment.itemId != GameData.party[j].wornEquipment[k].itemId) continue;
                    owned = 1;
                    break;
                }
            }
            if (owned != 0) continue;
            this.rightPanel.addItem(equipment, (byte)1);
        }
        // The selection is reset to the first artifact whenever the list is not empty.
        if (this.rightPanel.getItemCount() > 0) {
            this.rightPanel.selectedIndex = 0;
            if (this.rightPanel.selectedIndex < (short)0) {
                this.rightPanel.selectedIndex = 0;
                return;
            }
            if (this.rightPanel.selectedIndex >= this.rightPanel.getItemCount()) {
                this.rightPanel.selectedIndex = (short)(this.rightPanel.getItemCount() - 1);
            }
        }
    }
    /**
     * Returns true when every id in artifactIds is counted as equipped or sits on a party member. A
     * null or empty artifactIds gives true.
     */
    public static boolean allOwned() {
        for (int i = 0; GameData.artifactIds != null && i < GameData.artifactIds.length; ++i) {
            int owned = 0;
            // 检查背包装备
            if (GameData.countInEquipBag(GameData.artifactIds[i]) > 0) {
                continue;
            }
            // 检查队伍装备（如果背包中没找到）
            for (int j = 0; owned == 0 && GameData.party != null && j < GameData.party.length; ++j) {
                for (int k = 0; GameData.party[j].wornEquipment != null && k < GameData.party[j].wornEquipment.length; ++k) {
                    if (GameData.party[j].wornEquipment[k] == null || GameData.artifactIds == null || GameData.artifactIds[i] != GameData.party[j].wornEquipment[k].itemId) continue;
                    owned = 1;
                    break;
                }
                if (owned == 0) continue;
                break;
            }
            // The first id found neither in the bag nor on any party member ends the check with
            // false.
            if (owned == 0) return false;
        }
        return true;
    }
    /**
     * Rebuilds bagList from GameData.bagItems, leaving out table types 4 and 7, which
     * refreshSpecial lists. selectedIndex is kept across the rebuild and only clamped into the new
     * range.
     */
    public final void refreshByType() {
        ItemTable.init();
        if (this.bagList == null) {
            this.bagList = new ItemList();
            this.bagList.displayMode = 1;
        } else {
            this.bagList.clearItems();
        }
        // One pass per type 1 to 7 (typeIndex + 1). The list comes out grouped by ascending type,
        // with types 4 and 7 left out. Ids not found in ItemTable are skipped.
        for (byte typeIndex = 0; typeIndex < 7; ++typeIndex) {
            short index;
            for (int i = 0; GameData.bagItems != null && i < GameData.bagItems.length; ++i) {
                if ((index = ItemTable.indexOf(GameData.bagItems[i].itemId)) < 0 || ItemTable.types[index] == 4 || ItemTable.types[index] == 7) continue;
                if (typeIndex + 1 != ItemTable.types[index]) continue;
                this.bagList.addItem(GameData.bagItems[i]);
            }
        }
        if (this.bagList.getItemCount() > 0) {
            if (this.bagList.selectedIndex < 0) {
                this.bagList.selectedIndex = 0;
                return;
            }
            if (this.bagList.selectedIndex >= this.bagList.getItemCount()) {
                this.bagList.selectedIndex = (short)(this.bagList.getItemCount() - 1);
            }
        }
    }
    /**
     * Rebuilds specialList from the bag items whose table type is 4 or 7, in bag order. The
     * selection is kept and clamped into range.
     */
    private void refreshSpecial() {
        ItemTable.init();
        if (this.specialList == null) {
            this.specialList = new ItemList();
            this.specialList.displayMode = 1;
        } else {
            this.specialList.clearItems();
        }
        for (int i = 0; GameData.bagItems != null && i < GameData.bagItems.length; ++i) {
            short index;
            if ((index = ItemTable.indexOf(GameData.bagItems[i].itemId)) < 0 || ItemTable.types[index] != 4 && ItemTable.types[index] != 7) continue;
            this.specialList.addItem(GameData.bagItems[i]);
        }
        if (this.specialList.getItemCount() > 0) {
            if (this.specialList.selectedIndex < 0) {
                this.specialList.selectedIndex = 0;
                return;
            }
            if (this.specialList.selectedIndex >= this.specialList.getItemCount()) {
                this.specialList.selectedIndex = (short)(this.specialList.getItemCount() - 1);
            }
        }
    }
    /**
     * equipSlots becomes the ownedPearls entries whose ownerId equals the current hero's id, or
     * null when none match. A null ownedPearls leaves equipSlots untouched.
     */
    public final void refreshHeroPearls() {
        if (GameData.ownedPearls != null) {
            this.equipSlots = null;
            for (byte b = 0; b < GameData.ownedPearls.length; ++b) {
                if (GameData.ownedPearls[b].ownerId != heroes[heroIndex].id) continue;
                this.equipSlots = Pearl.append(this.equipSlots, GameData.ownedPearls[b]);
            }
        }
    }
    /**
     * Reorders GameData.ownedPearls so that each hero's entries come in heroes order, shared
     * entries follow, and entries whose owner is not in GameData.party come last. For example,
     * with heroes and party both holding ids 2 and 5 and entries owned by 5, 0, 2 and 3, the
     * result is 2, 5, 0 and then 3.
     */
    public static void regroupPearls() {
        // 重新排列 ownedPearls：角色专属条目在前，通用条目（ownerId == 0）在后
        // 排列顺序：各角色专属(索引0到n-1) + 通用(索引n) + 队伍中没有的角色的专属条目
        Pearl[] regrouped = null;
        // A null ownedPearls stays null.
        if (GameData.ownedPearls != null) {
            // N 个角色 + 1 个通用 = N+1 个槽位
            Pearl[][] pearlGroups = new Pearl[BattleMenu.heroes.length + 1][];
            // 第一步：按类型分组 ownedPearls
            for (int i = 0; i < GameData.ownedPearls.length; ++i) {
                if (GameData.ownedPearls[i].ownerId == 0) {
                    // 通用条目（ownerId == 0）放在索引 N（最后一个）
                    pearlGroups[pearlGroups.length - 1] = Pearl.append(pearlGroups[pearlGroups.length - 1], GameData.ownedPearls[i]);
                    continue;
                }
                // 角色专属条目放在对应角色索引
                for (int j = 0; j < BattleMenu.heroes.length; ++j) {
                    if (GameData.ownedPearls[i].ownerId != BattleMenu.heroes[j].id) continue;
                    pearlGroups[j] = Pearl.append(pearlGroups[j], GameData.ownedPearls[i]);
                }
            }
            // 第二步：按分组顺序重建 ownedPearls
            for (int i = 0; i < pearlGroups.length; ++i) {
                for (int j = 0; pearlGroups[i] != null && j < pearlGroups[i].length; ++j) {
                    regrouped = Pearl.append(regrouped, pearlGroups[i][j]);
                }
            }
            // 第三步：添加队伍中没有的角色的专属条目（放在最后）
            for (byte entry = 0; entry < GameData.ownedPearls.length; ++entry) {
                if (GameData.ownedPearls[entry].ownerId == 0) continue;
                // 检查该角色是否在队伍中
                int roleInParty = 0;
                for (byte member = 0; member < GameData.party.length; ++member) {
                    if (GameData.ownedPearls[entry].ownerId != GameData.party[member].id) continue;
                    roleInParty = 1;
                    break;
                }
                // 如果角色不在队伍中，添加该条目
                if (roleInParty != 0) continue;
                regrouped = Pearl.append(regrouped, GameData.ownedPearls[entry]);
            }
        }
        GameData.ownedPearls = regrouped;
    }
    /**
     * Rebuilds pearlList from ownedPearls. An entry is listed when Pearl knows its pearlId and it
     * is shared (owner 0) or owned by a party member. The inner break adds each entry once, an
     * empty party lists none, and the selection is clamped into range.
     */
    public final void refreshPearlList() {
        Pearl.load();
        if (this.pearlList == null) {
            this.pearlList = new ItemList();
            this.pearlList.displayMode = 0;
        } else {
            this.pearlList.clearItems();
        }
        for (int i = 0; GameData.ownedPearls != null && i < GameData.ownedPearls.length; ++i) {
            short index;
            if (GameData.ownedPearls[i] == null || (index = Pearl.indexOfId(GameData.ownedPearls[i].pearlId)) < 0) continue;
            for (byte j = 0; j < GameData.party.length; ++j) {
                if (GameData.ownedPearls[i].ownerId != 0 && GameData.ownedPearls[i].ownerId != GameData.party[j].id) continue;
                this.pearlList.addItem(GameData.ownedPearls[i]);
                break;
            }
        }
        if (this.pearlList.getItemCount() > 0) {
            if (this.pearlList.selectedIndex < 0) {
                this.pearlList.selectedIndex = 0;
                return;
            }
            if (this.pearlList.selectedIndex >= this.pearlList.getItemCount()) {
                this.pearlList.selectedIndex = (short)(this.pearlList.getItemCount() - 1);
            }
        }
    }
    /**
     * Reads /data/help.txt once, taking the rows between the help: and end markers, split on tabs.
     * Column 0 becomes the title and column 1 the text. Every call then shows the titles through
     * setMessages.
     */
    public final void loadHelp() {
        if (this.helpTitles == null || this.helpStrings == null) {
            String[][] rows = TextUtil.parseRows(TextUtil.readText("/data/help.txt"), "help:", "end", null, "\t");
            for (int i = 0; rows != null && i < rows.length; ++i) {
                this.helpTitles = TextUtil.append(this.helpTitles, rows[i][0]);
                this.helpStrings = TextUtil.append(this.helpStrings, rows[i][1]);
            }
        }
        setMessages(helpTitles, true, true);
    }
    public static void drawOptions(Graphics graphics, int x, int y, int width, int height, int cursorIndex) {
        if (helpLines != null) {

            drawPanel(graphics, x, y, width, height, 3);

            // Centres the block using lineHeight per row, but the rows are laid out lineHeight + 4
            // apart. With height 100, 3 lines and lineHeight 16, startY is y + 26 and the rows sit
            // at y + 26, y + 46 and y + 66.
            int startY = y + (height - helpLines.length * TextUtil.lineHeight) / 2;
            // The row at pageIndex2 is drawn in the highlight colours with a style 2 corner frame
            // sized to its text width plus padding on both sides. The other rows use the plain
            // colours.
            for (byte b = 0; b < helpLines.length; ++b) {
                int centerX = x + width / 2;
                int rowY = startY + (TextUtil.lineHeight + 4) * b;
                if (b == pageIndex2) {
                    TextUtil.drawText(graphics, helpLines[b], centerX, rowY, 16774657, 15616261, 17);

                    int cursorWidth = TextUtil.font.stringWidth(helpLines[b]);
                    drawCornerFrameStyled(graphics, centerX - cursorWidth / 2 - TextUtil.padding, rowY,
                            cursorWidth + 2 * TextUtil.padding, TextUtil.lineHeight, 2);

                    continue;
                }
                TextUtil.drawText(graphics, helpLines[b], centerX, rowY, 16514041, 395271, 17);
            }
        }
    }
    /**
     * Closes the options popup and puts its cursor back on the first row.
     */
    public static void resetOptions() {
        pageIndex2 = 0;
        helpLines = null;
    }
    /**
     * Replaces activePanel with a new list of the given labels. Each row's id is its index, which
     * is how helpTitles and menuItems entries are matched to selections. A null array keeps the
     * old panel.
     */
    public static void setMessages(String[] items, boolean singleLine, boolean centered) {
        if (items == null) {
            return;
        }
        activePanel = new ItemList();
        activePanel.displayMode = 0;
        activePanel.singleLineText = singleLine;
        activePanel.centerContent = centered;
        for (byte b = 0; b < items.length; ++b) {
            activePanel.addItem(items[b], null, 0, 0, 0, b, 0, 2236962);
        }
        if (activePanel.getItemCount() > 0) {
            activePanel.selectedIndex = 0;
        }
    }
    /**
     * Lays activePanel out in the given rectangle with rows of rowHeight and paints it. Without a
     * panel nothing happens.
     */
    public static void drawMessages(Graphics graphics, int x, int y, int width, int height, int rowHeight) {
        if (activePanel != null) {
            activePanel.setCellSize(width, rowHeight);
            activePanel.setBounds(x, y, width, height);
            activePanel.paint(graphics);
        }
    }
    /**
     * Draws a style 2 tiled frame around the message area.
     */
    public static void drawMessagesFrame(Graphics graphics, int x, int y, int width, int height) {
        drawFrame(graphics, x, y, width, height, 2, null);
    }

    /**
     * Draws the pearl page. Focus 18 and 36 show the hero's two pearl slots, 35 the list of usable
     * pearls with the selected pearl's icon, level and description, and 38 the selected pearl's
     * detail. Any other focus draws only the banner and the money row. The options popup goes on
     * top when it is open.
     */
    private void drawDetailPanel(Graphics graphics, BattleUnit unit) {
        drawBanner(graphics, 1);
        graphics.drawImage(this.menutt07Image, GameCanvas.instance.screenWidth - 4, 6, 24);
        int offset = 0;
        int bottomMargin = 35;
        if (GameCanvas.instance.screenWidth == 360) {
            offset = 5;
        } else if (GameCanvas.instance.screenWidth == 320) {
            bottomMargin = 30;
        }

        // The money row is hidden only in the detail view (focus 38).
        if (focus != 38) {
            graphics.drawImage(this.labelBackground, 11, offset + 45, 20);
            graphics.drawImage(this.labelImage, 13, 5 + this.iconImage.getHeight() / 2 + 40 + offset, 36);
            graphics.drawImage(this.iconImage, 11 + this.labelImage.getWidth(), offset + 45, 20);
            TextUtil.drawNumber(graphics, GameData.money, 11 + this.labelImage.getWidth() + this.iconImage.getWidth() + 4,
                    5 + this.iconImage.getHeight() / 2 + 40 + offset, UiRenderer.numberImage1, UiRenderer.digitWidth1,
                    UiRenderer.digitHeight1, 6);
        }

        if (focus != 18 && focus != 36) {
            if (focus == 35) {
                if (!GameCanvas.instance.dialogShown) {
                    UiRenderer.drawButtonBar(graphics, (byte) 0);
                }

                this.drawHeroHeader(graphics, unit, 0);
                int pearlX = 3;
                int pearlY = 130;
                // arrowImage is treated as four frames side by side. arrowHeight feeds listTop and the
                // text position.
                this.arrowFrameWidth = this.arrowImage.getWidth() / 4;
                this.arrowHeight = this.arrowImage.getHeight();
                if (GameCanvas.instance.screenWidth == 360) {
                    pearlX = 20;
                    pearlY = 163;
                } else if (GameCanvas.instance.screenWidth == 320) {
                    pearlX = 18;
                    pearlY = 130;
                }

                graphics.setColor(16777215);
                byte pearlIndex;
                // The selected pearl's icon is loaded through ImageLoader on every paint. It is
                // drawn with frame 0 of the bar sheet and the pearl's level beside it.
                if (GameData.ownedPearls != null
                        && (pearlIndex = Pearl.indexOfId(this.pearlList.getSelectedPearl().pearlId)) >= 0) {
                    graphics.drawImage(ImageLoader.load(Pearl.iconPaths[pearlIndex], 0),
                            pearlX + this.background1.getWidth() / 2, pearlY + 5, 33);
                    // barImage2 is a vertical strip of seven frames; frame 0 is drawn.
                    TextUtil.drawImageFrame(graphics, this.barImage2, this.barImage2.getWidth(), this.barImage2.getHeight() / 7, 0,
                            pearlX + this.background1.getWidth() / 2 - 2, pearlY + 5, 33);
                    TextUtil.drawNumber(graphics, this.pearlList.getSelectedPearl().level,
                            pearlX + this.background1.getWidth() / 2 + this.barImage2.getWidth() / 2 + 3, pearlY + 5,
                            UiRenderer.battleNumberImage2, UiRenderer.battleDigitWidth2, UiRenderer.battleDigitHeight2, 36);
                    graphics.drawImage(this.labelBackground, pearlX + this.background1.getWidth() / 2,
                            pearlY + this.background1.getHeight() + 17, 17);
                    TextUtil.drawText(graphics, Pearl.names[pearlIndex], pearlX + this.background1.getWidth() / 2,
                            pearlY + this.background1.getHeight() + 15, 16777215, 0, 17);
                }

                graphics.drawImage(this.background1, pearlX, pearlY, 20);
                int listY = 50;
                int listX = pearlX + this.background1.getWidth() - 2;
                int listTop = 50 + this.arrowHeight - 2;
                int listWidth = 150;
                int listHeight = 112;
                if (GameCanvas.instance.screenWidth == 360) {
                    listX += 30;
                    listY = 55;
                    listTop += 5;
                    listWidth = GameCanvas.instance.screenWidth - listX - 20;
                    listHeight = 130;
                } else if (GameCanvas.instance.screenWidth == 320) {
                    listX += 30;
                    listWidth = GameCanvas.instance.screenWidth - listX - 20;
                    listHeight = 90;
                }

                if (this.pearlList != null) {
                    this.pearlList.setCellSize(listWidth, TextUtil.lineHeight + 2);
                    this.pearlList.setBounds(listX, listTop, listWidth, listHeight);
                    this.pearlList.paint(graphics);
                }

                if (activeMain == null) {
                    // With listY 55, listHeight 130 and arrowHeight 10, the text starts at 55 + 130 + 20
                    // + 10 = 215.
                    int textY = listY + listHeight + (this.arrowHeight << 1) + 10;
                    int textWidth = GameCanvas.instance.screenWidth - 40;
                    int textX = GameCanvas.instance.screenWidth - textWidth >> 1;
                    int textHeight = GameCanvas.instance.screenHeight - textY - bottomMargin;
                    activeMain = new ScrollBar();
                    activeMain.setPosition(textX, textY);
                    activeMain.setSize(textWidth, textHeight);
                    this.pearlList.getSelectedPearl().describe(activeMain);
                }

                activeMain.draw(graphics, 0, 2);
                StringBuffer buffer = new StringBuffer();
                buffer.append("<0xffffff-0x000000>上、下或2、8键选择灵珠，</><img>/sys/syswenzi29.png</><0xffffff-0x000000>或5键操作灵珠</>");
                String tip = buffer.toString();
                if (GameCanvas.instance.scene.guide.active) {
                    tip = GameCanvas.instance.scene.guide.text;
                }

                drawTipBox(graphics, tip, 0, 0, 0, 0, false);
            } else if (focus == 38) {
                this.drawHeroHeader(graphics, unit, 0);
                // The detail box is 210 pixels wide, or 170 on screens narrower than 320, and is
                // shifted by offset on 360-wide screens.
                int boxWidth = GameCanvas.instance.screenWidth >= 320 ? 210 : 170;
                int boxX = (GameCanvas.instance.screenWidth - boxWidth >> 1) + offset;
                int textWidth = GameCanvas.instance.screenWidth - (boxX << 1);
                this.drawHeaderBar(graphics, boxX - offset, 51, boxWidth);
                int textHeight = GameCanvas.instance.screenHeight - 76 - bottomMargin;
                Pearl pearl;
                // The name comes from Pearl.names, at the index that Pearl.indexOfId returns for
                // the selected pearl.
                short pearlIndex = Pearl.indexOfId((pearl = this.pearlList.getSelectedPearl()).pearlId);
                TextUtil.drawText(graphics, Pearl.names[pearlIndex], GameCanvas.instance.screenWidth >> 1,
                        50 - TextUtil.lineHeight / 2 + 3, 655337, 735932, 17);
                if (activeMain == null) {
                    activeMain = new ScrollBar();
                    activeMain.setPosition(boxX, 76);
                    activeMain.setSize(textWidth + 15, textHeight);
                    if (this.pearlList.getItemCount() > 0) {
                        pearl.describe(activeMain);
                    }

                    // viewHeight is cut to the item count so a short description reserves no
                    // empty rows.
                    if (activeMain.getContentHeight() < activeMain.viewHeight) {
                        activeMain.viewHeight = activeMain.getContentHeight();
                    }
                }

                activeMain.draw(graphics, 0, 0);
                UiRenderer.drawButtonBar(graphics, (byte) 1);
                StringBuffer buffer = new StringBuffer();
                buffer.append("<0xffffff-0x000000>按右软件返回，操作灵珠</>");
                String tip = buffer.toString();
                if (GameCanvas.instance.scene.guide.active) {
                    tip = GameCanvas.instance.scene.guide.text;
                }

                drawTipBox(graphics, tip, 0, 0, 0, 0, false);
            }
        } else {
            // Two-slot view: the switch buttons and the button bar appear only while no dialog is
            // shown.
            if (!GameCanvas.instance.dialogShown) {
                this.drawHeroHeader(graphics, unit, 1);
                UiRenderer.drawButtonBar(graphics, (byte) 0);
            } else {
                this.drawHeroHeader(graphics, unit, 0);
            }

            // The two slots mirror each other, one at slotX from the left edge and one at slotX
            // from the right edge.
            int slotX = 12;
            int slotY = offset + 145;
            if (GameCanvas.instance.screenWidth == 360) {
                slotX = 44;
            } else if (GameCanvas.instance.screenWidth == 320) {
                slotX = 48;
                slotY = 125;
            }

            graphics.drawImage(this.slotBackImage, slotX + this.background1.getWidth() / 2, slotY + 6, 33);
            graphics.drawImage(this.slotBackImage, GameCanvas.instance.screenWidth - slotX - this.background1.getWidth() / 2,
                    slotY + 6, 33);
            graphics.setColor(16777215);
            int frameX = slotX + 8;
            int frameY = slotY + this.background1.getHeight() - 6 - this.background1.getWidth() + 16;
            int cornerX = frameX - 12;
            int cornerY = frameY - 7;
            int cornerSize = this.background1.getWidth() + 8;
            int[] corners = { cornerX, cornerY,
                    GameCanvas.instance.screenWidth - frameX - this.background1.getWidth() + 4, cornerY };

            // Only the pair of corners at focusIndex is framed: pair 0 for the left slot and pair
            // 1 for the right.
            for (int i = 0; i < corners.length; ++i) {
                if (i == this.focusIndex) {
                    drawCornerFrameStyled(graphics, corners[i << 1], corners[(i << 1) + 1], cornerSize, cornerSize - 5, 1);
                }
            }

            int labelX = slotX + this.background1.getWidth() / 2;
            int labelY = slotY + this.background1.getHeight() / 2 + 15 + offset;
            // Entry i of equipSlots is drawn at label pair i, so at most two entries fit. The
            // focused slot's name gets the highlight colours.
            int[] labels = { labelX, labelY, GameCanvas.instance.screenWidth - labelX, labelY };
            if (GameData.ownedPearls != null) {
                for (int i = 0; this.equipSlots != null && i < this.equipSlots.length; ++i) {
                    byte pearlIndex = Pearl.indexOfId(this.equipSlots[i].pearlId);
                    graphics.drawImage(ImageLoader.load(Pearl.iconPaths[pearlIndex] + "", 0),
                            labels[i << 1], slotY + 6, 33);
                    TextUtil.drawImageFrame(graphics, this.barImage2, this.barImage2.getWidth(),
                            this.barImage2.getHeight() / 7, 0, labels[i << 1] - 2, slotY + 5, 33);
                    TextUtil.drawNumber(graphics, this.equipSlots[i].level,
                            labels[i << 1] + this.barImage2.getWidth() / 2 + 3, slotY + 5,
                            UiRenderer.battleNumberImage2, UiRenderer.battleDigitWidth2, UiRenderer.battleDigitHeight2, 36);
                    String name = Pearl.names[pearlIndex];
                    if (i == this.focusIndex) {
                        TextUtil.drawText(graphics, name, labels[i << 1], labels[(i << 1) + 1], 16709698, 12598786, 17);
                    } else {
                        TextUtil.drawText(graphics, name, labels[i << 1], labels[(i << 1) + 1], 16777215, 0, 17);
                    }
                }
            }

            graphics.drawImage(this.background1, slotX, slotY, 20);
            graphics.drawImage(this.background1, GameCanvas.instance.screenWidth - slotX, slotY, 24);
            // The description box appears only when the focused slot holds a pearl, and it is
            // built once for that pearl.
            if (this.equipSlots != null && this.focusIndex < this.equipSlots.length && this.equipSlots[this.focusIndex] != null) {
                if (GameCanvas.instance.screenWidth != 320) {
                    graphics.drawImage(this.labelBackground, slotX - 10 - (offset << 1),
                            labelY + TextUtil.lineHeight + 5 + offset * 3, 20);
                    graphics.drawImage(this.menubn06Image, slotX - (offset << 1),
                            labelY + TextUtil.lineHeight + 5 + offset * 3, 20);
                }

                if (activeMain == null) {
                    int textX = slotX + 10;
                    int textY = labelY + TextUtil.lineHeight + 5 + this.labelBackground.getHeight() + (offset << 2);
                    // The text spans the screen less slotX + 10 on each side.
                    int textWidth = GameCanvas.instance.screenWidth - (textX << 1);
                    int textHeight = GameCanvas.instance.screenHeight - textY - offset - 35;
                    if (GameCanvas.instance.screenWidth == 320) {
                        textY = labelY + TextUtil.lineHeight + 5 + offset * 5;
                        textHeight = GameCanvas.instance.screenHeight - textY - offset - 30;
                    }

                    activeMain = new ScrollBar();
                    activeMain.setPosition(textX, textY);
                    activeMain.setSize(textWidth, textHeight);
                    this.equipSlots[this.focusIndex].describe(activeMain);
                }

                activeMain.draw(graphics, 0, 2);
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("<0xffffff-0x000000>左右或4、6键选择灵珠，<img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</>键或点击其标识切换人物</>");
            String tip = buffer.toString();
            if (GameCanvas.instance.scene.guide.active) {
                tip = GameCanvas.instance.scene.guide.text;
            }

            drawTipBox(graphics, tip, 0, 0, 0, 0, false);
        }

        if (helpLines != null) {
            int boxWidth = 2 * TextUtil.padding + 70;
            int boxHeight = helpLines.length * TextUtil.lineHeight + 60;
            drawOptions(graphics, GameCanvas.instance.screenWidth - boxWidth >> 1,
                    GameCanvas.instance.screenHeight - boxHeight >> 1, boxWidth, boxHeight, 2);
        }

    }

    /**
     * Rebuilds gemItems from bag items whose table type is 5; ids missing from ItemTable are
     * skipped. gemItems stays null when nothing matches.
     */
    public final void refreshFilteredItems() {
        this.gemItems = null;
        if (GameData.bagItems != null) {
            for (int i = 0; i < GameData.bagItems.length; ++i) {
                short index;
                if ((index = ItemTable.indexOf(GameData.bagItems[i].itemId)) >= 0 && ItemTable.types[index] == 5) {
                    this.gemItems = ItemTable.append(this.gemItems, GameData.bagItems[i]);
                }
            }
        }

        if (this.gemItems != null && this.gemItems.length > 0) {
            if (this.listCursor < 0) {
                this.listCursor = 0;
            } else if (this.gemItems != null && this.listCursor >= this.gemItems.length) {
                this.listCursor = (short) (this.gemItems.length - 1);
            }
        }

    }

    /**
     * Rebuilds equipList from every bag group in group order, each piece with flag 1, and clamps
     * the kept selection into the new range.
     */
    public final void rebuildSlotList() {
        Equipment.loadTable();
        if (this.equipList == null) {
            this.equipList = new ItemList();
            this.equipList.displayMode = 0;
        } else {
            this.equipList.clearItems();
        }

        for (short group = 0; GameData.equipBag != null && group < GameData.equipBag.length; ++group) {
            for (short i = 0; GameData.equipBag[group] != null && i < GameData.equipBag[group].length; ++i) {
                this.equipList.addItem(GameData.equipBag[group][i], (byte) 1);
            }
        }

        if (this.equipList.getItemCount() > 0) {
            if (this.equipList.selectedIndex < 0) {
                this.equipList.selectedIndex = 0;
            } else if (this.equipList.selectedIndex >= this.equipList.getItemCount()) {
                this.equipList.selectedIndex = (short) (this.equipList.getItemCount() - 1);
            }
        }

    }

    /**
     * Returns false when there is no list or no selection. Otherwise it asks the item about the
     * hero at targetIndexes[0], so targetIndexes must be set.
     */
    public final boolean canEquipSelected() {
        if (this.equipList != null) {
            Equipment item;
            if ((item = this.equipList.getSelectedItemData()) != null) {
                return item.canEquip(heroes[this.targetIndexes[0]]);
            }
        }
        return false;
    }

    /**
     * Equips the selected item on the hero at targetIndexes[0], in slot getCategory() - 1; a category
     * of 0 or less does nothing. Category 2, for example, goes to wornEquipment[1] and takes from equipBag[1]. The
     * new item is removed from that bag group before the replaced item, if any, is appended back
     * to it.
     */
    public final void equipSelected() {
        if (this.equipList != null) {
            Equipment item = this.equipList.getSelectedItemData();
            byte slot = -1;
            if (item != null) {
                slot = (byte) (item.getCategory() - 1);
            }

            if (slot >= 0) {
                if (this.dirty) {
                    item.requirementsEnabled = false;
                    this.dirty = false;
                }

                short previousId = 0;
                Equipment previous = null;
                if (heroes[this.targetIndexes[0]].wornEquipment[slot] != null) {
                    previousId = heroes[this.targetIndexes[0]].wornEquipment[slot].itemId;
                    previous = heroes[this.targetIndexes[0]].wornEquipment[slot];
                }

                heroes[this.targetIndexes[0]].wornEquipment[slot] = item;
                GameData.equipBag[slot] = GameData.removeEquip(GameData.equipBag[slot], item);
                if (previousId > 0) {
                    GameData.equipBag[slot] = GameData.appendEquip(GameData.equipBag[slot], previous);
                }

                GameData.syncParty(new BattleUnit[] { heroes[this.targetIndexes[0]] });
                this.rebuildSlotList();
            }
        }

    }

    /**
     * Leaves the selection step. Focus 11 goes to 8 when the bag list has items and to 6
     * otherwise; focus 10 goes to 7 or 6 by the same rule. targetIndexes must be non-null here.
     */
    public final void advanceState() {
        if (focus == 11) {
            if (this.bagList != null && this.bagList.getItemCount() > 0) {
                focus = 8;
            } else {
                focus = 6;
            }
        } else if (focus == 10) {
            if (this.equipList != null && this.equipList.getItemCount() > 0) {
                focus = 7;
            } else {
                focus = 6;
            }

            activeMain = null;
        }

        // lastTargetIndex must be read from targetIndexes before targetIndexes is cleared.
        lastTargetIndex = this.targetIndexes[0];
        this.targetIndexes = null;
        slotIndex = 0;
    }

    /**
     * Draws seven stat rows at x, y: each stat's current value from the unit's calc methods and,
     * where the compared pieces differ, an arrow and the difference. It returns 63 after drawing,
     * or 0 when statIcon is not loaded and nothing is drawn.
     */
    private short drawStatBars(Graphics graphics, BattleUnit unit, int x, int y) {
        if (statIcon != null) {
            short oldLife = 0;
            short oldMagic = 0;
            short oldAttack = 0;
            short oldDefense = 0;
            short oldDodge = 0;
            short oldCritical = 0;
            short oldSpeed = 0;
            short newLife = 0;
            short newMagic = 0;
            short newAttack = 0;
            short newDefense = 0;
            short newDodge = 0;
            short newCritical = 0;
            short newSpeed = 0;
            short[] diffs = new short[7];
            // Focus 4 compares the slot at selectedIndex with the selection in
            // itemLists[selectedIndex]. Focus 10 compares the equipList selection with whatever
            // the hero wears at that item's tier. Any other focus leaves every difference at zero.
            if (BattleMenu.focus == 4) {
                if (unit.wornEquipment[this.selectedIndex] != null) {
                    oldLife = (short) (oldLife + unit.wornEquipment[this.selectedIndex].getBonusOfType0(unit));
                    oldMagic = (short) (oldMagic + unit.wornEquipment[this.selectedIndex].getBonusOfType1(unit));
                    oldAttack = (short) (oldAttack + unit.wornEquipment[this.selectedIndex].getBonusOfType2(unit));
                    oldDefense = (short) (oldDefense + unit.wornEquipment[this.selectedIndex].getBonusOfType3(unit));
                    oldDodge = (short) (oldDodge + unit.wornEquipment[this.selectedIndex].getBonusOfType5(unit));
                    oldCritical = (short) (oldCritical + unit.wornEquipment[this.selectedIndex].getBonusOfType6(unit));
                    oldSpeed = (short) (oldSpeed + unit.wornEquipment[this.selectedIndex].getBonusOfType4(unit));
                }

                Equipment slot;
                if ((slot = this.itemLists[this.selectedIndex].getSelectedItemData()) != null) {
                    newLife = (short) slot.getBonusOfType0(unit);
                    newMagic = (short) slot.getBonusOfType1(unit);
                    newAttack = (short) slot.getBonusOfType2(unit);
                    newDefense = (short) slot.getBonusOfType3(unit);
                    newDodge = (short) slot.getBonusOfType5(unit);
                    newCritical = (short) slot.getBonusOfType6(unit);
                    newSpeed = (short) slot.getBonusOfType4(unit);
                }
            } else {
                Equipment slot;
                if (BattleMenu.focus == 10 && this.equipList != null && (slot = this.equipList.getSelectedItemData()) != null) {
                    byte tier;
                    if ((tier = (byte) (slot.getCategory() - 1)) >= 0 && unit.wornEquipment[tier] != null) {
                        oldLife = (short) (oldLife + unit.wornEquipment[tier].getBonusOfType0(unit));
                        oldMagic = (short) (oldMagic + unit.wornEquipment[tier].getBonusOfType1(unit));
                        oldAttack = (short) (oldAttack + unit.wornEquipment[tier].getBonusOfType2(unit));
                        oldDefense = (short) (oldDefense + unit.wornEquipment[tier].getBonusOfType3(unit));
                        oldDodge = (short) (oldDodge + unit.wornEquipment[tier].getBonusOfType5(unit));
                        oldCritical = (short) (oldCritical + unit.wornEquipment[tier].getBonusOfType6(unit));
                        oldSpeed = (short) (oldSpeed + unit.wornEquipment[tier].getBonusOfType4(unit));
                    }

                    newLife = (short) slot.getBonusOfType0(unit);
                    newMagic = (short) slot.getBonusOfType1(unit);
                    newAttack = (short) slot.getBonusOfType2(unit);
                    newDefense = (short) slot.getBonusOfType3(unit);
                    newDodge = (short) slot.getBonusOfType5(unit);
                    newCritical = (short) slot.getBonusOfType6(unit);
                    newSpeed = (short) slot.getBonusOfType4(unit);
                }
            }

            // The rows run life, magic, attack, defense, speed, dodge, critical. Speed comes from
            // bonus type 4, dodge from type 5 and critical from type 6.
            diffs[0] = (short) (newLife - oldLife);
            diffs[1] = (short) (newMagic - oldMagic);
            diffs[2] = (short) (newAttack - oldAttack);
            diffs[3] = (short) (newDefense - oldDefense);
            diffs[5] = (short) (newDodge - oldDodge);
            diffs[6] = (short) (newCritical - oldCritical);
            diffs[4] = (short) (newSpeed - oldSpeed);
            // Rows are background1's height plus 9 pixels apart. On 320 by 240 screens they pack
            // to 2 pixels apart and shift 8 pixels left.
            int step = 9;
            int left = x;
            Image numberImage = UiRenderer.numberImage1;
            byte digitWidth = UiRenderer.digitWidth1;
            byte digitHeight = UiRenderer.digitHeight1;
            if (GameCanvas.instance.screenWidth == 320 && GameCanvas.instance.screenHeight == 240) {
                left -= 8;
                step = 2;
            }

            for (byte index = 0; index < 7; ++index) {
                // frames 4 and 6 of the stat icon sheet are in swapped order
                byte iconIndex = index;
                if (index == 4) {
                    iconIndex = 6;
                } else if (index == 6) {
                    iconIndex = 4;
                }

                if (GameCanvas.instance.screenWidth != 320) {
                    graphics.drawImage(this.background1, left, y + (this.background1.getHeight() + step) * index, 20);
                }

                TextUtil.drawImageFrame(graphics, this.statIcon, this.statIconW, this.statIconH,
                        iconIndex, left + 12, y - 5 + (this.background1.getHeight() + step) * index, 20);
                int value = 0;
                if (index == 0) {
                    value = unit.calcLife(unit);
                } else if (index == 1) {
                    value = unit.calcMagic(unit);
                } else if (index == 2) {
                    value = unit.calcPhysicalAttack(unit);
                } else if (index == 3) {
                    value = unit.calcDefense(unit);
                } else if (index == 5) {
                    value = unit.calcDodge(unit);
                } else if (index == 6) {
                    value = unit.calcCritical(unit);
                } else if (index == 4) {
                    value = unit.calcSpeed(unit);
                }

                TextUtil.drawNumber(graphics, value, left + this.statIconW + 17,
                        y - 5 + (this.background1.getHeight() + step) * index + this.statIconH,
                        numberImage, digitWidth, digitHeight, 36);
                // Digit sets 3 and 5, which draw the gains and losses, are loaded before any
                // difference is drawn.
                UiRenderer.loadNumberImages(3);
                UiRenderer.loadNumberImages(5);
                // A gain draws arrow frame 0 and the difference in digit set 3. A loss draws frame
                // 1 and the size of the loss in set 5. Both sit just right of the current value:
                // attack 120, with the worn piece giving 10 and the candidate 25, shows 120
                // followed by an up arrow and 15.
                if (diffs[index] != 0) {
                    if (diffs[index] > 0) {
                        if (GameCanvas.instance.screenWidth == 320 && GameCanvas.instance.screenHeight == 240) {
                            TextUtil.drawImageFrame(graphics, this.arrowImage2, this.arrowImage2.getWidth() / 2,
                                    this.arrowImage2.getHeight(), 0,
                                    left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth,
                                    y - 5 + (this.background1.getHeight() + step) * index + this.statIconH, 36);
                            TextUtil.drawNumber(graphics, diffs[index],
                                    left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth + this.arrowImage2.getWidth() / 2,
                                    y - 5 + (this.background1.getHeight() + step) * index + this.statIconH, UiRenderer.numberImage3,
                                    UiRenderer.digitWidth3, UiRenderer.digitHeight3, 36);
                        } else {
                            TextUtil.drawImageFrame(graphics, this.arrowImage2, this.arrowImage2.getWidth() / 2,
                                    this.arrowImage2.getHeight(), 0,
                                    left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth,
                                    y - 5 + (this.background1.getHeight() + step) * index + this.statIconH - digitHeight / 2, 36);
                            TextUtil.drawNumber(graphics, diffs[index],
                                    left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth + this.arrowImage2.getWidth() / 2 - 2
                                            - this.arrowImage2.getWidth() / 2,
                                    y - 5 + (this.background1.getHeight() + step) * index + this.statIconH - this.arrowImage2.getHeight()
                                            + 2,
                                    UiRenderer.numberImage3, UiRenderer.digitWidth3, UiRenderer.digitHeight3, 40);
                        }
                    } else if (GameCanvas.instance.screenWidth == 320 && GameCanvas.instance.screenHeight == 240) {
                        TextUtil.drawImageFrame(graphics, this.arrowImage2, this.arrowImage2.getWidth() / 2,
                                this.arrowImage2.getHeight(), 1,
                                left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth,
                                y - 5 + (this.background1.getHeight() + step) * index + this.statIconH - digitHeight, 20);
                        TextUtil.drawNumber(graphics, -diffs[index],
                                left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth + this.arrowImage2.getWidth() / 2,
                                y - 5 + (this.background1.getHeight() + step) * index + this.statIconH - digitHeight, UiRenderer.numberImage5,
                                UiRenderer.digitWidth5, UiRenderer.digitHeight5, 20);
                    } else {
                        TextUtil.drawImageFrame(graphics, this.arrowImage2, this.arrowImage2.getWidth() / 2,
                                this.arrowImage2.getHeight(), 1,
                                left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth,
                                y - 5 + (this.background1.getHeight() + step) * index + this.statIconH - digitHeight / 2, 36);
                        TextUtil.drawNumber(graphics, -diffs[index],
                                left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth + this.arrowImage2.getWidth() / 2 - 2
                                        - this.arrowImage2.getWidth() / 2,
                                y - 5 + (this.background1.getHeight() + step) * index + this.statIconH - this.arrowImage2.getHeight() + 2,
                                UiRenderer.numberImage5, UiRenderer.digitWidth5, UiRenderer.digitHeight5, 40);
                    }
                }
            }

            return 63;
        }

        return 0;
    }

    /**
     * Returns null, not an empty array, when targetIndexes is null or empty. Heroes come back in
     * targetIndexes order.
     */
    public final BattleUnit[] getSelectedHeroes() {
        Vector selected = new Vector();
        if (this.targetIndexes != null) {
            for (int i = 0; i < this.targetIndexes.length; ++i) {
                selected.addElement(heroes[this.targetIndexes[i]]);
            }
        }

        BattleUnit[] result = null;
        if (selected.size() > 0) {
            result = new BattleUnit[selected.size()];
            selected.copyInto(result);
        }

        return result;
    }

  /**
   * Draws the combo page for combo actionIndex of the given hero: title and counter, a preview
   * when the combo is complete, its two values, and a panel listing its moves with a cursor. On
   * focus 21 it adds a popup for picking a move's skill. Everything reads
   * player.combos[actionIndex], so combos must be non-null and actionIndex in range.
   */
  private void drawSkillDetail(Graphics g, BattleUnit player)
  {
    drawBanner(g, 1);
    if (BattleMenu.focus == 20)
    {
      drawHeroHeader(g, player, 1);
      if (!GameCanvas.instance.dialogShown) {
        UiRenderer.drawButtonBar(g, (byte)0);
      }
    }
    else
    {
      drawHeroHeader(g, player, 0);
    }
    g.drawImage(this.menutt09Image, GameCanvas.instance.screenWidth - 4, 6, 24);
    int headerY = 57;
    int headerWidth = 200;
    int extraGap = 0;
    int nameOffset = 15;
    // On 360-wide screens the header sits lower and is wider.
    if (GameCanvas.instance.screenWidth == 360)
    {
      headerY = 67;
      headerWidth = 260;
      extraGap = 6;
      nameOffset = 13;
    }
    int headerX = GameCanvas.instance.screenWidth - headerWidth >> 1;
    if (GameCanvas.instance.screenWidth != 320)
    {
      drawHeaderBar(g, headerX, headerY, headerWidth);
      // The combo title sits on the bar. The counter shows actionIndex + 1, a separator frame and
      // the number of combos.
      TextUtil.drawText(g, player.combos[actionIndex].title, headerX + 18, headerY - 1 + nameOffset, 16776960, 16711680, 36);
      TextUtil.drawNumber(g, actionIndex + 1, headerX + 27, headerY + 16, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 24);
      // separator glyph between the combo index and the combo count
      TextUtil.drawImageFrame(g, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 10, headerX + 29, headerY + 16, 20);
      TextUtil.drawNumber(g, player.combos.length, headerX + UiRenderer.digitWidth1 + 31, headerY + 16, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 20);
      // A complete combo shows the lock icon at the bar's right end while no skill is being picked
      // and no dialog is open. On touch screens the icon becomes the 0-key hit area.
      if ((!this.pickingSkill) && (!GameCanvas.instance.dialogShown) && (player.combos[actionIndex].isComplete()))
      {
        g.drawImage(this.lockImage, headerX + this.headerBar.getWidth() - 1, headerY - 4 + nameOffset, 40);
        if (GameConfig.touchScreen) {
          UiRenderer.key0Rect = new int[] { headerX + this.headerBar.getWidth() - 1 - this.lockImage.getWidth(), headerY - 4 + nameOffset - this.lockImage.getHeight(), this.lockImage.getWidth(), this.lockImage.getHeight() };
        }
      }
    }
    else
    {
      // 320-wide screens use fixed positions: the title at the top left, the counter lower in the
      // right column, and both values stacked in the left column.
      headerX = 20;
      headerY = 55;
      extraGap = 13;
      TextUtil.drawText(g, player.combos[actionIndex].title, 20, 63, 16776960, 16711680, 36);
      TextUtil.drawNumber(g, actionIndex + 1, 245, 55 + this.primaryIcon.getHeight() + this.secondaryIcon.getHeight() / 2 + 39 + this.lockImage.getHeight() + 5, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 40);
      TextUtil.drawImageFrame(g, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 10, 248, 55 + this.primaryIcon.getHeight() + this.secondaryIcon.getHeight() / 2 + 39 + this.lockImage.getHeight() + 5, 36);
      TextUtil.drawNumber(g, player.combos.length, 248 + UiRenderer.digitWidth1 + 3, 55 + this.primaryIcon.getHeight() + this.secondaryIcon.getHeight() / 2 + 39 + this.lockImage.getHeight() + 5, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 36);
      if ((!this.pickingSkill) && (!GameCanvas.instance.dialogShown) && (player.combos[actionIndex].isComplete()))
      {
        g.drawImage(this.labelBackground, 18, 72, 20);
        g.drawImage(this.primaryIcon, 18, 68, 20);
        TextUtil.drawNumber(g, player.combos[actionIndex].getPrimaryValue(player), 20 + this.primaryIcon.getWidth() + 5, 55 + this.primaryIcon.getHeight() - this.primaryIcon.getHeight() / 2 + 13, UiRenderer.numberImage7, UiRenderer.digitWidth7, UiRenderer.digitHeight7, 6);
        g.drawImage(this.labelBackground, 20, 55 + this.primaryIcon.getHeight() + 26, 20);
        g.drawImage(this.secondaryIcon, 20, 55 + this.primaryIcon.getHeight() + 26, 20);
        TextUtil.drawNumber(g, player.combos[actionIndex].getSecondaryValue(player), 20 + this.secondaryIcon.getWidth() + 11, 55 + this.primaryIcon.getHeight() + this.secondaryIcon.getHeight() / 2 + 2 + 26, UiRenderer.numberImage7, UiRenderer.digitWidth7, UiRenderer.digitHeight7, 6);
        g.drawImage(this.lockImage, GameCanvas.instance.screenWidth / 2, 55 + this.primaryIcon.getHeight() + this.secondaryIcon.getHeight() / 2 + 39 + 5, 17);
      }
    }
    int textCenterX = GameCanvas.instance.screenWidth >> 1;
    int viewHeight = 85;
    int rowY = headerY + UiRenderer.digitHeight1 + 42 + extraGap + 10;
    // The preview clip spans the screen less headerX + 27 on each side.
    int viewWidth = GameCanvas.instance.screenWidth - (headerX + 27 << 1);
    if (GameCanvas.instance.screenWidth == 320)
    {
      textCenterX = 240;
      viewHeight = 80;
      // The arrows for paging through combos appear only when the hero has more than one combo.
      if (player.combos.length > 1)
      {
        TextUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth() / 4, this.arrowImage.getHeight(), 2, 170 - GameCanvas.instance.arrowOffset, 90, 20);
        TextUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth() / 4, this.arrowImage.getHeight(), 3, GameCanvas.instance.screenWidth - 10 + GameCanvas.instance.arrowOffset, 90, 24);
      }
      rowY = 90;
    }
    else if (player.combos.length > 1)
    {
      TextUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth() / 4, this.arrowImage.getHeight(), 2, headerX + 27 - GameCanvas.instance.arrowOffset, rowY, 10);
      TextUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth() / 4, this.arrowImage.getHeight(), 3, GameCanvas.instance.screenWidth - headerX - 27 + GameCanvas.instance.arrowOffset, rowY, 6);
    }
    // An incomplete combo shows a fixed notice. A complete one plays its preview inside a clip
    // viewHeight high, centred on rowY.
    if (!player.combos[actionIndex].isComplete())
    {
      TextUtil.drawText(g, "尚未设置", textCenterX, rowY, 16777215, 0, 17);
    }
    else
    {
      g.setClip(headerX + 27, rowY - viewHeight / 2, viewWidth, viewHeight);
      playSkill(g, player, textCenterX, rowY + viewHeight / 2 - 10, headerX + 35);
      g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    }
    // Outside the 320 layout, the two value labels sit below the preview, one left and one right
    // of the centre.
    if ((GameCanvas.instance.screenWidth != 320) && (!this.pickingSkill) && (!GameCanvas.instance.dialogShown) && (player.combos[actionIndex].isComplete()))
    {
      g.drawImage(this.labelBackground, GameCanvas.instance.screenWidth / 2 - 119, rowY + viewHeight / 2 + 2 + extraGap, 20);
      g.drawImage(this.primaryIcon, GameCanvas.instance.screenWidth / 2 - 116, rowY + viewHeight / 2 + 2 + extraGap, 20);
      TextUtil.drawNumber(g, player.combos[actionIndex].getPrimaryValue(player), GameCanvas.instance.screenWidth / 2 - 113 + this.primaryIcon.getWidth(), rowY + viewHeight / 2 + 2 + this.primaryIcon.getHeight() - this.primaryIcon.getHeight() / 2 + extraGap, UiRenderer.numberImage7, UiRenderer.digitWidth7, UiRenderer.digitHeight7, 6);
      g.drawImage(this.labelBackground, GameCanvas.instance.screenWidth / 2, rowY + viewHeight / 2 + 2 + extraGap, 20);
      g.drawImage(this.secondaryIcon, GameCanvas.instance.screenWidth / 2 + 4, rowY + viewHeight / 2 + 2 + extraGap, 20);
      TextUtil.drawNumber(g, player.combos[actionIndex].getSecondaryValue(player), GameCanvas.instance.screenWidth / 2 + this.secondaryIcon.getWidth() + 11, rowY + viewHeight / 2 + this.secondaryIcon.getHeight() / 2 + 2 + extraGap, UiRenderer.numberImage7, UiRenderer.digitWidth7, UiRenderer.digitHeight7, 6);
    }
    // The move panel starts below the preview and the labels. 360-high and 240-high screens use
    // their own sizes, and 240-high screens use a fixed top of 137.
    this.panelTop = rowY + viewHeight / 2 + this.labelBackground.getHeight() + 4 + (extraGap << 1);
    this.panelWidth = 210;
    this.panelHeight = 96;
    int rowGap = 2;
    if (GameCanvas.instance.screenHeight == 360)
    {
      this.panelWidth = 280;
      this.panelHeight = 106;
      rowGap = 4;
    }
    else if (GameCanvas.instance.screenHeight == 240)
    {
      this.panelTop = 137;
      this.panelWidth = 243;
      this.panelHeight = 72;
    }
    this.centerX = GameCanvas.instance.screenWidth - this.panelWidth >> 1;
    drawPanel(g, this.centerX, this.panelTop, this.panelWidth, this.panelHeight, 2);
    byte moveCount = player.combos[actionIndex].length;
    // Two move rows are visible, or fewer when the combo has fewer moves.
    byte visibleRows = 2;
    byte firstRow = 0;
    if (2 > moveCount) {
      visibleRows = moveCount;
    }
    if (moveIndex < 0) {
      firstRow = moveIndex;
    }
    // The window scrolls so that moveIndex is the last visible row. With moveIndex 4 and two
    // visible rows, rows 3 and 4 show.
    if (moveIndex > firstRow + visibleRows - 1) {
      firstRow = (byte)(moveIndex - visibleRows + 1);
    }
    int listY = this.panelTop + extraGap + 21;
    int cursorX = this.centerX + 10;
    int cursorWidth = this.panelWidth - 27;
    int listWidth = this.rowIcon.getWidth() + 5 + 14 + 120;
    int iconX;
    // The block of icon, gap and 120-pixel name box is centred in the panel, and the name text
    // starts 19 pixels after the icon's right edge.
    int textX = (iconX = this.centerX + (this.panelWidth - listWidth >> 1)) + this.rowIcon.getWidth() + 5 + 14;
    for (byte row = firstRow; (row < moveCount) && (row < firstRow + visibleRows); row++)
    {
      int y = listY + (row - firstRow) * (rowGap + 30);
      if (GameCanvas.instance.screenHeight == 240) {
        y = listY + (row - firstRow) * (rowGap + 25) - 22;
      }
      // rowIcon holds four frames stacked vertically, and row r takes frame r.
      TextUtil.drawImageFrame(g, this.rowIcon, this.rowIcon.getWidth(), this.rowIcon.getHeight() / 4, row, iconX, y + 5, 20);
      g.setColor(0);
      g.fillRoundRect(textX - 10, y, 120, TextUtil.lineHeight, 1, 1);
      g.setColor(16776984);
      String moveName = "按确定设置招式";
      // A move with no skill set, or a combo without skillIds, shows a placeholder prompt instead
      // of a skill name.
      if ((player.combos[actionIndex].skillIds != null) && (player.combos[actionIndex].skillIds[row] > 0)) {
        moveName = Skill.getName(player.combos[actionIndex].skillIds[row]);
      }
      // Names wider than 120 pixels scroll inside a clipped box. Shorter names are drawn directly.
      if (TextUtil.font.stringWidth(moveName) > 120)
      {
        g.setClip(textX - 10, y, 120, TextUtil.lineHeight);
        UiRenderer.drawScrollingText(g, moveName, textX - 10, y, 120, TextUtil.lineHeight, 8, row + 1, 16776984);
        g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      }
      else
      {
        g.drawString(moveName, textX - 10, y, 20);
      }
      if ((moveIndex == row) && (!this.pickingSkill) && (!GameCanvas.instance.dialogShown)) {
        // The cursor is drawn with the default corners, without the 4-pixel outset, around the
        // row's name box.
        drawDefaultCorners(g, cursorX, y - 4, cursorWidth, TextUtil.lineHeight + 4, true, false);
      }
    }
    // The scroll bar takes the visible share and the position as percentages. Five moves with 2
    // visible give 40, and moveIndex 2 gives 2 * 100 / 4 = 50.
    if (moveCount > visibleRows) {
      UiRenderer.drawProgressBar(g, this.centerX + this.panelWidth - 20, this.panelTop + 10, this.panelHeight - 20, ItemList.scrollTrackColor, ItemList.scrollThumbColor, visibleRows * 100 / moveCount, moveIndex * 100 / (moveCount - 1), 3);
    }
    // Focus 21 opens the skill picker: skillPanel in the top two thirds of a centred panel, and
    // the selected skill's details in the bottom third.
    if (BattleMenu.focus == 21)
    {
      int boxWidth = GameCanvas.instance.screenWidth - 48;
      int boxHeight = GameCanvas.instance.screenHeight - 120;
      drawPanel(g, 24, 60, boxWidth, boxHeight, 3);
      UiRenderer.drawButtons(g, (byte)0, (byte)1, 23, boxHeight + 60 - 2, boxWidth);
      this.skillPanel.setCellSize(boxWidth - 40, TextUtil.lineHeight + 2);
      this.skillPanel.setBounds(44, 67, boxWidth - 40 + 2, (boxHeight << 1) / 3);
      this.skillPanel.paint(g);
      if (activeMain == null)
      {
        activeMain = new ScrollBar();
        activeMain.setPosition(51, 60 + (boxHeight << 1) / 3 + 5);
        activeMain.setSize(boxWidth - 40 - 14, boxHeight / 3 - 10);
        if (BattleMenu.focus == 20) {
          player.combos[actionIndex].describe(activeMain, player, false);
        } else if (BattleMenu.focus == 21) {
          Skill.drawDetails(activeMain, player, this.skillPanel.getSelectedId());
        }
        if (activeMain.getContentHeight() < activeMain.viewHeight) {
          activeMain.viewHeight = activeMain.getContentHeight();
        }
      }
      if (activeMain != null) {
        activeMain.paint(g, 0);
      }
    }
    StringBuffer buf = new StringBuffer();
    buf.append("<img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</><0xffffff-0x000000>键或点击其标识切换人物，左右或4、6键翻页查看其它连技，上下或2、8键选择招式</>");
    String tip = buf.toString();
    if (GameCanvas.instance.scene.guide.active) {
      tip = GameCanvas.instance.scene.guide.text;
    }
    drawTipBox(g, tip, 0, 0, 0, 0, false);
  }

  /**
   * Fills skillPanel with the current hero's learned skills (level above 0) whose effect code is
   * 1, each with its skill id and level. The selection goes to the first entry when there is one.
   */
  public final void loadSkills()
  {
    if (this.skillPanel == null)
    {
      this.skillPanel = new ItemList();
      this.skillPanel.displayMode = 1;
    }
    else
    {
      this.skillPanel.clearItems();
    }
    for (short x = 0; (BattleMenu.heroes[BattleMenu.heroIndex].skillSet != null) && (x < BattleMenu.heroes[BattleMenu.heroIndex].skillSet.length); x++)
    {
      if ((BattleMenu.heroes[BattleMenu.heroIndex].skillSet[x].level > 0) && (Skill.getEffect(BattleMenu.heroes[BattleMenu.heroIndex].skillSet[x].skillId)[0] == 1)) {
        this.skillPanel.addItem(Skill.getName(BattleMenu.heroes[BattleMenu.heroIndex].skillSet[x].skillId), null, 0, 0, 0, BattleMenu.heroes[BattleMenu.heroIndex].skillSet[x].skillId, BattleMenu.heroes[BattleMenu.heroIndex].skillSet[x].level, 3618615);
      }
    }
    if (this.skillPanel.getItemCount() > 0) {
      this.skillPanel.selectedIndex = 0;
    }
  }

  /**
   * Shows the form for naming a combo. The form is built once, with a five-character text field
   * and OK and Back commands handled by commandAction. Later calls reuse it with whatever text it
   * last held.
   */
  public final void showNameInput()
  {
    if (this.nameForm == null)
    {
      this.nameForm = new Form("输入连技名称");
      this.inputField = new TextField("可输入5位:", "", 5, TextField.ANY);
      this.nameForm.append(this.inputField);
      this.nameForm.addCommand(new Command("确定", Command.OK, 1));
      this.nameForm.addCommand(new Command("返回", Command.BACK, 1));
      this.nameForm.setCommandListener(this);
    }
    Main.display.setCurrent(this.nameForm);
  }

  /**
   * Handles the combo-name form by command label. OK with a non-empty name checks it against every
   * combo title of every hero. A match shows a 1.5-second alert, after which the display returns
   * to the form. Otherwise the name becomes the title of combo actionIndex of the current hero and
   * the game canvas is shown. Empty input leaves the form open, and Back returns to the canvas
   * unchanged.
   */
  public final void commandAction(Command c, Displayable d)
  {
    String label = c.getLabel();
    if (label.equals("确定"))
    {
      if ((inputField.getString() != null) && (!inputField.getString().equals("")))
      {
        String name = this.inputField.getString();
        boolean unique = true;
        for (byte i = 0; i < BattleMenu.heroes.length; i = (byte)(i + 1)) {
          for (byte j = 0; (BattleMenu.heroes[i].combos != null) && (j < BattleMenu.heroes[i].combos.length); j = (byte)(j + 1))
          {
            String title = BattleMenu.heroes[i].combos[j].title;
            if (name.equals(title)) {
              unique = false;
            }
          }
        }
        if (!unique)
        {
          this.alertBox = new Alert("提示", null, null, AlertType.INFO);
          this.alertBox.setString("名字已存在");
          this.alertBox.setTimeout(1500);
          Main.display.setCurrent(this.alertBox);
          return;
        }
        BattleMenu.heroes[BattleMenu.heroIndex].combos[actionIndex].title = this.inputField.getString();
        Main.display.setCurrent(GameCanvas.instance);
      }
    }
    else if (label.equals("返回")) {
      Main.display.setCurrent(GameCanvas.instance);
    }
  }

  /**
   * Draws a tiled frame in the given style, with no extra image.
   */
  public static void drawPanel(Graphics g, int i, int j, int k, int l, int m)
  {
    drawFrame(g, i, j, k, l, m, null);
  }

  // Draws a tiled frame; styles 2-4 use the shared frame tiles, style 3 adds side ornaments
  public static void drawFrame(Graphics g, int x, int y, int w, int h, int style, Image image)
  {
    if (style == 1)
    {
      x -= 5;
      y -= 5;
      w += 10;
      h += 10;
    }
    if (GameConfig.debug)
    {
      g.setColor(16711680);
      g.drawRect(x, y, w, h);
    }
    // For styles 2 to 4 the tile image is loaded on demand, together with the ornament image.
    if ((style != 1) && ((style == 2) || (style == 3) || (style == 4)) && (BattleMenu.ui01Image == null))
    {
      BattleMenu.ui01Image = ImageLoader.load("/sys/ui01.png", 0);
      BattleMenu.ui02Image = ImageLoader.load("/sys/ui02.png", 0);
    }
    Image image1 = null;
    if ((style != 1) && ((style == 2) || (style == 3) || (style == 4))) {
      image1 = BattleMenu.ui01Image;
    }
    if (image1 != null)
    {
      // ui01 splits into a 3 by 3 grid of frames: 0 to 2 are the top row, 3 to 5 the middle row
      // and 6 to 8 the bottom row. Frame 4 fills the inside.
      int tileWidth = image1.getWidth() / 3;
      int tileHeight = image1.getHeight() / 3;
      // The inside is tiled under a clip so the last tiles stop at the edges. The top and bottom
      // edges, then the left and right edges, are tiled the same way.
      g.setClip(x + tileWidth, y + tileHeight, w - tileWidth * 2, h - tileHeight * 2);
      for (int dx = 0; dx <= w - tileWidth * 2; dx += tileWidth) {
        for (int dy = 0; dy <= h - tileHeight * 2; dy += tileHeight) {
          TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 4, x + tileWidth + dx, y + tileHeight + dy, 20);
        }
      }
      g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      g.setClip(x + tileWidth, y, w - tileWidth * 2, h);
      for (int dx = 0; dx <= w - tileWidth * 2; dx += tileWidth)
      {
        TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 1, x + tileWidth + dx, y, 20);
        // The bottom and right pieces are anchored by their bottom or right edge at y + h or x +
        // w, so the frame ends exactly at the box edge.
        TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 7, x + tileWidth + dx, y + h, 36);
      }
      g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      // Style 4 draws the left and right edges without a vertical clip.
      if (style != 4) {
        g.setClip(x, y + tileHeight, w, h - tileHeight * 2);
      }
      for (int dy = 0; dy <= h - tileHeight * 2; dy += tileHeight)
      {
        TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 3, x, y + tileHeight + dy, 20);
        TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 5, x + w, y + tileHeight + dy, 24);
      }
      g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      // The corners are drawn last, with no clip, over the ends of the edges.
      TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 0, x, y, 20);
      TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 2, x + w, y, 24);
      TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 6, x, y + h, 36);
      TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 8, x + w, y + h, 40);
      // Style 3 adds the two ui02 ornaments 12 pixels outside the bottom corners.
      if (style == 3)
      {
        TextUtil.drawImageFrame(g, BattleMenu.ui02Image, BattleMenu.ui02Image.getWidth() / 2, BattleMenu.ui02Image.getHeight(), 0, x - 12, y + h + 5, 36);
        TextUtil.drawImageFrame(g, BattleMenu.ui02Image, BattleMenu.ui02Image.getWidth() / 2, BattleMenu.ui02Image.getHeight(), 1, x + w + 12, y + h + 5, 40);
      }
    }
  }

  /**
   * Drops shared images held by this class and by UiRenderer, Task, GameMenu and SpriteCache. The
   * loaders in this class that check these fields for null load them again on next use.
   */
  public static void releaseImages()
  {
    BattleMenu.defaultCornerImage = null;
    UiRenderer.titleImage = null;
    UiRenderer.scrollTrackImage = null;
    Task.frameImage = null;
    GameMenu.arrowImg = null;
    BattleMenu.barImage = null;
    BattleMenu.barEffects = null;
    SpriteCache.sprites = null;
    BattleMenu.frameExtra = null;
    BattleMenu.ui02Image = null;
    BattleMenu.ui01Image = null;
    BattleMenu.borderImage = null;
    BattleMenu.style1CornerImage = null;
    BattleMenu.styledCornerImage = null;
    BattleMenu.frameExtra = null;
    BattleMenu.ui02Image = null;
    BattleMenu.ui01Image = null;
    UiRenderer.topBorderImage = null;
    UiRenderer.bottomBorderImage = null;
    UiRenderer.buttonLeftImage = null;
    UiRenderer.buttonRightImage = null;
    UiRenderer.sideBorderImage = null;
  }

	/** 按类别（0 任务，1 阅历）筛选当前标签页的条目并填充列表 */
	public final void loadTasks(int taskType) {
		// The panel is dropped first, so each call builds a fresh one. If no entry matches,
		// taskList and taskPanel stay null and the page shows the empty-list text.
		taskPanel = null;
		taskList = null;
		int length = GameData.tasks != null ? GameData.tasks.length : 0;
		for (short i = 0; i < length; i++) {
			// Only entries with status 1 or 2 are listed. The task page takes types 1 and 2 and
			// the experience page types 3 to 5, and pageStep narrows that to one type; on the
			// experience page, pageStep 2 means type 5.
			if (GameData.tasks[i].status == 1 || GameData.tasks[i].status == 2) {
				byte[] categories = {1, 2};
				if (taskType == 1)
					categories = new byte[]{3, 4, 5};
				if (TextUtil.contains(categories, GameData.tasks[i].type)) {
					boolean currentType = false;
					if (taskType == 0 && GameData.tasks[i].type == pageStep + 1)
						currentType = true;
					else if (taskType == 1 && GameData.tasks[i].type == pageStep + 3)
						currentType = true;
					if (currentType) {
						taskList = Task.addTask(taskList, GameData.tasks[i]);
					}
				}
			}
		}
		if (taskList != null) {
			if (taskPanel == null) {
				taskPanel = new ItemList();
				taskPanel.displayMode = 0;
			} else
				taskPanel.clearItems();
			ae_sort:
			{
				Task[] marked = null, others = null;
				// On the experience page, the entries that meet their requirements move to the
				// front, and each group keeps its order.
				if (taskType == 1) {
					// 已标记的条目排在前面
					for (short i = 0; i < taskList.length; i++) {
						if (taskList[i].meetsRequirements())
							marked = Task.appendTask(marked, taskList[i]);
						else
							others = Task.appendTask(others, taskList[i]);
					}
					for (byte i = 0; others != null && i < others.length; i++) {
						marked = Task.appendTask(marked, others[i]);
					}
					taskList = marked;
				}
			}
			for (short i = 0; i < taskList.length; i++) {
				Image img = null;
				byte imgWidth = 0, imgHeight = 0;
				int color = 0, fontColor = 0;
				// Task rows always get the task icon, which has three frames stacked vertically,
				// and font colour 2, or colour 1 plus red when their requirements are met.
				// Experience rows get an icon and red only when the requirements are met.
				if (taskType == 0) {
					img = taskIcon;
					imgWidth = (byte) taskIcon.getWidth();
					imgHeight = (byte) (taskIcon.getHeight() / 3);
					fontColor = 2;
					if (taskList[i].meetsRequirements()) {
						fontColor = 1;
						color = 16711680;
					}
				} else {
					if (taskList[i].meetsRequirements()) {
						img = expIcon;
						imgWidth = (byte) expIcon.getWidth();
						imgHeight = (byte) expIcon.getHeight();
						fontColor = 0;
						color = 16711680;
					}
				}
				taskPanel.addItem(taskList[i].getName(), img, imgWidth, imgHeight, fontColor, taskList[i].taskId, 0, color);
			}
			if (taskPanel.getItemCount() > 0)
				taskPanel.selectedIndex = 0;
		}
	}

	/**
	 * 绘制数值条，当前值逐帧增长到最大值。
	 * @param g
	 * @param digits 数字图片
	 * @param digitWidth 单个数字的宽度
	 * @param digitHeight 数字的高度
	 * @param x
	 * @param y
	 * @param index 数值条序号
	 * @param finishOneTime
	 */
	public static void drawValueBar(Graphics g, Image digits, int digitWidth, int digitHeight, int x, int y, int index, boolean finishOneTime) {
		if (digits != null && barBaseValues != null && barMaxValues != null && barCurrentValues != null && barFinished != null) {
			// The number's width in pixels, from the digit count of base + max, places the bar and
			// the effect.
			int numberWidth = TextUtil.digitCount(barBaseValues[index] + barMaxValues[index]) * digitWidth;
			int growDone = 1;
			if (barCurrentValues[index] < barMaxValues[index]) {
				short frame = GameCanvas.instance.frameCount;
				if ((frame & 0x00) == 0) {
					// For maxima up to 1000 the value grows by 10 times Config.rates[2] per call;
					// larger maxima grow by a fortieth of the maximum times that rate. The value
					// stops at the maximum: with a rate of 1 and a maximum of 2000, it grows 50
					// per call and fills in 40 calls.
					if (barMaxValues[index] <= 1000)
						barCurrentValues[index] += 10 * Config.rates[2];
					else
						barCurrentValues[index] += (barMaxValues[index] / 40) * Config.rates[2];
					if (barCurrentValues[index] > barMaxValues[index])
						barCurrentValues[index] = barMaxValues[index];
				}
				if (barImage != null && barHeights != null) {
					int offsetX = numberWidth + 5;
					if (index == 8 || index == 9)
						offsetX = 0;
					// While the value grows, a bar image rises with it, from 0 to 15 pixels; 500
					// of 2000 gives 500 * 15 / 2000 = 3. Bars 8 and 9 draw it at x instead of
					// after the number.
					barHeights[index] = (short) (barCurrentValues[index] * 15 / barMaxValues[index]);
					g.drawImage(barImage, x + offsetX, y + digitHeight / 2 - barHeights[index], 20);
				}
				growDone = 0;
			}
			// The drawn number is the base plus the current value.
			TextUtil.drawNumber(g, barBaseValues[index] + barCurrentValues[index], x, y, digits, digitWidth, digitHeight, 20);
			int effectDone = 1;
			// An active effect plays centred on the number. It moves one frame on every fourth
			// frame count and turns itself off on its last frame.
			if (barEffects != null && barEffects[index] != null && barEffects[index].active) {
				barEffects[index].setPosition(x + numberWidth / 2, y + digitHeight / 2);
				barEffects[index].paint(g);
				if (barEffects[index].getFrame() == barEffects[index].getFrameCount(barEffects[index].getAction()) - 1)
					barEffects[index].active = false;
				if (GameCanvas.instance.frameCount % 4 == 0)
					barEffects[index].nextFrame(false);
				effectDone = 0;
			}
			// The bar is marked finished once its value has reached the maximum and no effect is
			// playing.
			if (growDone != 0 && effectDone != 0) {
				barFinished[index] = true;
			}
		}
	}

	/**
	 * Effects and activeMain are left as they are.
	 */
	public static void reset() {
		inputLocked = false;
		barCurrentValues = null;
		barMaxValues = null;
		barBaseValues = null;
		barHeights = null;
		barFinished = null;
	}

	/**
	 * Draws the task page (taskType 0) or the experience page (taskType 1). Focus 23 shows the
	 * current tab's list with a legend and the selected entry's details below. Any other focus
	 * shows only the selected entry's name and details.
	 */
	private void drawTaskPage(Graphics graphics, int taskType) {
		drawBanner(graphics, 1);
		headerHalfWidth = buttonFrame.getWidth() / 2;
		headerHeight = buttonFrame.getHeight();
		int panelX = 10;
		int bottomMargin = 35;
		if (GameCanvas.instance.screenWidth == 360)
			panelX = 16;
		if (GameCanvas.instance.screenWidth == 320)
			bottomMargin = 30;
		int panelWidth = 102;
		int tabCount;
		Image tabImage;
		int tabWidth, tabHeight;
		// The experience tabs have three frames stacked vertically and the task tabs two. Only the
		// frame of the current tab is drawn.
		if (taskType == 1) {
			expTabWidth = this.expTabs.getWidth();
			expTabHeight = this.expTabs.getHeight() / 3;
			tabCount = 3;
			tabImage = this.expTabs;
			tabWidth = expTabWidth;
			tabHeight = expTabHeight;
			graphics.drawImage(munett10Image, GameCanvas.instance.screenWidth - 4, 6, 24);
		} else {
			graphics.drawImage(taskTitle, GameCanvas.instance.screenWidth - 4, 6, 24);
			taskTabWidth = taskTabs.getWidth();
			taskTabHeight = taskTabs.getHeight() / 2;
			tabCount = 2;
			tabImage = taskTabs;
			tabWidth = taskTabWidth;
			tabHeight = taskTabHeight;
		}
		for (int i = 0; i < tabCount; i++) {//绘制当前选中的标签
			if (i == pageStep) {
				TextUtil.drawImageFrame(graphics, tabImage, tabWidth, tabHeight, i, (GameCanvas.instance.screenWidth - 82) / 2, 6, 17);
			}
		}
		centerX = GameCanvas.instance.screenWidth >> 1;
		int startY = 48;
		int listHeight = 130;
		if (GameCanvas.instance.screenHeight == 240) {
			startY = 38;
			listHeight = 90;
			panelWidth = 172;
		} else if (GameCanvas.instance.screenHeight == 360) {
			panelWidth = 200;
		}
		arrowFrameWidth = arrowImage.getWidth() / 4;
		arrowHeight = arrowImage.getHeight();
		if (focus == 23) {
			UiRenderer.drawSideBorders(graphics, panelX, 1 + tabHeight / 2 + 5, GameCanvas.instance.screenWidth - (GameCanvas.instance.screenWidth - panelWidth), 1);
			UiRenderer.drawButtonBar(graphics, (byte) 0);
			int listY = startY + arrowHeight;
			int listWidth = 180;
			int visibleHeight = listHeight;
			int inset = 0;
			if (GameCanvas.instance.screenWidth == 320) {
				listY = startY + arrowHeight - 10;
				listWidth = 240;
				visibleHeight = 100;
				inset = 10;
			} else if (GameCanvas.instance.screenWidth == 360) {
				listWidth = 250;
				inset = 10;
			}
			int listX = GameCanvas.instance.screenWidth - listWidth >> 1;
			if (taskPanel != null) {
				// Rows are at least one font height. They grow to the height of a task icon frame,
				// or else to the height of the experience icon.
				short itemHeight = TextUtil.fontHeight;
				if (taskIcon != null && itemHeight < taskIcon.getHeight() / 3)
					itemHeight = (byte) (taskIcon.getHeight() / 3);
				else if (expIcon != null && itemHeight < expIcon.getHeight())
					itemHeight = (byte) expIcon.getHeight();
				taskPanel.setCellSize(listWidth - 10, itemHeight);
				taskPanel.setBounds(listX, listY, listWidth + 10, visibleHeight);
				taskPanel.paint(graphics);
				if (taskType == 1)
					tabImage = expLegend;
				else
					tabImage = taskLegend;
				// The legend sits below the list: taskLegend or expLegend, by page. boxY below
				// also reads tabImage, which is still the tab sheet when the list is empty.
				graphics.drawImage(labelBackground, inset + 2, startY + (arrowHeight << 1) + listHeight + 5 - inset, 20);
				graphics.drawImage(tabImage, inset + 2, startY + (arrowHeight << 1) + listHeight + 5 - inset, 20);
			} else {
				TextUtil.drawText(graphics, "当前无任务", centerX - arrowFrameWidth / 2, listY + visibleHeight / 2, 16777215, 0, 33);
			}
			int boxY = startY + (arrowHeight << 1) + listHeight + 5 + tabImage.getHeight() - inset;
			int boxHeight = GameCanvas.instance.screenHeight - boxY - bottomMargin;
			int boxX = GameCanvas.instance.screenWidth - 240 >> 1;
			// The detail box is built once, for the selection at that moment. It is rebuilt only
			// after activeMain is set back to null.
			if (activeMain == null && taskList != null) {
				activeMain = new ScrollBar();
				activeMain.setPosition(boxX + 4, boxY);
				activeMain.setSize(232, boxHeight);
				taskList[taskPanel.selectedIndex].showDetails(activeMain);
				if (activeMain.getContentHeight() < activeMain.viewHeight)
					activeMain.viewHeight = activeMain.getContentHeight();
			}
			if (activeMain != null && taskList != null)
				activeMain.paint(graphics, 0);
		} else {
			// Any focus other than 23 shows only the selected entry's detail. This needs taskList
			// and taskPanel to be non-null.
			int barWidth = 200;
			if (GameCanvas.instance.screenWidth >= 320)
				barWidth = 240;
			int barX = GameCanvas.instance.screenWidth - barWidth >> 1;
			int barY = 45 + TextUtil.fontHeight;
			drawHeaderBar(graphics, barX, barY, barWidth);
			UiRenderer.drawScrollingTextLine(graphics, taskList[taskPanel.selectedIndex].getName(), barX + 12, barY - TextUtil.fontHeight + 13, barWidth - 20, TextUtil.fontHeight, 1, 1, 0, 16777215, 0);
			// The details start 10 pixels under the header bar and run to bottomMargin above the
			// screen's bottom.
			int boxHeight = GameCanvas.instance.screenHeight - (barY + headerBar.getHeight() + 10) - bottomMargin;
			if (activeMain == null) {
				activeMain = new ScrollBar();
				activeMain.setPosition(barX, barY + headerBar.getHeight() + 10);
				activeMain.setSize(barWidth, boxHeight);
				taskList[taskPanel.selectedIndex].showDetails(activeMain);
				if (activeMain.getContentHeight() < activeMain.viewHeight)
					activeMain.viewHeight = activeMain.getContentHeight();
			}
			if (activeMain != null)
				activeMain.paint(graphics, 0);
			UiRenderer.drawButtonBar(graphics, (byte) 1);
		}
		String tip = "";
		if (taskType == 0) {
			tip = tip + "<0xffffff-0x000000>左右或4、6键选择任务类别，上下或2、8键选择主、支线任务，";
			tip = tip + "</><img>/sys/syswenzi29.png</><0xffffff-0x000000>或5键查看相关信息</>";
		} else {
			tip = tip + "<0xffffff-0x000000>左右或4、6键选择阅历类别，上下或2、8键选择阅历，";
			tip = tip + "</><img>/sys/syswenzi29.png</><0xffffff-0x000000>或5键查看相关信息</>";
		}
		if (GameCanvas.instance.scene.guide.active)
			tip = GameCanvas.instance.scene.guide.text;
		drawTipBox(graphics, tip, 0, 0, 0, 0, false);
	}

	/**
	 * Draws ui16 at the top and one of two images under it: ui15 for style 0, ui17 for style 1,
	 * and nothing for any other style. All three load together the first time bannerTop is
	 * missing.
	 */
	public static void drawBanner(Graphics graphics, int bothStyle) {
		if (bannerTop == null) {
			bannerFirst = ImageLoader.load("/sys/ui15.jpg", 0);
			bannerTop = ImageLoader.load("/sys/ui16.jpg", 0);
			bannerSecond = ImageLoader.load("/sys/ui17.jpg", 0);
		}
		graphics.drawImage(bannerTop, 0, 0, 20);
		if (bothStyle == 0) {
			graphics.drawImage(bannerFirst, 0, bannerTop.getHeight(), 20);
		} else if (bothStyle == 1) {
			graphics.drawImage(bannerSecond, 0, bannerTop.getHeight(), 20);
		}
	}

	/**
	 * Draws ui16 with ui15 below it, using its own pair of fields.
	 */
	public static void drawFrame(Graphics graphics) {
		if (frameTop == null || frameBottom == null) {
			frameTop = ImageLoader.load("/sys/ui16.jpg", 0);
			frameBottom = ImageLoader.load("/sys/ui15.jpg", 0);
		}
		graphics.drawImage(frameTop, 0, 0, 20);
		graphics.drawImage(frameBottom, 0, frameTop.getHeight(), 20);
	}

  /**
   * Prepares the preview that playSkill plays: the skill at detailIndex in mode 3, or the combo at
   * actionIndex in mode 11. It resets all step and effect state, reads the hero's role step file
   * and the skill effect files, and stretches the role steps to last as long as the effects.
   */
  public final void startSkill(BattleUnit hero)
  {
    // A passive skill (effect code 3) returns before anything is reset.
    if (Skill.getEffect(hero.skillSet[detailIndex].skillId)[0] == 3) {
      return;
    }
    // The hero's battle animation is loaded only once and is then kept on the unit.
    if (hero.previewAnim == null) {
      hero.previewAnim = new Animation();
      hero.previewAnim.load(hero.battleAniPath, "pics", 0);
      hero.previewAnim.setAction(0);
      hero.drawOffsetY = 0;
      hero.drawOffsetX = 0;
    }
    hero.dirty = true;
    this.animating = true;
    this.startTime = 0L;this.roleStage = (this.effectIndex = this.roleStepCount = 0);this.frameTick = (this.effectTick = -1);this.effects = null;this.effectSteps = (this.roleSteps = null);
    // The role file is /data/role plus the id plus act.txt, so a hero with id 4 reads
    // /data/role4act.txt.
    String roleText = TextUtil.readText(new StringBuffer().append("/data/role").append(hero.id).append("act.txt").toString());
    if (mode == 3)
    {
      // The skillSet block lists skill ids with their step block numbers. A skill without a row
      // leaves roleSteps null.
      short[][] skillSets = TextUtil.parseBlocks(roleText, "skillSet:", "end", "=");
      short s2 = hero.skillSet[detailIndex].skillId;
      short s1;
      if ((s1 = StepUtil.findRowIndex(skillSets, s2)) >= 0)
      {
        this.roleSteps = new short[1][][];
        for (byte stage = 0; stage < this.roleSteps.length; stage++)
        {
          // Column stage+1 of the matched skillSet row names the step block to load.
          this.roleSteps[stage] = TextUtil.parseBlocks(roleText, new StringBuffer().append("step").append(skillSets[s1][(stage + 1)]).append(":").toString(), "end", "=");
        }
      }

      String effectText = null;
      short skillIndex;
      // The effect file is /skill/ plus the skill's file name plus .txt. Its av entry names the
      // effect animation, and its step block gives the effect timing.
      if ((skillIndex = Skill.findIndex(s2)) >= 0) {
        effectText = TextUtil.readText(new StringBuffer().append("/skill/").append(Skill.fileNames[skillIndex]).append(".txt").toString());
      }
      if (effectText != null)
      {
        if (this.effects == null)
        {
          String str3 = TextUtil.getString(effectText, "av");
          this.effects = new Animation[1];
          this.effects[0] = new Animation();
          this.effects[0].load(str3, "pics", 0);
        }
        this.effectSteps = new short[1][][];
        int total = 0;

        for (byte stage = 0; stage < this.effectSteps.length; stage++)
        {
          this.effectSteps[stage] = TextUtil.parseBlocks(effectText, "step:", "end", "=");
          total += this.effectSteps[stage].length;
        }

        int noRepeat = 0;
        byte[] effect;
        // An effect code whose second value is 0 keeps the role steps unrepeated.
        if (((effect = Skill.getEffect(s2)) != null) && (effect.length >= 2) && (effect[1] == 0))
          noRepeat = 1;

        // repeat the role steps so they last as long as the effect steps
        if ((noRepeat == 0) && (this.roleSteps != null) && (this.roleSteps[0] != null) && (this.roleSteps[0].length < total))
        {
          // roleStepCount keeps the length of the unrepeated step list, taken before the list is
          // replaced.
          this.roleStepCount = (byte)this.roleSteps[0].length;
          // rounds is total divided by the step count, rounded up. For example, 3 role rows and 7
          // effect rows give 3 rounds, which is 9 rows.
          int rounds = total / this.roleSteps[0].length + (total % this.roleSteps[0].length != 0 ? 1 : 0);
          short[][] repeated = new short[rounds * this.roleSteps[0].length][];
          for (short row = 0; row < repeated.length; row++)
          {
            repeated[row] = this.roleSteps[0][(row % this.roleSteps[0].length)];
          }
          this.roleSteps[0] = repeated;
        }

      }

      return;
    }

    if (mode == 11)
    {
      // With skills counted, each skill appends its own role steps and effect. If no row matches,
      // roleSteps stays null and playSkill treats the role part as finished.
      if (hero.combos[actionIndex].countSkills(hero) > 0)
      {
        short[][] skillSets = TextUtil.parseBlocks(roleText, "skillSet:", "end", "=");
        Skill[] comboSkills;
        if ((comboSkills = hero.combos[actionIndex].getSkills(hero)) != null) {
          for (byte n = 0; n < comboSkills.length; n++)
          {
            short s1;
            if ((s1 = StepUtil.findRowIndex(skillSets, comboSkills[n].skillId)) >= 0)
            {
              // A row that points at Hero.defaultStepId adds no role stage for that skill.
              if (skillSets[s1][1] != Hero.defaultStepId)
              {
                this.roleSteps = UiRenderer.appendShortLayer(this.roleSteps, TextUtil.parseBlocks(roleText, new StringBuffer().append("step").append(skillSets[s1][1]).append(":").toString(), "end", "="));
              }
              short skillIndex;
              String str3;
              if (((skillIndex = Skill.findIndex(comboSkills[n].skillId)) >= 0) && ((str3 = TextUtil.readText(new StringBuffer().append("/skill/").append(Skill.fileNames[skillIndex]).append(".txt").toString())) != null))
              {
                String avName = TextUtil.getString(str3, "av");
                Animation animation;
                (animation = new Animation()).load(avName, "pics", 0);
                this.effects = UiRenderer.appendAnimation(this.effects, animation);
                this.effectSteps = UiRenderer.appendShortLayer(this.effectSteps, TextUtil.parseBlocks(str3, "step:", "end", "="));
              }
            }
          }
        }
        return;
      }
      // A combo with no counted skills plays the default step block as its single role stage. Each
      // skill of the combo adds one effect, and the effects play one after another.
      this.roleSteps = new short[1][][];
      this.roleSteps[0] = TextUtil.parseBlocks(roleText, new StringBuffer().append("step").append(Hero.defaultStepId).append(":").toString(), "end", "=");
      Skill[] comboSkills;
      if ((comboSkills = hero.combos[actionIndex].getSkills(hero)) != null)
      {
        this.effects = new Animation[comboSkills.length];
        this.effectSteps = new short[comboSkills.length][][];
        int total = 0;
        for (byte n = 0; n < comboSkills.length; n++)
        {
          short s1;
          String effectText;
          if (((s1 = Skill.findIndex(comboSkills[n].skillId)) >= 0) && ((effectText = TextUtil.readText(new StringBuffer().append("/skill/").append(Skill.fileNames[s1]).append(".txt").toString())) != null))
          {
            String avName = TextUtil.getString(effectText, "av");
            this.effects[n] = new Animation();
            this.effects[n].load(avName, "pics", 0);
            this.effectSteps[n] = TextUtil.parseBlocks(effectText, "step:", "end", "=");
            total += this.effectSteps[n].length;
          }
        }
        if ((this.roleSteps != null) && (this.roleSteps[0] != null) && (this.roleSteps[0].length < total))
        {
          this.roleStepCount = (byte)this.roleSteps[0].length;
          int rounds = total / this.roleSteps[0].length + (total % this.roleSteps[0].length != 0 ? 1 : 0);
          short[][] repeated = new short[rounds * this.roleSteps[0].length][];
          for (short s2 = 0; s2 < repeated.length; s2++)
          {
            repeated[s2] = this.roleSteps[0][(s2 % this.roleSteps[0].length)];
          }
          this.roleSteps[0] = repeated;
        }
      }
    }
  }

  /**
   * Draws one pass of the running skill. It advances role stages by roleStage and effect stages by
   * effectIndex. The third coordinate goes only to the effect drawing.
   */
  private void playSkill(Graphics g, BattleUnit hero, int currentX, int currentY, int effectX)
  {
    // The hero is anchored at the given point before any step moves it.
    if (hero.previewAnim != null) {
      hero.offsetX = (short)currentX;
      hero.offsetY = (short)currentY;
    }
    int roleDone = 1;
    if (this.roleSteps != null) {
      roleDone = 0;
      if (this.roleStage < this.roleSteps.length) {
        if (this.roleSteps[this.roleStage] != null) {
          for (short s = 0; s < this.roleSteps[this.roleStage].length; s++)
          {
            short[][] steps = this.roleSteps[this.roleStage];
            short x = hero.offsetX;
            short y = hero.offsetY;
            // In stage 1 with repeated steps, frameTick wraps at the unrepeated length.
            if ((this.roleStage == 1) && (this.roleStepCount > 0)) {
              StepUtil.applyFrame(hero, steps, this.frameTick % this.roleStepCount, x, y, x, y);
            } else {
              StepUtil.applyFrame(hero, steps, this.frameTick, x, y, x, y);
            }
            hero.render(g);
          }
          // A stage ends once frameTick reaches the first value of its last row and is at least
          // the stage's row count. A null stage ends at once.
          if ((this.frameTick >= this.roleSteps[this.roleStage][(this.roleSteps[this.roleStage].length - 1)][0]) && (this.frameTick >= this.roleSteps[this.roleStage].length))
          {
            this.roleStage = (byte)(this.roleStage + 1);this.frameTick = -1;
          }
        }
        else
        {
          this.roleStage = (byte)(this.roleStage + 1);this.frameTick = -1;
        }
      }
      // After the last stage the hero returns to offset 0 and to idle action 0, advancing on every
      // second frame count.
      if (this.roleStage >= this.roleSteps.length) {
        hero.drawOffsetX = 0;
        hero.drawOffsetY = 0;
        if (hero.previewAnim != null)
        {
          hero.previewAnim.setAction(0);
          hero.render(g);
          if (GameCanvas.instance.frameCount % 2 == 0) {
            hero.previewAnim.nextFrame(true);
          }
        }
        roleDone = 1;
      }
    }
    else if (hero.previewAnim != null)
    {
      hero.previewAnim.setAction(0);
      hero.render(g);
      if (GameCanvas.instance.frameCount % 2 == 0) {
        hero.previewAnim.nextFrame(true);
      }
    }
    int effectsDone = 1;
    if (this.effects != null) {
      effectsDone = 0;
    }
    // Effects run only after the first role stage has ended, one effect at a time.
    if ((this.effects != null) && (this.roleStage > 0)) {
      effectsDone = 0;
      if ((this.effectIndex < this.effectSteps.length) && (this.effectSteps[this.effectIndex] != null))
      {
        for (short s = 0; s < this.effectSteps[this.effectIndex].length; s++)
        {
          short[][] steps = this.effectSteps[this.effectIndex];
          short x = hero.offsetX;
          short y = hero.offsetY;
          StepUtil.drawSpriteFromTable(g, this.effects[this.effectIndex], steps, this.effectTick, x, y, effectX, y);
        }
        // An effect ends once effectTick reaches the first value of its last row. A missing step
        // table is skipped.
        if (this.effectTick >= this.effectSteps[this.effectIndex][(this.effectSteps[this.effectIndex].length - 1)][0])
        {
          this.effectIndex = (byte)(this.effectIndex + 1);this.effectTick = -1;
        }
      }
      else if (this.effectIndex < this.effectSteps.length)
      {
        this.effectIndex = (byte)(this.effectIndex + 1);this.effectTick = -1;
      }
      if (this.effectIndex >= this.effectSteps.length)
      {
        effectsDone = 1;
      }
    }

    // When both parts are done, animating stops and startTime is stamped, and paint uses that time
    // to restart the preview after 1.5 seconds.
    if ((roleDone != 0) && (effectsDone != 0) && (this.animating)) {
      this.animating = false;this.startTime = System.currentTimeMillis();
    }
  }

  /**
   * Draws the hero roster: the selected hero's header, a grid of portraits with their levels, a
   * marker on visible heroes, a frame on heroCursor, standing figures of visible heroes in a side
   * column, the options popup and a tip.
   */
  private void drawPanel(Graphics g)
  {
    drawBanner(g, 0);
    // For group 1, the hero matched by name gets dragonFrame and the others get heroImageDefault.
    for (byte b1 = 0; (heroes != null) && (b1 < heroes.length); b1++)
    {
      if (heroes[b1].id == 1) {
        if (heroes[b1].name.equals("龙天"))
          heroes[b1].frontImage = (this.dragonFrame);
        else
          heroes[b1].frontImage = (this.heroImageDefault);
      }
      // Only the hero matching heroCursor's id gets the header: face, bar frame 0 and attribute 0.
      // Wide screens place these at fixed spots, and narrow ones place them one after another.
      if ((GameCanvas.instance.screenWidth >= 320) && (heroes[b1].id == heroes[heroCursor].id))
      {
        g.drawImage(heroes[b1].frontImage, GameCanvas.instance.screenWidth == 360 ? 56 : 48, 10, 20);
        TextUtil.drawImageFrame(g, this.barImage2, this.barWidth2, this.barFrameHeight, 0, GameCanvas.instance.screenWidth == 360 ? 165 : 144, 10 + heroes[b1].frontImage.getHeight(), 36);

        TextUtil.drawNumber(g, heroes[b1].attributes[0], GameCanvas.instance.screenWidth == 360 ? 210 : 182, 10 + heroes[b1].frontImage.getHeight(), UiRenderer.numberImage3, UiRenderer.digitWidth3, UiRenderer.digitHeight3, 36);
      }
      else if (heroes[b1].id == heroes[heroCursor].id)
      {
        g.drawImage(heroes[b1].frontImage, 35, 10, 20);
        TextUtil.drawImageFrame(g, this.barImage2, this.barWidth2, this.barFrameHeight, 0, 35 + heroes[b1].frontImage.getWidth() + 5, 10 + heroes[b1].frontImage.getHeight(), 36);

        TextUtil.drawNumber(g, heroes[b1].attributes[0], 35 + heroes[b1].frontImage.getWidth() + 10 + this.barWidth2, 10 + heroes[b1].frontImage.getHeight(), UiRenderer.numberImage3, UiRenderer.digitWidth3, UiRenderer.digitHeight3, 36);
      }
    }

    g.drawImage(this.munett11Image, GameCanvas.instance.screenWidth - 4, 6, 24);

    // Cells are 60 by 60 pixels; k is the horizontal gap and l the vertical gap between cells.
    // 240-high screens show two rows of three cells and spread the columns evenly.
    int rowsShown = 3;short firstRow = 0;int gridLeft = 16;int gridTop = 56;int k = 25;int l = 16;

    if (GameCanvas.instance.screenHeight == 360) {
      gridLeft = 65;gridTop = 58;k = 45;l = 35;
    } else if (GameCanvas.instance.screenHeight == 240) {
      rowsShown = 2;
      columns = 3;
      gridLeft = k = (GameCanvas.instance.screenWidth - 180) / 4;
      gridTop = 50;
      l = 20;
    }

    if (heroCursor / columns < 0) {
      firstRow = (short)(heroCursor / columns);
    }
    // Scrolls so the selected hero's row is the last visible row. For example, heroCursor 7 with 2
    // columns is row 3, and with 3 visible rows the first shown row becomes 1.
    if (heroCursor / columns > firstRow + rowsShown - 1) {
      firstRow = (short)(heroCursor / columns - rowsShown + 1);
    }

    for (int i1 = firstRow * columns; (heroes != null) && (i1 < heroes.length) && (i1 < firstRow * columns + rowsShown * columns); i1++)
    {
      // The column index and the row offset give the cell's position. On a default screen with 2
      // columns, cell 3 sits at x 16 + 85 = 101 and y 56 + 76 = 132.
      int i2 = gridLeft + (k + 60) * (i1 % columns);
      int i3 = gridTop + (l + 60) * ((i1 - firstRow * columns) / columns);
      int i4 = heroes[i1].normalImage.getHeight();
      g.setClip(i2, i3, 60, 60);
      // The portrait is clipped to the cell, drawn 50 pixels left of it, with its bottom edge 110
      // pixels below the cell's top.
      g.drawImage(heroes[i1].normalImage, i2 - 50, i3 - (i4 - 50 - 60), 20);
      g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      g.drawImage(this.background1, i2 + 30, i3 + 60 + 5, 33);
      g.setColor(16777215);
      g.drawRect(i2, i3, 60, 60);
      TextUtil.drawImageFrame(g, this.barImage2, this.barWidth2, this.barFrameHeight, 0, i2 + 30, i3 + 60, 33);

      TextUtil.drawNumber(g, heroes[i1].attributes[0], i2 + 30 + this.barWidth2 - 7, i3 + 60, UiRenderer.numberImage3, UiRenderer.digitWidth3, UiRenderer.digitHeight3, 36);

      // Heroes whose visible flag is set get the menumc01 marker over their cell.
      if (heroes[i1].visible) {
        g.drawImage(this.menumc01Image, i2 - 10, i3 - 10, 20);
      }
      if (heroCursor == i1) {
        drawCornerFrameStyled(g, i2 - 10, i3 - 10, 80, 80, 1);
      }

    }

    for (byte b2 = 0; b2 < heroes.length; b2++) {
      // Draws one standing figure for each entry of visibleHeroIds, which holds the groups of
      // visible heroes. It is skipped on 240-high screens.
      for (int i1 = 0; (GameCanvas.instance.screenHeight != 240) && (this.visibleHeroIds != null) && (i1 < this.visibleHeroIds.length); i1++) {
        int i2 = gridTop + (l + 60) * (i1 + 1);
        int i3 = GameCanvas.instance.screenWidth - gridLeft - 20;
        if (heroes[b2].id == this.visibleHeroIds[i1]) {
          if (GameCanvas.instance.screenWidth == 360) {
            i2 = gridTop + (l + 60) * (i1 + 1) - 10;
            i3 = GameCanvas.instance.screenWidth - gridLeft;gridTop -= 15;
          }
          if ((this.visibleHeroIds[i1] == 1) && (GameCanvas.instance.screenWidth == 240))
          {
            i3 = GameCanvas.instance.screenWidth - gridLeft - 35;
          }
          BattleUnit hero = heroes[b2];
          hero.dirty = true;
          if (hero.previewAnim == null) {
            hero.previewAnim = new Animation();
            hero.previewAnim.load(hero.battleAniPath, "pics", 0);
            hero.previewAnim.setAction(0);
            hero.drawOffsetY = 0;
            hero.drawOffsetX = 0;
          } else {
            hero.offsetX = (short)i3;
            hero.offsetY = (short)(i2 - 10);
            if (hero.previewAnim != null) {
              hero.previewAnim.setAction(0);
              hero.render(g);
              if (GameCanvas.instance.frameCount % 2 == 0) {
                hero.previewAnim.nextFrame(true);
              }
            }
          }
        }
      }
    }

    if (helpLines != null) {
      int i3 = 2 * TextUtil.padding + 90;
      int i4 = helpLines.length * TextUtil.lineHeight + 60;
      drawOptions(g, (GameCanvas.instance.screenWidth - i3) >> 1, (GameCanvas.instance.screenHeight - i4) >> 1, i3, i4, 2);
    }

    StringBuffer tipBuilder;
    (tipBuilder = new StringBuffer()).append("<0xffffff-0x000000>上下左右或2、8、4、6键选择人物，");
    tipBuilder.append("</><img>/sys/syswenzi29.png</><0xffffff-0x000000>或5键可查看人物状态和装备。</>");

    String str = tipBuilder.toString();
    if (GameCanvas.instance.scene.guide.active) {
      str = GameCanvas.instance.scene.guide.text;
    }
    drawTipBox(g, str, 0, 0, 0, 0, false);
    UiRenderer.drawButtonBar(g, (byte)0);
  }

  /**
   * Draws a bar of width width from an image split into three equal frames: 0 is the left cap,
   * 1 the tiled middle and 2 the right cap.
   */
  public static void drawHeaderBar(Graphics g, int x, int y, int width)
  {
    if (headerImage2 == null) {
      headerImage2 = ImageLoader.load("/sys/ui34.png", 0);
    }

    int frameWidth = headerImage2.getWidth() / 3;
    int frameHeight = headerImage2.getHeight();
    // Tiles tileCount+1 middle frames starting one frame in, and the clip cuts the last one. For
    // example, a 30-px image with width 95 gives 10-px frames and 10 tiles, and the last is
    // cut at x+95.
    int tileCount = width / frameWidth;
    g.setClip(x, y, width, frameHeight);
    for (byte tile = 0; tile <= tileCount; tile++) {
      TextUtil.drawImageFrame(g, headerImage2, frameWidth, frameHeight, 1, x + frameWidth * (tile + 1), y, 20);
    }

    g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    // The caps are drawn after the clip is reset. Anchor 24 puts the right cap's right edge at
    // x+width.
    TextUtil.drawImageFrame(g, headerImage2, frameWidth, frameHeight, 0, x, y, 20);
    TextUtil.drawImageFrame(g, headerImage2, frameWidth, frameHeight, 2, x + width, y, 24);
  }

  /**
   * Rebuilds visibleHeroIds from the groups of visible heroes. It is null when none are visible or
   * heroes is null, and drawPanel then draws no side figures.
   */
  public final void refreshSelection() {
    this.visibleHeroIds = null;
    for (byte b = 0; (heroes != null) && (b < heroes.length); b++) {
      if (heroes[b].visible)
        this.visibleHeroIds = TextUtil.append(this.visibleHeroIds, heroes[b].id);
    }
  }
}
