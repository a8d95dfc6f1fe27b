/*
 * Draws black full-screen transitions one frame per paint call. A caller picks a style (0 stripes,
 * 1 tiles, 2 columns, 3 rows), calls startEnter or startLeave, then calls paint each frame while
 * isActive is true. Each paint draws from offset and then advances it. When a transition finishes,
 * paint calls endEnter or endLeave, which reset offset, clear the flag and then switch units of
 * kind 1 with aiMode 3 on or off, reset the guide or refresh the scene. Style 4 and other values
 * have no drawing branch.
 */
import javax.microedition.lcdui.Graphics;

// 转场效果
public final class TransitionEffect {
    private byte style;
    private static byte STYLE_STRIPES = 0;
    private static byte STYLE_TILES = 1;
    private static byte STYLE_COLUMNS = 2;
    private static byte STYLE_ROWS = 3;

    static byte STYLE_NONE = 4;
    private boolean entering; // 入场
    private boolean leaving;  // 退场
    private int offset;       // 偏移量

    // 瓦片大小
    private int tileSize = 30;

    // 设置转场样式
    public final void setStyle(int styleIndex) {
        // The value is cast to a byte with no range check; only 0 to 3 draw anything.
        this.style = (byte) styleIndex;
    }

    // 开始入场
    public final void startEnter() {
        entering = true;
        leaving = false;
        // Stripes start at x 0 and tiles start full size; other styles keep the current offset,
        // which both end methods set to 0.
        if (style == 0) {
            offset = 0;
            return;
        }
        if (style == STYLE_TILES) {
            offset = tileSize;
        }
    }

    // 开始退场
    public final void startLeave() {
        entering = false;
        leaving = true;
        if (style == 0) {
            // Stripe leaving starts a full screen width to the left, so the black block slides in
            // from off-screen.
            offset = -GameCanvas.instance.getWidth();
            return;
        }
        offset = 0;
    }

    // 特效是否进行中
    public final boolean isActive() {
        if (!entering && !leaving) {
            return false;
        }
        return true;
    }

