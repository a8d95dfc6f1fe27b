/*
 * Shows the silver purchase page: a fixed reward per purchase plus a gift table keyed to how many
 * purchases have been made, read from /data/gift.txt. loadRules fills giftRules, builds the scroll
 * panel through refreshPanel and sets state 1; it has to run before paint, because state 1 paints
 * the panel. In state 1, left and right keys preview other rules, and fire scrolls to the end of
 * the panel, then opens a purchase prompt with this page as the Callback. A successful
 * onPurchaseResult leads to grantReward, which adds money, bumps the shared purchase count, grants
 * the matching gift row, saves and rebuilds the panel. In state 3, drawing and keys go to the
 * scene's paymentDialog.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 购买银两页面
public final class BuyMoneyPage implements Callback {
    // 界面状态：1-帮助信息与购买按钮，3 显示等待中的支付流程
    byte state;
    /** 赠送规则表格 */
    private int[][][] giftRules;
    /** 赠送规则条数 */
    private byte ruleCount = 10;
    /** 当前规则索引 */
    private byte ruleIndex;
    /** 当前累计购买次数文本 */
    private String countLabel;
    /** 内容滚动面板 */
    private ScrollBar panel;
    /** 面板左边距 */
    private short marginX;
    /** 面板顶部位置 */
    private short panelTop;
    /** 面板内容宽度 */
    private short innerWidth;
    /** 面板内容高度 */
    private short innerHeight;
    /** 标题的Y坐标，同时用作标题上下的间距 */
    private byte titleY = 11;
    // 每次购买获得的银两数
    private int rewardAmount = 8000;
    /** 购买钱两使用的套餐索引 */
    private byte dialogId;

    // 购买钱两页面构造函数
    public BuyMoneyPage() {
        // Side margin is 20 px, cut to 10 on screens 176 px wide or narrower; innerWidth subtracts
        // it on both sides.
        marginX = 20;
        if (GameCanvas.instance.screenWidth <= 176) {
            marginX = 10;
        }
        // Space left below the panel: 30 px on 240-high screens, otherwise 35.
        int bottomMargin = GameCanvas.instance.screenHeight == 240 ? 30 : 35;
        // The panel's top Y: title spacing above, one text line gap,
        // title spacing below, i.e. 11 + gap + 11.
        panelTop = (short) (titleY + TextUtil.fontHeight + titleY);
        // Example: a 240-wide screen with a 20 px margin leaves 200 px of panel width.
        innerWidth = (short) (GameCanvas.instance.screenWidth - (marginX << 1));
        // Example: with a 16 px font, panelTop is 11+16+11=38, so a 320-high screen gets
        // 320-38-35=247 px of panel height.
        innerHeight = (short) (GameCanvas.instance.screenHeight - panelTop - bottomMargin);
        // Product index handed to ShopScreen.showPurchasePrompt when the player confirms a
        // purchase.
        dialogId = ShopScreen.itemTable[8][0];
    }

    // 加载赠送规则并初始化页面内容
    public final void loadRules() {
        // When caching is off, images are dropped both before and after loading, so parsing runs
        // with a cleared cache.
        if (GameConfig.notCaching) {
            ImageLoader.clearCache();
        }
        String[][] sections;
        // Takes the tab-separated rows between "buymoney:" and "end"; if that yields null, nothing
        // changes, state stays 0 and the page never opens.
        if ((sections = TextUtil.parseRows(TextUtil.readText("/data/gift.txt"), "buymoney:", "end", null, "\t")) != null) {
            ruleCount = (byte) sections.length;
            // One grid per row, parsed from the row's second column using "|" and "," as
            // separators; grantReward uses row i for purchase number i+1.
            giftRules = new int[ruleCount][][];
            for (int i = 0; i < sections.length; i++) {
                giftRules[i] = UiRenderer.parseIntGrid(sections[i][1], "|", ",");
            }
            // Builds a fresh panel for the current ruleIndex, which is 0 on the first load.
            refreshPanel(true);
            state = 1;
            GameCanvas.instance.scene.subPageActive = true;
        }
        if (GameConfig.notCaching) {
            ImageLoader.clearCache();
        }
    }

    // 绘制购买钱两页面
    public final void paint(Graphics g) {
        BattleMenu.drawFrame(g);
        if (state == 1) {
            // The button bar is hidden while a dialog is on screen.
            if (!GameCanvas.instance.dialogShown) {
                UiRenderer.drawButtonBar(g, (byte) 0);
            }
            g.setColor(255);
            // The x value centres the title by halving the space left beside
            // BattleMenu.titleWidth.
            TextUtil.drawText(g, "购买银两", GameCanvas.instance.screenWidth - BattleMenu.titleWidth >> 1, titleY, 0, BattleMenu.titleColor, 17);
            panel.paint(g);
            StringBuffer infoBuffer;
            (infoBuffer = new StringBuffer())
                    .append(new StringBuffer().append("<0xffffff-0x000000>已购买银两 ")
                    .append(ShopScreen.savedShort).append(" 次，拥有银两：").append(GameData.money).append("</>")
                    .toString());
            String infoText = infoBuffer.toString();
            // An active guide replaces the purchase count and money line in the tip box.
            if (GameCanvas.instance.scene.guide.active) {
                infoText = GameCanvas.instance.scene.guide.text;
            }
            BattleMenu.drawTipBox(g, infoText, 0, 0, 0, 0, false);
            return;
        }
        // State 3 draws only the payment dialog, and only while the scene has one.
        if (state == 3 && GameCanvas.instance.scene.paymentDialog != null) {
            GameCanvas.instance.scene.paymentDialog.paint(g);
        }
    }

    // 处理购买钱两页面的按键输入
    protected final void handleKey(int keyCode) {
        if (state == 1) {
            if (keyCode == KeyCodes.back) {
                // Dropping the scene's reference and clearing subPageActive closes the page.
                GameCanvas.instance.scene.buyMoneyPage = null;
                GameCanvas.instance.scene.subPageActive = false;
                if (GameConfig.notCaching) {
                    ImageLoader.clearCache();
                }
                return;
            }
            // Left and right step through the rule preview and wrap at both ends.
            if (keyCode != Canvas.FIRE && keyCode != KeyCodes.fire) {
                // Example: with ruleCount 10, pressing left at index 0 wraps to 9.
                if (keyCode == Canvas.LEFT) {
                    if (ruleIndex > 0) {
                        ruleIndex--;
                    } else {
                        ruleIndex = (byte) (ruleCount - 1);
                    }
                    // The preview is rebuilt from a new panel, so lines from the previous rule are
                    // not kept.
                    refreshPanel(true);
                    return;
                }
                if (keyCode == Canvas.RIGHT) {
                    if (ruleIndex < ruleCount - 1) {
                        ruleIndex++;
                    } else {
                        ruleIndex = 0;
                    }
                    refreshPanel(true);
                    return;
                }
                // Keys other than back, fire, left and right scroll the panel.
                if (panel != null) {
                    panel.handleKey(keyCode);
                    return;
                }
            } else if (panel != null) {
                // Fire pages down first, so the prompt opens only once the panel has been scrolled
                // to its end.
                if (!panel.isAtEnd()) {
                    panel.handleKey(Canvas.DOWN);
                    return;
                }
                // Opens the purchase prompt for dialogId with a text built from rewardAmount,
                // passing this page as the Callback.
                ShopScreen.showPurchasePrompt(dialogId, new StringBuffer().append("购买银两 ").append(rewardAmount)
                        .append("，并获得丰富奖励").toString(), 1, this, 2);
                return;
            }
        } else if (state == 3) {
            // In state 3, each key goes to the payment dialog when there is one, and
            // BattleMenu.activeScreen is then cleared.
            if (GameCanvas.instance.scene.paymentDialog != null) {
                GameCanvas.instance.scene.paymentDialog.handleKey(keyCode);
            }
            BattleMenu.activeScreen = null;
        }
    }

    // 发放购买成功后的银两和奖励
    public final void grantReward() {
        int moneyValue = rewardAmount;
        GameData.money += moneyValue;
        // A new panel is built here rather than through refreshPanel(true), so the result lines
        // come first and the rule preview is appended below them.
        panel = new ScrollBar();
        panel.setPosition(marginX, panelTop);
        panel.setSize(innerWidth, innerHeight);
        // The count is raised before the gift row is chosen, so the first purchase uses row 0.
        ShopScreen.savedShort++;
        panel.addLine(new StringBuffer().append("<0x9cfcff-0x01058d>已获得银两 ").append(moneyValue).append("</>")
                .toString(), null, 255);
        // Example: with ruleCount 10, purchase 3 uses row 2, and purchases 10, 11, 12 and later
        // all use row 9.
        byte ruleIndex = (byte) (ShopScreen.savedShort - 1);
        if (ShopScreen.savedShort > ruleCount) {
            ruleIndex = (byte) (ruleCount - 1);
        }
        String[] rewards;
        // When describeRewards returns null, nothing from the gift table is granted and no reward
        // heading is added.
        if (giftRules != null && (rewards = GiftScreen.describeRewards(giftRules[ruleIndex])) != null) {
            GiftScreen.grantRewards(giftRules[ruleIndex]);
            panel.addLine(new StringBuffer()
                    .append("<0xfff601-0xee4905>另外已获得“累计购买 ")
                    .append(ShopScreen.savedShort).append(" 次”的奖励如下：</>").toString(), null,
                    16646144);
            panel.addLines(rewards, null, 16646144);
        }
        ShopScreen.saveState();
        // Skips the auto-save and its dialog only when the scene is in mode 3 with a pending task
        // at stage 2; otherwise it writes save slot 0.
        if (GameCanvas.instance.scene.mode != 3 || GameCanvas.instance.scene.pendingTask == null || GameCanvas.instance.scene.pendingTask.stage != 2) {
            GameData.writeSaveSlot(0);
            GameCanvas.instance.showDialog("购买成功，已保存到第1个记录，谢谢支持！", (byte) 0, 0);
        }
        panel.addLine("<0xffffff-0x000000>是否继续购买？</>", null, 0);
        // Passing false appends the current rule preview to the result panel and lays it out, then
        // the page returns to state 1.
        refreshPanel(false);
        state = 1;
    }

    // 刷新购买钱两面板的滚动内容
    private void refreshPanel(boolean reset) {
        if (reset) {
            panel = new ScrollBar();
            panel.setPosition(marginX, panelTop);
            panel.setSize(innerWidth, innerHeight);
        }
        // The label shows the preview index as a 1-based purchase count.
        countLabel = new StringBuffer().append("累计购买 ").append(ruleIndex + 1).append(" 次").toString();
        panel.addLine(new StringBuffer().append("<0x9cfcff-0x01058d>每次可获得银两 ")
                .append(rewardAmount).append("</>").toString(), null, 255);
        // The arrow image is loaded once and shared through GameMenu.
        if (GameMenu.arrowImg == null) {
            GameMenu.arrowImg = ImageLoader.load("/sys/ui14.png", 0);
        }
        // The count label sits between two addImage calls on the same image, each a quarter of its
        // width, with final arguments 2 and 3; endLine(2) closes that row.
        panel.addImage(GameMenu.arrowImg, GameMenu.arrowImg.getWidth() / 4, GameMenu.arrowImg.getHeight(), 2);
        panel.addGap(8);
        panel.addLine(countLabel, 16774657, 15616261);
        panel.addGap(8);
        panel.addImage(GameMenu.arrowImg, GameMenu.arrowImg.getWidth() / 4, GameMenu.arrowImg.getHeight(), 3);
        panel.endLine((byte) 2);
        String[] rewards;
        if (giftRules != null && (rewards = GiftScreen.describeRewards(giftRules[ruleIndex])) != null) {
            // The last row gets "or more" wording because grantReward keeps using it once the
            // count passes ruleCount; for example, index 9 of 10 reads "10 or more".
            if (ruleIndex + 1 >= ruleCount) {
                panel.addLine(new StringBuffer().append("<0xfff601-0xee4905>累计购买 ").append(ruleCount)
                        .append(" 次以上（包括").append(ruleCount)
                        .append("次）将获得以下奖励：</>").toString(), null,
                        16646144);
            } else {
                panel.addLine(new StringBuffer().append("<0xfff601-0xee4905>累计购买 ").append(ruleIndex + 1)
                        .append(" 次将获得以下奖励：</>").toString(), null,
                        16646144);
            }
            panel.addLines(rewards, null, 16646144);
        }
        // Layout runs once, after every line has been added.
        panel.layout();
    }

    // 处理购买结果并在成功后发放奖励
    public final void onPurchaseResult(int resultCode, String resultMsg) {
        // Result code 0 counts as success and adds 2 to ShopScreen.totalSpent before granting; any
        // other code returns to state 1 with a failure message.
        if (resultCode == 0) {
            ShopScreen.totalSpent += 2;
            grantReward();
        } else {
            state = 1;
            GameCanvas.instance.showMessage("购买失败", true);
        }
        // The payment dialog is cleared on success and on failure alike.
        GameCanvas.instance.scene.paymentDialog = null;
    }
}
