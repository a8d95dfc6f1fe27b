/*
 * Draws the game's shared interface pieces onto a MIDP Graphics: image-based scroll bars, text
 * that scrolls itself inside a clip box, soft-key buttons and edge markers, digit sheets and side
 * borders. Images are loaded into static fields the first time they are needed and are dropped
 * again by resetScrollState and releaseNumberImages. On touch screens, drawing the buttons or
 * edges also records the okKeyRect and backKeyRect hit boxes, and getTouchKey tests touches
 * against them, so touch input follows whatever was drawn most recently. drawScrollingTextLine
 * keeps scroll state for each slot from one call to the next, so it advances one step on every
 * call. Small helpers for growing arrays, formatting times and picking random numbers sit
 * alongside.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer extends TextUtil {

    /**
     * Scroll offsets in pixels, one per text slot and stored at index slot - 1. They start at 0
     * and only go down to 0 or below as text moves left or up.
     */
    private static short[] scrollOffsetX;
    private static short[] scrollOffsetY;
    /**
     * The pause counters and their limits are shared by the horizontal and vertical paths and grow
     * with either one. Each new slot starts with a count of 0 and a limit of 8 calls.
     */
    private static short[] scrollPauseTicks;
    private static short[] scrollPauseLimits;

    /**
     * The track and knob images are each cut into three frames stacked vertically: top cap, tiled
     * middle and bottom cap. drawProgressBar loads them on first use.
     */
    static Image scrollTrackImage;
    static Image panelKnobImage;

    static short scrollBarWidth = 10;
    static Image edgeImage;
    static byte defaultTextSize = 18;
    private static Image buttonStripImage;
    static Image buttonFocusImage;
    static Image buttonLeftImage;
    static Image buttonCurrentImage;
    static Image buttonRightImage;

    static byte gapSize = 2;
    /**
     * Touch hit boxes stored as {x, y, width, height}. Only the OK and back boxes are written in
     * this class. The others are read by getTouchKey and drawKeyRects, and a null box is skipped.
     */
    static int[] okKeyRect;
    static int[] backKeyRect;
    static int[] key0Rect;
    static int[] key7Rect;
    static int[] key9Rect;
    static int[] keyStarRect;
    static int[] keyHashRect;
    static int[] keyCenterRect;

    /**
     * Digit sheets chosen by the type argument of loadNumberImages. Each sheet is a single row of
     * equal-width glyphs.
     */
    static Image numberImage1;
    static Image numberImage2;
    static Image numberImage3;
    static Image numberImage4;
    static Image numberImage5;
    static Image numberImage6;
    static Image numberImage7;
    static Image battleNumberImage2;
    static Image battleNumberImage1;

    /**
     * Width of a single glyph in the matching sheet, found by dividing the sheet width by its
     * glyph count. The heights below are the full sheet heights.
     */
    static byte digitWidth1;
    static byte digitWidth2;
    static byte digitWidth3;
    static byte digitWidth4;
    static byte digitWidth5;
    static byte digitWidth6;
    static byte digitWidth7;
    static byte battleDigitWidth2;
    static byte battleDigitWidth1;

    static byte digitHeight1;
    static byte digitHeight2;
    static byte digitHeight3;
    static byte digitHeight4;
    static byte digitHeight5;
    static byte digitHeight6;
    static byte digitHeight7;
    static byte battleDigitHeight2;
    static byte battleDigitHeight1;

    /**
     * Maps a source Image to the glyph cells cut from it, so each sheet is cut only once. Entries
     * are never removed in this class.
     */
    private static Hashtable splitImageCache = new Hashtable();

    static Image sideBorderImage;

    static Image titleImage;
    static Image topBorderImage;
    static Image bottomBorderImage;
    static Image backImage;
    static Image frameImage;

    /**
     * Draws one cell of a sheet laid out as a grid of w by h cells, chosen by the source pixel
     * position (x, y). Any exception is printed and ignored, so a bad image makes the call draw
     * nothing instead of throwing.
     */
    public static void drawImageStrip(Graphics graphics, Image image, int x, int y, int w, int h, int destX, int destY, int anchor) {
        try {
            // Example: a 60-pixel-wide sheet with w = 20 has 3 columns, so x = 20 and y = h give
            // frame 1 * 3 + 1 = 4.
            int cols = image.getWidth() / w;
            // The frame index counts cells row by row from the source position
            TextUtil.drawImageFrame(graphics, image, w, h, y / h * cols + x / w, destX, destY, anchor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a vertical scroll bar. thumbPercent sets the knob length as a share of the track, and
     * scrollPercent sets how far the knob has moved along its free space.
     */
    public static void drawProgressBar(Graphics graphics, int x, int y, int height, int backColor, int markColor, int thumbPercent, int scrollPercent, int reserved) {
        // Only the image-based style (3) is ever selected
        int style = 3;
        // A thumb share outside 1..100 draws nothing, for example when the content already fits.
        if (thumbPercent <= 0 || thumbPercent > 100) {
            return;
        }

        if (style == 1) {
            graphics.setColor(backColor);
            graphics.fillRect(x, y, 5, height);
            graphics.setColor(markColor);
            graphics.drawLine(x + 1, y + 2, x + 3, y + 2);
            graphics.drawLine(x + 2, y + 1, x + 2, y + 1);
            graphics.drawLine(x + 1, (y + height) - 3, x + 3, (y + height) - 3);
            graphics.drawLine(x + 2, (y + height) - 2, x + 2, (y + height) - 2);
            short trackHeight = (short) (height - 8);
            short fillHeight = (short) ((trackHeight * thumbPercent) / 100);
            if (fillHeight == 0) {
                fillHeight = (short) 1;
            }
            short emptyHeight = (short) (trackHeight - fillHeight);
            short progressY = (short) ((emptyHeight * scrollPercent) / 100);
            graphics.fillRect(x + 1, y + 4 + progressY, 3, fillHeight);
        } else {
            if (style != 3) {
                return;
            }
            // If either image is missing, both are reloaded and this call draws nothing, so the
            // bar first appears on the following call.
            if (scrollTrackImage == null || panelKnobImage == null) {
                scrollTrackImage = ImageLoader.load("/sys/ui21.png", 0);
                panelKnobImage = ImageLoader.load("/sys/ui22.png", 0);
                return;
            }
            // These sizes are stored as bytes, so frames wider or taller than 127 pixels do not
            // fit.
            byte panelFrameWidth = (byte) scrollTrackImage.getWidth();
            byte panelFrameHeight = (byte) (scrollTrackImage.getHeight() / 3);
            // The clip limits the tiled middle to the space between the two caps, so the last tile
            // cannot spill over the bottom cap. The caps are drawn afterwards with the full clip.
            graphics.setClip(x, y + panelFrameHeight, panelFrameWidth, height - (panelFrameHeight * 2));
            for (int panelY = panelFrameHeight; panelY < height; panelY += panelFrameHeight) {
                TextUtil.drawImageFrame(graphics, scrollTrackImage, panelFrameWidth, panelFrameHeight, 1, x, y + panelY, 20);
            }
            // The clip is set back to the whole screen, not to whatever clip the caller had
            // before.
            graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

            TextUtil.drawImageFrame(graphics, scrollTrackImage, panelFrameWidth, panelFrameHeight, 0, x, y, 20);
            TextUtil.drawImageFrame(graphics, scrollTrackImage, panelFrameWidth, panelFrameHeight, 2, x, (y + height) - panelFrameHeight, 20);

            byte knobFrameHeight = (byte) (panelKnobImage.getHeight() / 3);
            // The knob moves within a band that starts 12 pixels below the top of the bar and ends
            // 12 pixels above its bottom.
            int knobTravelHeight = (short) (height - 24);
            int knobHeight = (knobTravelHeight * thumbPercent) / 100;
            // The knob is never shorter than its two caps. Example: with 8-pixel frames it is at
            // least 16 pixels long.
            if (knobHeight < (panelKnobImage.getHeight() / 3) << 1) {
                knobHeight = (panelKnobImage.getHeight() / 3) << 1;
            }
            // Example: height 124 gives a travel of 100. Thumb 30 gives a knob of 30, scroll 50
            // gives an offset of (100 - 30) * 50 / 100 = 35, so knobY = y + 47.
            int knobOffset = ((knobTravelHeight - knobHeight) * scrollPercent) / 100;
            if (knobOffset < 0) {
                knobOffset = 0;
            }
            int knobY = y + 12 + knobOffset;
            byte knobFrameWidth = (byte) panelKnobImage.getWidth();
            // The same clip-then-tile pattern as the track, sized to the knob minus its caps.
            graphics.setClip(x, knobY + knobFrameHeight, scrollTrackImage.getWidth(), knobHeight - (knobFrameHeight * 2));
            for (int segmentY = knobFrameHeight; segmentY < knobHeight; segmentY += knobFrameHeight) {
                // Anchor 17 is TOP | HCENTER, so the knob pieces are centred on the middle of the
                // track image.
                TextUtil.drawImageFrame(graphics, panelKnobImage, knobFrameWidth, knobFrameHeight, 1, x + (scrollTrackImage.getWidth() / 2), knobY + segmentY, 17);
            }
            graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            TextUtil.drawImageFrame(graphics, panelKnobImage, knobFrameWidth, knobFrameHeight, 0, x + (scrollTrackImage.getWidth() / 2), knobY, 17);
            TextUtil.drawImageFrame(graphics, panelKnobImage, knobFrameWidth, knobFrameHeight, 2, x + (scrollTrackImage.getWidth() / 2), (knobY + knobHeight) - knobFrameHeight, 17);
        }
    }

    /**
     * Scrolls text in the given slot with plain drawing (style 0) and no outline. The reserved
     * argument is ignored.
     */
    public static void drawScrollingText(Graphics graphics, String text, int startX, int startY, int lineWidth, int height, int reserved, int slot, int color) {
        drawScrollingTextLine(graphics, text, startX, startY, lineWidth, height, slot, 0, 0, color, 0);
    }

    /**
     * Draws text in a clipped box and moves it one step per call. The slot must be 1 or more,
     * because its state lives at index slot - 1. With style 1 the text is drawn with
     * TextUtil.drawText using outlineColor.
     */
    public static void drawScrollingTextLine(Graphics graphics, String text, int x, int y, int w, int h, int slot, int style, int reserved, int color, int outlineColor) {
        // The row height comes from TextUtil.lineHeight and is narrowed to a byte.
        byte ROW_HEIGHT = (byte) TextUtil.lineHeight;
        int lastClipX = graphics.getClipX();
        int lastClipY = graphics.getClipY();
        int lastClipW = graphics.getClipWidth();
        int lastClipH = graphics.getClipHeight();
        if (GameConfig.debug) {
            graphics.setColor(0xff0000);
            graphics.drawRect(x, y, w, h);
        }
        // The caller's clip is saved above and restored at the end, so clipping to the box does
        // not leak out of this call.
        graphics.setClip(x, y, w, h);
        // A box that holds two or more rows scrolls upward; anything shorter scrolls sideways.
        // Example: with 18-pixel rows, h = 35 gives 1 and scrolls sideways, while h = 36 gives 2
        // and scrolls up.
        if ((short) (h / ROW_HEIGHT) > 1) {
            // Multi-line text scrolls vertically
            if (scrollOffsetY == null || slot >= scrollOffsetY.length) {
                // The arrays grow until their length reaches slot, so index slot - 1 exists. When
                // slot equals the current length, nothing is added.
                int lengthOffset = slot;
                if (scrollOffsetY != null) {
                    lengthOffset = slot - scrollOffsetY.length;
                }
                for (int n = 0; n < lengthOffset; n++) {
                    scrollOffsetY = TextUtil.append(scrollOffsetY, 0);
                    scrollPauseTicks = TextUtil.append(scrollPauseTicks, 0);
                    scrollPauseLimits = TextUtil.append(scrollPauseLimits, 8);
                }
            }
            // Style 1 moves the text 2 pixels in from each side, which leaves room for the
            // outline.
            if (style == 1) {
                x += 2;
                w -= 4;
            }
            // Lines are wrapped to the narrowed width.
            String[] lines = TextUtil.wrapText(text, w);
            short height = 0;
            for (int i = 0; i < lines.length; i++) {
                // Only lines that fall within one row above or below the box are drawn. In this
                // branch a style other than 0 or 1 draws nothing but still scrolls.
                if (height + scrollOffsetY[slot - 1] > -ROW_HEIGHT && height + scrollOffsetY[slot - 1] < h + ROW_HEIGHT) {
                    if (style == 0) {
                        graphics.setColor(color);
                        graphics.drawString(lines[i], x, y + scrollOffsetY[slot - 1] + (i * ROW_HEIGHT), 20);
                    } else if (style == 1) {
                        TextUtil.drawText(graphics, lines[i], x, y + scrollOffsetY[slot - 1] + (i * ROW_HEIGHT), color, outlineColor, 20);
                    }
                }
                height += ROW_HEIGHT;
            }
            // Scroll cycle: wait for the pause limit, move up 2 pixels per call until the last
            // line reaches the bottom, then reset the counter. Example: h = 36, rows of 18 and 3
            // lines (54 pixels). After 8 calls of waiting, 9 moves bring the offset to -18, and 54
            // - 18 = 36 fits the box.
            if (scrollOffsetY[slot - 1] + (ROW_HEIGHT * lines.length) > h) {
                if (scrollPauseTicks[slot - 1] < scrollPauseLimits[slot - 1]) {
                    scrollPauseTicks[slot - 1] = (short) (scrollPauseTicks[slot - 1] + 1);
                } else {
                    scrollOffsetY[slot - 1] = (short) (scrollOffsetY[slot - 1] - 2);
                    if (scrollOffsetY[slot - 1] + (ROW_HEIGHT * lines.length) <= h) {
                        scrollPauseTicks[slot - 1] = (short) 0;
                    }
                }
            } else if (scrollPauseTicks[slot - 1] < scrollPauseLimits[slot - 1]) {
                scrollPauseTicks[slot - 1] = (short) (scrollPauseTicks[slot - 1] + 1);
            } else if (scrollOffsetY[slot - 1] < 0) {
                scrollOffsetY[slot - 1] = (short) 0;
                scrollPauseTicks[slot - 1] = (short) 0;
            }
        } else {
            // Single-line text scrolls horizontally
            if (scrollOffsetX == null || slot >= scrollOffsetX.length) {
                int lengthOffset = slot;
                if (scrollOffsetX != null) {
                    lengthOffset = slot - scrollOffsetX.length;
                }
                for (int n = 0; n < lengthOffset; n++) {
                    scrollOffsetX = TextUtil.append(scrollOffsetX, 0);
                    scrollPauseTicks = TextUtil.append(scrollPauseTicks, 0);
                    scrollPauseLimits = TextUtil.append(scrollPauseLimits, 8);
                }
            }
            if (style == 1) {
                x += 2;
                w -= 4;
            }
            if (style == 0) {
                graphics.setColor(color);
                graphics.drawString(text, x + scrollOffsetX[slot - 1], y, 20);
            } else {
                TextUtil.drawText(graphics, text, x + scrollOffsetX[slot - 1], y, color, outlineColor, 20);
            }
            // The same cycle runs sideways, measured with TextUtil.font.stringWidth: wait, move
            // left 2 pixels per call until the right end fits, wait again, then snap back to 0.
            if (scrollOffsetX[slot - 1] + TextUtil.font.stringWidth(text) > w) {
                if (scrollPauseTicks[slot - 1] < scrollPauseLimits[slot - 1]) {
                    scrollPauseTicks[slot - 1] = (short) (scrollPauseTicks[slot - 1] + 1);
                } else {
                    scrollOffsetX[slot - 1] = (short) (scrollOffsetX[slot - 1] - 2);
                    if (scrollOffsetX[slot - 1] + TextUtil.font.stringWidth(text) <= w) {
                        scrollPauseTicks[slot - 1] = (short) 0;
                    }
                }
            } else if (scrollPauseTicks[slot - 1] < scrollPauseLimits[slot - 1]) {
                scrollPauseTicks[slot - 1] = (short) (scrollPauseTicks[slot - 1] + 1);
            } else if (scrollOffsetX[slot - 1] < 0) {
                scrollOffsetX[slot - 1] = (short) 0;
                scrollPauseTicks[slot - 1] = (short) 0;
            }
        }
        // Restores the clip the caller had before this call.
        graphics.setClip(lastClipX, lastClipY, lastClipW, lastClipH);
    }

    /**
     * Clears all scroll state, so every slot starts again at offset 0 with a limit of 8. It also
     * drops the per-button images so drawButtons reloads them; the strip image is kept.
     */
    public static void resetScrollState() {
        scrollOffsetX = null;
        scrollOffsetY = null;
        scrollPauseTicks = null;
        scrollPauseLimits = null;
        buttonFocusImage = null;
        buttonLeftImage = null;
        buttonCurrentImage = null;
        buttonRightImage = null;
    }

    /**
     * Screen-corner button layout: modes 0 places the keys at the bottom corners, and mode chooses
     * the left key's frame.
     */
    public static void drawButtonBar(Graphics graphics, byte mode) {
        drawButtons(graphics, mode, (byte) 0, 0, 0, 0);
    }

    /**
     * Strip mode (modes != -1) uses six frames stacked vertically in ui08.png. Frame 1 is always
     * the back key (on the left on the swapped handsets) and is never drawn as the OK key. Mode -1
     * uses separate button images instead. Touch rectangles are only written on touch screens,
     * and only in some branches; elsewhere they keep their last values.
     */
    public static void drawButtons(Graphics graphics, byte okFrame, byte modes, int anchorX, int anchorY, int gap) {
        // The strip is loaded only while still null, and a failed load is simply tried again on
        // the next call.
        if (buttonStripImage == null) {
            buttonStripImage = ImageLoader.load("/sys/ui08.png", 0);
        }
        // If any one of the three button images is missing, all three are loaded again.
        if (buttonLeftImage == null || buttonRightImage == null || buttonFocusImage == null) {
            buttonLeftImage = ImageLoader.load("/sys/menubt01.png", 0);
            buttonRightImage = ImageLoader.load("/sys/menubt02.png", 0);
            buttonFocusImage = ImageLoader.load("/sys/zd7.png", 0);
        }
        if (buttonStripImage != null && modes != -1) {
            int frameWidth = buttonStripImage.getWidth();
            // The strip holds six frames of equal height stacked vertically.
            int frameHeight = buttonStripImage.getHeight() / 6;
            if (modes == 0) {
                // These handsets have their soft keys swapped
                if (GameConfig.model.equals("E2") || GameConfig.model.equals("E398") || GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("V8") || GameConfig.model.equals("V600")) {
                    // Anchor 32 | 4 is BOTTOM | LEFT, placed 6 pixels above the bottom of the
                    // screen. This layout records no touch boxes.
                    TextUtil.drawImageFrame(graphics, buttonStripImage, frameWidth, frameHeight, 1, 0, GameCanvas.instance.screenHeight - 6, 32 | 4);
                    for (byte index = 0; index < 6; index++) {
                        if (index != 1 && okFrame == index) {
                            TextUtil.drawImageFrame(graphics, buttonStripImage, frameWidth, frameHeight, index, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight - 6, 32 | 8);
                        }
                    }
                    return;
                }
                // 32 | 8 is BOTTOM | RIGHT, so the back key sits in the bottom-right corner.
                TextUtil.drawImageFrame(graphics, buttonStripImage, frameWidth, frameHeight, 1, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight - 6, 32 | 8);
                if (GameConfig.touchScreen) {
                    // The box matches the drawn frame: a right-aligned frame starts frameWidth to
                    // the left of the screen edge, and a bottom-anchored one starts frameHeight
                    // above its anchor point.
                    backKeyRect = new int[]{GameCanvas.instance.screenWidth - frameWidth, (GameCanvas.instance.screenHeight - 6) - frameHeight, frameWidth, frameHeight};
                }
                // The left key is drawn only when okFrame names a frame other than 1. okFrame
                // 1, or any value outside 0..5, leaves the left side empty.
                for (int index = 0; index < 6; index++) {
                    if (index != 1 && okFrame == index) {
                        TextUtil.drawImageFrame(graphics, buttonStripImage, frameWidth, frameHeight, index, 0, GameCanvas.instance.screenHeight - 6, 32 | 4);
                        if (GameConfig.touchScreen) {
                            okKeyRect = new int[]{0, (GameCanvas.instance.screenHeight - 6) - frameHeight, frameWidth, frameHeight};
                        }
                    }
                }
                return;
            }
            // Anchored layout for any mode other than 0 and -1. The left key sits 8 pixels left of
            // anchorX, the right key ends 8 pixels past anchorX + gap, and both are raised 2
            // pixels. Only okFrame 0 draws an OK key here.
            if (GameConfig.model.equals("E2") || GameConfig.model.equals("E398") || GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("V8") || GameConfig.model.equals("V600")) {
                if (okFrame == 0) {
                    TextUtil.drawImageFrame(graphics, buttonStripImage, frameWidth, frameHeight, 0, anchorX + gap + 8, anchorY - 2, 32 | 8);
                }
                TextUtil.drawImageFrame(graphics, buttonStripImage, frameWidth, frameHeight, 1, anchorX - 8, anchorY - 2, 32 | 4);
                return;
            }
            // Without okFrame 0, okKeyRect keeps its previous value even though no OK key is
            // drawn.
            if (okFrame == 0) {
                TextUtil.drawImageFrame(graphics, buttonStripImage, frameWidth, frameHeight, 0, anchorX - 8, anchorY - 2, 32 | 4);
                if (GameConfig.touchScreen) {
                    okKeyRect = new int[]{anchorX - 8, (anchorY - frameHeight) - 2, frameWidth, frameHeight};
                }
            }
            // The back key is always drawn in this layout, and its box starts frameWidth to the
            // left of its right-aligned anchor.
            TextUtil.drawImageFrame(graphics, buttonStripImage, frameWidth, frameHeight, 1, anchorX + gap + 8, anchorY - 2, 32 | 8);
            if (GameConfig.touchScreen) {
                backKeyRect = new int[]{((anchorX + gap) + 8) - frameWidth, (anchorY - frameHeight) - 2, frameWidth, frameHeight};
            }
            return;
        }
        // Separate-image layout. The left button switches to the focus image while the overlay has
        // content or a reload is pending.
        if (buttonLeftImage != null && buttonRightImage != null && modes == -1) {
            buttonCurrentImage = buttonLeftImage;
            if (GameCanvas.instance.overlay.content != null || GameState.needsReload) {
                buttonCurrentImage = buttonFocusImage;
            }
            if (GameConfig.model.equals("E2") || GameConfig.model.equals("E398") || GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("V8") || GameConfig.model.equals("V600")) {
                graphics.drawImage(buttonRightImage, anchorX - 8, anchorY - 2, 32 | 4);
                graphics.drawImage(buttonCurrentImage, anchorX + gap + 8, anchorY - 2, 32 | 8);
            } else {
                graphics.drawImage(buttonCurrentImage, anchorX - 8, anchorY - 2, 32 | 4);
                graphics.drawImage(buttonRightImage, anchorX + gap + 8, anchorY - 2, 32 | 8);
                if (GameConfig.touchScreen) {
                    // Both boxes use the size of the left button image, including the back box,
                    // which is placed so it ends at its right-aligned anchor.
                    okKeyRect = new int[]{anchorX - 8, (anchorY - buttonCurrentImage.getHeight()) - 2, buttonCurrentImage.getWidth(), buttonCurrentImage.getHeight()};
                    backKeyRect = new int[]{((anchorX + gap) + 8) - buttonCurrentImage.getWidth(), (anchorY - buttonCurrentImage.getHeight()) - 2, buttonCurrentImage.getWidth(), buttonCurrentImage.getHeight()};
                }
            }
        }
    }

    /**
     * Marks the two soft-key positions using the first two frames of the same strip as
     * drawButtons: frame 0 at x and frame 1 ending at w, swapped on the listed handsets. Here w is
     * the right edge, not a width. The edgeMode argument is ignored.
     */
    public static void drawEdges(Graphics graphics, byte edgeMode, int x, int y, int w) {
        // Both edges are always drawn
        int mode = 3;
        // edgeImage is a separate field from buttonStripImage, so the strip is loaded into each
        // one separately.
        if (edgeImage == null) {
            edgeImage = ImageLoader.load("/sys/ui08.png", 0);
        }
        if (edgeImage != null) {
            if (mode == 1 || mode == 3) {
                if (GameConfig.model.equals("E2") || GameConfig.model.equals("E398") || GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("V8") || GameConfig.model.equals("V600")) {
                    // Each call to drawImageStrip uses a cell as wide as the sheet, so a source y
                    // of 0 picks frame 0 and a source y of one frame height picks frame 1.
                    drawImageStrip(graphics, edgeImage, 0, 0, edgeImage.getWidth(), edgeImage.getHeight() / 6, w - edgeImage.getWidth(), y, 32 | 4);
                } else {
                    drawImageStrip(graphics, edgeImage, 0, 0, edgeImage.getWidth(), edgeImage.getHeight() / 6, x, y, 32 | 4);
                }
            }
            if (mode == 2 || mode == 3) {
                if (GameConfig.model.equals("E2") || GameConfig.model.equals("E398") || GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("V8") || GameConfig.model.equals("V600")) {
                    drawImageStrip(graphics, edgeImage, 0, edgeImage.getHeight() / 6, edgeImage.getWidth(), edgeImage.getHeight() / 6, x, y, 32 | 4);
                } else {
                    drawImageStrip(graphics, edgeImage, 0, edgeImage.getHeight() / 6, edgeImage.getWidth(), edgeImage.getHeight() / 6, w - edgeImage.getWidth(), y, 32 | 4);
                }
            }
            // On touch screens both boxes are always rewritten at the same places, whatever the
            // handset. The back box is half a frame wide.
            if (GameConfig.touchScreen && edgeImage != null) {
                okKeyRect = new int[]{x, y - (edgeImage.getHeight() / 6), edgeImage.getWidth(), edgeImage.getHeight() / 6};
                backKeyRect = new int[]{w - edgeImage.getWidth(), y - (edgeImage.getHeight() / 6), edgeImage.getWidth() / 2, edgeImage.getHeight() / 6};
            }
        }
    }

    /**
     * Returns the key code for a touch point, or 0 when nothing is hit. Rectangles are tested in a
     * fixed order, so where two overlap the earlier one wins. The point is passed as a zero-size
     * rectangle.
     */
    public static short getTouchKey(int x, int y) {
        if (okKeyRect != null && TextUtil.rectsIntersect(okKeyRect[0], okKeyRect[1], okKeyRect[2], okKeyRect[3], x, y, 0, 0)) {
            return KeyCodes.fire;
        }
        if (backKeyRect != null && TextUtil.rectsIntersect(backKeyRect[0], backKeyRect[1], backKeyRect[2], backKeyRect[3], x, y, 0, 0)) {
            return KeyCodes.back;
        }
        if (key0Rect != null && TextUtil.rectsIntersect(key0Rect[0], key0Rect[1], key0Rect[2], key0Rect[3], x, y, 0, 0)) {
            return Canvas.KEY_NUM0;
        }
        if (key7Rect != null && TextUtil.rectsIntersect(key7Rect[0], key7Rect[1], key7Rect[2], key7Rect[3], x, y, 0, 0)) {
            return Canvas.KEY_NUM7;
        }
        if (key9Rect != null && TextUtil.rectsIntersect(key9Rect[0], key9Rect[1], key9Rect[2], key9Rect[3], x, y, 0, 0)) {
            return Canvas.KEY_NUM9;
        }
        if (keyStarRect != null && TextUtil.rectsIntersect(keyStarRect[0], keyStarRect[1], keyStarRect[2], keyStarRect[3], x, y, 0, 0)) {
            return Canvas.KEY_STAR;
        }
        if (keyHashRect != null && TextUtil.rectsIntersect(keyHashRect[0], keyHashRect[1], keyHashRect[2], keyHashRect[3], x, y, 0, 0)) {
            return Canvas.KEY_POUND;
        }
        if (keyCenterRect != null && TextUtil.rectsIntersect(keyCenterRect[0], keyCenterRect[1], keyCenterRect[2], keyCenterRect[3], x, y, 0, 0)) {
            // This returns Canvas.FIRE, a game-action constant, while the branches above return
            // key codes.
            return Canvas.FIRE;
        }
        return 0;
    }

    /**
     * Debug overlay that outlines every recorded touch box and writes its label at the box's
     * top-left corner, anchored TOP | LEFT.
     */
    public static void drawKeyRects(Graphics graphics) {
        // 255 is pure blue in RGB.
        graphics.setColor(255);
        if (okKeyRect != null) {
            graphics.drawRect(okKeyRect[0], okKeyRect[1], okKeyRect[2], okKeyRect[3]);
            graphics.drawString("确定键", okKeyRect[0], okKeyRect[1], 20);
        }
        if (backKeyRect != null) {
            graphics.drawRect(backKeyRect[0], backKeyRect[1], backKeyRect[2], backKeyRect[3]);
            graphics.drawString("返回键", backKeyRect[0], backKeyRect[1], 20);
        }
        if (key0Rect != null) {
            graphics.drawRect(key0Rect[0], key0Rect[1], key0Rect[2], key0Rect[3]);
            graphics.drawString("0键", key0Rect[0], key0Rect[1], 20);
        }
        if (key7Rect != null) {
            graphics.drawRect(key7Rect[0], key7Rect[1], key7Rect[2], key7Rect[3]);
            graphics.drawString("7键", key7Rect[0], key7Rect[1], 20);
        }
        if (key9Rect != null) {
            graphics.drawRect(key9Rect[0], key9Rect[1], key9Rect[2], key9Rect[3]);
            graphics.drawString("9键", key9Rect[0], key9Rect[1], 20);
        }
        if (keyStarRect != null) {
            graphics.drawRect(keyStarRect[0], keyStarRect[1], keyStarRect[2], keyStarRect[3]);
            graphics.drawString("*键", keyStarRect[0], keyStarRect[1], 20);
        }
        if (keyHashRect != null) {
            graphics.drawRect(keyHashRect[0], keyHashRect[1], keyHashRect[2], keyHashRect[3]);
            graphics.drawString("#键", keyHashRect[0], keyHashRect[1], 20);
        }
        if (keyCenterRect != null) {
            graphics.drawRect(keyCenterRect[0], keyCenterRect[1], keyCenterRect[2], keyCenterRect[3]);
            graphics.drawString("中间键", keyCenterRect[0], keyCenterRect[1], 20);
        }
    }

    /**
     * Returns a value from minimum to maximum, both included. Example: 3 and 5 give a span of 3
     * and so 3, 4 or 5. maximum must be at least minimum; equal bounds always return minimum.
     */
    public static int randomInRange(int minimum, int maximum) {
        return minimum + (Math.abs(GameCanvas.random.nextInt()) % ((maximum - minimum) + 1));
    }

    /**
     * Loads the digit sheet for the given type if it is not loaded yet and records its glyph size.
     * Types 1 to 7, 9 and 11 are handled; any other type does nothing. A failed load leaves the
     * field null, so the next call tries again.
     */
    public static void loadNumberImages(int type) {
        if (type == 1) {
            if (numberImage1 == null && (numberImage1 = ImageLoader.load("/sys/number01.png", 0)) != null) {
                // The divisor is the number of glyphs in that sheet. Example: a 140-pixel-wide
                // sheet divided by 14 gives 10-pixel glyphs.
                digitWidth1 = (byte) (numberImage1.getWidth() / 14);
                digitHeight1 = (byte) numberImage1.getHeight();
            }
        }
        if (type == 2) {
            if (numberImage2 == null && (numberImage2 = ImageLoader.load("/sys/number02.png", 0)) != null) {
                digitWidth2 = (byte) (numberImage2.getWidth() / 11);
                digitHeight2 = (byte) numberImage2.getHeight();
            }
        }
        if (type == 3) {
            if (numberImage3 == null && (numberImage3 = ImageLoader.load("/sys/number03.png", 0)) != null) {
                digitWidth3 = (byte) (numberImage3.getWidth() / 10);
                digitHeight3 = (byte) numberImage3.getHeight();
            }
        }
        if (type == 4) {
            if (numberImage4 == null && (numberImage4 = ImageLoader.load("/sys/number04.png", 0)) != null) {
                digitWidth4 = (byte) (numberImage4.getWidth() / 11);
                digitHeight4 = (byte) numberImage4.getHeight();
            }
        }
        if (type == 5) {
            if (numberImage5 == null && (numberImage5 = ImageLoader.load("/sys/number05.png", 0)) != null) {
                digitWidth5 = (byte) (numberImage5.getWidth() / 11);
                digitHeight5 = (byte) numberImage5.getHeight();
            }
        }
        if (type == 6) {
            if (numberImage6 == null && (numberImage6 = ImageLoader.load("/sys/number06.png", 0)) != null) {
                digitWidth6 = (byte) (numberImage6.getWidth() / 10);
                digitHeight6 = (byte) numberImage6.getHeight();
            }
        }
        if (type == 7) {
            if (numberImage7 == null && (numberImage7 = ImageLoader.load("/sys/number07.png", 0)) != null) {
                digitWidth7 = (byte) (numberImage7.getWidth() / 10);
                digitHeight7 = (byte) numberImage7.getHeight();
            }
        }
        // Both battle sheets hold 14 glyphs and come from the battle folder.
        if (type == 9) {
            if (battleNumberImage2 == null && (battleNumberImage2 = ImageLoader.load("/battle/240btnum02.png", 0)) != null) {
                battleDigitWidth2 = (byte) (battleNumberImage2.getWidth() / 14);
                battleDigitHeight2 = (byte) battleNumberImage2.getHeight();
            }
        }
        if (type == 11) {
            if (battleNumberImage1 == null && (battleNumberImage1 = ImageLoader.load("/battle/240btnum01.png", 0)) != null) {
                battleDigitWidth1 = (byte) (battleNumberImage1.getWidth() / 14);
                battleDigitHeight1 = (byte) battleNumberImage1.getHeight();
            }
        }
    }

    /**
     * Only the images are dropped. The glyph sizes keep their values until the next load writes
     * them again.
     */
    public static void releaseNumberImages() {
        numberImage1 = null;
        numberImage2 = null;
        numberImage3 = null;
        numberImage4 = null;
        numberImage5 = null;
        numberImage6 = null;
        numberImage7 = null;
        battleNumberImage1 = null;
        battleNumberImage2 = null;
    }

    /**
     * Turns milliseconds into hours:minutes:seconds without zero padding. Example: 3,725,000 ms is
     * 3725 s, which gives "1:2:5". Hours are not wrapped at 24.
     */
    public static String formatDuration(long time) {
        String string = "";
        long totalSeconds = time / 1000;
        short hours = (short) (totalSeconds / 3600);
        String upToHours = string + hours + ":";
        byte minutes = (byte) ((totalSeconds % 3600) / 60);
        String upToMinutes = upToHours + minutes + ":";
        // Taking the remainder by 3600 and then by 60 is the same as taking it by 60; the result
        // is the seconds within the minute.
        byte seconds = (byte) ((totalSeconds % 3600) % 60);
        return upToMinutes + seconds;
    }

    /**
     * Returns a new array one element longer, with the animation at the end. The caller must keep
     * the returned array. A null array gives a one-element array.
     */
    public static Animation[] appendAnimation(Animation[] animations, Animation animation) {
        if (animations == null) {
            Animation[] arr = new Animation[1];
            arr[0] = animation;
            return arr;
        }
        Animation[] newarr = new Animation[animations.length + 1];
        System.arraycopy(animations, 0, newarr, 0, animations.length);
        newarr[newarr.length - 1] = animation;
        return newarr;
    }

    /**
     * Scales numerator/denominator to the range 0..26, capped at 26. Example: 13 of 52 gives 338 /
     * 52 = 6. A zero denominator returns 26 for any numerator of 0 or more. maxValue is not used.
     */
    public static int ratioOf26(int numerator, int denominator, int maxValue) {
        if (numerator >= denominator) {
            return 26;
        }
        return numerator * 26 / denominator;
    }

    /**
     * Copy-and-append just like appendAnimation, for layers of short grids.
     */
    public static short[][][] appendShortLayer(short[][][] layers, short[][] layer) {
        if (layers == null) {
            short[][][] arr = new short[1][][];
            arr[0] = layer;
            return arr;
        }
        short[][][] newlayers = new short[layers.length + 1][][];
        System.arraycopy(layers, 0, newlayers, 0, layers.length);
        newlayers[newlayers.length - 1] = layer;
        return newlayers;
    }

    /**
     * Returns one glyph image for each character of value, taken from a sheet of width-wide cells.
     * Digits 0-9 use cells 0-9 and a minus sign uses cell 10, so negative values need a sheet of
     * at least 11 cells.
     */
    public static Image[] splitNumberImages(int value, Image image, int width, int height) {
        Image[] images;
        // The first call for a given image decides how it is cut. Later calls reuse those cells,
        // whatever width and height they pass.
        if (!splitImageCache.containsKey(image)) {
            images = new Image[image.getWidth() / width];
            for (int i = 0; i < images.length; i++) {
                // Transform 0 copies each cell unrotated. Cells are taken only from the top row of
                // the sheet, and any pixels left over past the last whole cell are ignored.
                images[i] = Image.createImage(image, i * width, 0, width, height, 0);
            }
            splitImageCache.put(image, images);
        } else {
            images = (Image[]) splitImageCache.get(image);
        }
        String valueText = String.valueOf(value);
        Image[] result = new Image[valueText.length()];
        for (int i = 0; i < valueText.length(); i++) {
            char ch = valueText.charAt(i);
            // Subtracting the character '0' puts digits at 0..9; '-' (45) minus '0' (48) gives -3.
            // Example: -42 gives cells 10, 4, 2.
            byte index = (byte) (ch - '0');
            if (index >= 0 && index <= 9) {
                result[i] = images[index];
            } else if (index == -3) {
                // '-' sign
                result[i] = images[10];
            }
        }
        return result;
    }

    /**
     * Turns a number into 1-based glyph indices: digit d becomes d + 1 and a minus sign becomes
     * 11. Example: -305 gives [11, 4, 1, 6].
     */
    public static short[] numberToKeyIndices(int number) {
        String numberText = String.valueOf(number);
        short[] result = new short[numberText.length()];
        for (int i = 0; i < numberText.length(); i++) {
            char ch = numberText.charAt(i);
            byte digit = (byte) (ch - '0');
            if (digit >= 0 && digit <= 9) {
                result[i] = (short) (digit + 1);
            } else if (digit == -3) {
                result[i] = (short) 11;
            }
        }
        return result;
    }

    /**
     * Copy-and-append just like appendAnimation, for actors.
     */
    public static Actor[] appendActor(Actor[] actors, Actor actor) {
        if (actors == null) {
            Actor[] arr = new Actor[1];
            arr[0] = actor;
            return arr;
        }
        Actor[] newarr = new Actor[actors.length + 1];
        System.arraycopy(actors, 0, newarr, 0, actors.length);
        newarr[newarr.length - 1] = actor;
        return newarr;
    }

    /**
     * Draws markers from a sheet of four frames laid side by side. They move by
     * GameCanvas.instance.arrowOffset, which shifts them as that value changes. Modes other than
     * 1, 2 and 3 draw nothing, but the sheet is still loaded and measured.
     */
    public static void drawSideBorders(Graphics graphics, int x, int y, int height, int mode) {
        if (sideBorderImage == null) {
            sideBorderImage = ImageLoader.load("/sys/ui14.png", 0);
        }
        // The image is used right after loading with no null check, so the sheet must exist.
        int frameWidth = sideBorderImage.getWidth() / 4;
        int frameHeight = sideBorderImage.getHeight();
        if (mode == 1) {
            // Mode 1 is horizontal: anchor 4 | 2 is LEFT | VCENTER. Frames 2 and 3 sit at x and at
            // x + height + frameWidth, pushed apart as the offset grows, so height acts as the
            // horizontal span here.
            TextUtil.drawImageFrame(graphics, sideBorderImage, frameWidth, frameHeight, 2, x - GameCanvas.instance.arrowOffset, y, 4 | 2);
            TextUtil.drawImageFrame(graphics, sideBorderImage, frameWidth, frameHeight, 3, (x + height + frameWidth) + GameCanvas.instance.arrowOffset, y, 4 | 2);
        } else if (mode == 2) {
            // Mode 2 is vertical: anchor 32 | 1 is BOTTOM | HCENTER. Frame 0 sits above at y + 5
            // and frame 1 below at y + height + 15, again pushed apart by the offset. Mode 3 draws
            // only the lower frame, 10 pixels below the bottom.
            TextUtil.drawImageFrame(graphics, sideBorderImage, frameWidth, frameHeight, 0, x, (y + 5) - GameCanvas.instance.arrowOffset, 32 | 1);
            TextUtil.drawImageFrame(graphics, sideBorderImage, frameWidth, frameHeight, 1, x, y + height + 15 + GameCanvas.instance.arrowOffset, 32 | 1);
        } else if (mode == 3) {
            TextUtil.drawImageFrame(graphics, sideBorderImage, frameWidth, frameHeight, 1, x, y + height + 10 + GameCanvas.instance.arrowOffset, 32 | 1);
        }
    }

    /**
     * Loads an image, adds one of two fixed constants to every pixel value and rebuilds it as an
     * RGB image with alpha processing turned on. It returns null if the load fails, and the
     * reserved argument is ignored.
     */
    public static Image loadRgbImage(String path, int reserved) {
        Image image = ImageLoader.load(path, 0);
        if (image != null) {
            int[] rgb = new int[image.getWidth() * image.getHeight()];
            // Reads every pixel row by row with a scan length equal to the image width, so rgb
            // holds exactly width times height values.
            image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            for (int i = 0; i < rgb.length; i++) {
                if (GameConfig.alphaFill) {
                    // GameConfig.alphaFill picks which constant is added. The same constant is
                    // applied to every pixel.
                    rgb[i] += 2130706432;
                } else {
                    rgb[i] += -16777216;
                }
            }
            // Passing true makes the new image keep the top byte of each pixel value as its alpha.
            return Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
        }
        return null;
    }
}