    /**
     * 绘制转场
     *
     * @param g 绘制上下文
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        
        // 线条转场效果（推拉淡出效果）
        if (style == 0) {
            // 入场：黑色条纹向右移出屏幕
            if (entering) {
                // Stripes 4, 8, 12 and 16 px wide trail a solid block that starts at offset+80,
                // and everything moves 20 px right per frame.
                g.fillRect(offset, 0, 4, GameCanvas.instance.getHeight());
                g.fillRect(offset + 20, 0, 8, GameCanvas.instance.getHeight());
                g.fillRect(offset + 40, 0, 12, GameCanvas.instance.getHeight());
                g.fillRect(offset + 60, 0, 16, GameCanvas.instance.getHeight());
                g.fillRect(offset + 80, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
                offset += 20;
                // Example: on a 240-wide screen the enter ends on the frame that moves offset to
                // 260, which is the 13th frame.
                if (offset > GameCanvas.instance.getWidth()) {
                    endEnter();
                }
                return;
            }
            // 退场：黑色条纹从左侧移入并覆盖屏幕
            if (leaving) {
                // The end check runs before drawing, so the frame at offset 0, which fully covers
                // the screen, is still drawn.
                if (offset >= 0) {
                    endLeave();
                }
                g.fillRect(offset, 0, 4, GameCanvas.instance.getHeight());
                g.fillRect(offset + 20, 0, 8, GameCanvas.instance.getHeight());
                g.fillRect(offset + 40, 0, 12, GameCanvas.instance.getHeight());
                g.fillRect(offset + 60, 0, 16, GameCanvas.instance.getHeight());
                g.fillRect(offset, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
                // Mirrored stripes, 16 down to 4 px wide, lead the block's right edge.
                g.fillRect(offset + GameCanvas.instance.getWidth() + 20 - 16, 0, 16, GameCanvas.instance.getHeight());
                g.fillRect(offset + GameCanvas.instance.getWidth() + 40 - 12, 0, 12, GameCanvas.instance.getHeight());
                g.fillRect(offset + GameCanvas.instance.getWidth() + 60 - 8, 0, 8, GameCanvas.instance.getHeight());
                g.fillRect(offset + GameCanvas.instance.getWidth() + 80 - 4, 0, 4, GameCanvas.instance.getHeight());
                // The last step is clamped to 0 so the block lands exactly on the screen; for
                // example, at -10 the next value would be 10, so it becomes 0.
                if (offset + 20 > 0) {
                    offset = 0;
                    return;
                }
                offset += 20;
            }
        } else {
        	// 瓦片转场效果（消失出现效果）
            if (style == STYLE_TILES) {
                // One extra tile per axis covers a partial edge; for example, 240/30+1 gives 9
                // tiles, spanning 270 px.
                byte tilesPerRow = (byte) (GameCanvas.instance.screenWidth / tileSize + 1);
                byte tilesPerCol = (byte) (GameCanvas.instance.screenHeight / tileSize + 1);
                if (entering) {
                    for (int i = 0; i < tilesPerRow; i++) {
                        for (int j = 0; j < tilesPerCol; j++) {
                            // Every square starts at the top-left corner of its cell and grows or
                            // shrinks by 3 px per frame.
                            g.fillRect(i * tileSize, j * tileSize, offset, offset);
                        }
                    }
                    offset -= 3;
                    // Entering draws sizes 30, 27 and so on down to 0, and ends once offset goes
                    // below 0, after 11 frames.
                    if (offset < 0) {
                        endEnter();
                        return;
                    }
                } else if (leaving) {
                    for (int i = 0; i < tilesPerRow; i++) {
                        for (int j = 0; j < tilesPerCol; j++) {
                            g.fillRect(i * tileSize, j * tileSize, offset, offset);
                        }
                    }
                    offset += 3;
                    // Leaving grows the squares from 0 to 30 and ends once offset passes tileSize.
                    if (offset > tileSize) {
                        offset = 0;
                        endLeave();
                    }
                }
                return;
            }
            // 列转场效果（百叶窗效果）
            if (style == STYLE_COLUMNS) {
                // Ceiling division, so a partial last column is also covered.
                int columnCount = GameCanvas.instance.screenWidth / tileSize;
                if (GameCanvas.instance.screenWidth % tileSize != 0) {
                    columnCount++;
                }
                if (entering) {
                    for (int j = 0; j < columnCount; j++) {
                        // Widths shrink by 3 per frame; once tileSize - offset reaches 0 or less,
                        // fillRect draws nothing, and the effect ends at offset 36.
                        g.fillRect(j * tileSize, 0, tileSize - offset, GameCanvas.instance.screenHeight);
                    }
                    offset += 3;
                    if (offset >= tileSize + 6) {
                        endEnter();
                        return;
                    }
                } else if (leaving) {
                    for (int j = 0; j < columnCount; j++) {
                        g.fillRect(j * tileSize, 0, offset, GameCanvas.instance.screenHeight);
                    }
                    offset += 3;
                    if (offset >= tileSize + 6) {
                        offset = 0;
                        endLeave();
                    }
                }
                return;
            }
            
            // 行转场效果（百叶窗效果）
            if (style == STYLE_ROWS) {
                if (entering) {
                    // Entering uses floor division, so a partial bottom strip is never drawn.
                    int rowCount = GameCanvas.instance.screenHeight / tileSize;
                    for (int j = 0; j < rowCount; j++) {
                        // Row j counts up from the bottom, and its height is shorter by j px, so
                        // rows higher up empty slightly sooner.
                        g.setClip(0, (rowCount - 1 - j) * tileSize, GameCanvas.instance.screenWidth, tileSize - offset - j);
                        g.fillRect(0, (rowCount - 1 - j) * tileSize, GameCanvas.instance.screenWidth, tileSize - offset - j);
                    }
                    offset += 3;
                    if (offset >= tileSize + 6) {
                        endEnter();
                    }
                    return;
                }
                if (leaving) {
                    // Ceiling division covers a partial last row, and the leave runs until the
                    // last row, j px behind the first, is full.
                    int rowCount = (GameCanvas.instance.screenHeight + tileSize - 1) / tileSize;
                    for (int j = 0; j < rowCount; j++) {
                        g.setClip(0, j * tileSize, GameCanvas.instance.screenWidth, offset - j);
                        g.fillRect(0, j * tileSize, GameCanvas.instance.screenWidth, offset - j);
                    }
                    offset += 3;
                    // Example: a 320-high screen gives 11 rows, so the leave ends at the first
                    // offset of 43 or more, which is 45.
                    if (offset >= tileSize + 2 + rowCount) {
                        offset = 0;
                        endLeave();
                    }
                }
            }
        }
    }

    /** 结束退场：按需禁用指定单位并重置输入框，否则刷新场景 */
    public final void endLeave() {
        offset = 0;
        leaving = false;
        // After a leave flagged hideAiUnits, units of kind 1 in aiMode 3 are disabled, the flag is
        // cleared, and the guide is reset instead of refreshing the scene.
        if (Flags.hideAiUnits) {
            // The null checks are repeated on each iteration, so a missing group or actor array
            // simply ends the loop.
            for (short i = 0; GameCanvas.instance.scene.unitGroup != null && GameCanvas.instance.scene.unitGroup.actors != null && i < GameCanvas.instance.scene.unitGroup.actors.length; i++) {
                if (GameCanvas.instance.scene.unitGroup.actors[i] != null && GameCanvas.instance.scene.unitGroup.actors[i].kind == 1 && ((BattleUnit) GameCanvas.instance.scene.unitGroup.actors[i]).aiMode == 3) {
                    GameCanvas.instance.scene.unitGroup.actors[i].enabled = false;
                }
            }
            Flags.hideAiUnits = false;
            if (GameCanvas.instance.scene.guide != null) {
                GameCanvas.instance.scene.guide.setMode(0);
                return;
            }
        } else {
            // Without the flag, each completed leave refreshes the scene.
            GameCanvas.instance.scene.refresh();
        }
    }

    /** 结束入场：按需恢复指定单位并重置输入框 */
    public final void endEnter() {
        offset = 0;
        entering = false;
        // The same units that endLeave disabled are enabled again, and the flag is cleared before
        // the loop.
        if (Flags.showAiUnits) {
            Flags.showAiUnits = false;
            if (GameCanvas.instance.scene.unitGroup != null && GameCanvas.instance.scene.unitGroup.actors != null) {
                for (short i = 0; i < GameCanvas.instance.scene.unitGroup.actors.length; i++) {
                    if (GameCanvas.instance.scene.unitGroup.actors[i] != null && GameCanvas.instance.scene.unitGroup.actors[i].kind == 1 && ((BattleUnit) GameCanvas.instance.scene.unitGroup.actors[i]).aiMode == 3) {
                        GameCanvas.instance.scene.unitGroup.actors[i].enabled = true;
                    }
                }
            }
        }
        // The guide is reset after every enter, whether or not the flag was set.
        if (GameCanvas.instance.scene.guide != null) {
            GameCanvas.instance.scene.guide.setMode(0);
        }
    }
}
