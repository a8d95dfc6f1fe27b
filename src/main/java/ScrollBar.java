import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box of rich text (not a scroll bar): lines of coloured text and inline images, wrapped to
 * the box width and scrolled vertically inside it.
 *
 * addLine(text, sep, color) splits text at sep into lines and reads this markup:
 * <0xRRGGBB>text</> coloured text, <0xRRGGBB-0xRRGGBB>text</> coloured text with an outline,
 * <img>/path.png</> a whole image, <img1>/path.png-w-h-frame</> cell frame (w x h) of an image.
 * Text outside the tags has the given color. The other add methods build one row piece by piece
 * (entries, entryParams, entryTypes) until endLine closes it.
 */
public class ScrollBar {
    static final byte TEXT = 0; // String; {color} or {color, outline}
    static final byte FRAME = 1; // Image; {frameWidth, frameHeight, frame, anchor}
    static final byte CELLS = 3; // Image; {cellWidth, cellHeight, anchor, cell...}
    static final byte GAP = 4; // ""; {width}
    static final byte IMAGES = 6; // Image[]; {anchor}

    int x;
    int y;
    int width;
    int viewHeight;
    int scrollOffset;
    /** Pieces of the row being built; endLine turns them into a line. */
    Vector entries;
    int[][] entryParams;
    byte[] entryTypes;
    /** Graphics anchor of the image pieces added next: TOP, BOTTOM or (default) centred in the row. */
    private int anchor = Graphics.VCENTER;
    /** Each line is {Object[] items, byte[] types, int[][] params, int[] {width, height, align}}. */
    private Vector lines = new Vector();
    private int autoWait;

    public ScrollBar() {
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.viewHeight = height;
    }

    private static Font font() {
        return TextUtil.font != null ? TextUtil.font : Font.getDefaultFont();
    }

    private static int minLineHeight() {
        return TextUtil.lineHeight > 0 ? TextUtil.lineHeight : font().getHeight() + 2;
    }

    private void addPiece(Object item, int[] params, int type) {
        if (entries == null) {
            entries = new Vector();
            entryParams = null;
            entryTypes = null;
        }
        entries.addElement(item);
        entryParams = TextUtil.append(entryParams, params);
        entryTypes = TextUtil.append(entryTypes, type);
    }

    private static int pieceWidth(byte type, Object item, int[] p) {
        if (type == TEXT) {
            return font().stringWidth((String) item);
        } else if (type == FRAME || type == GAP) {
            return p[0];
        } else if (type == CELLS) {
            return p[0] * (p.length - 3);
        } else if (type == IMAGES) {
            int w = 0;
            Image[] images = (Image[]) item;
            for (int i = 0; i < images.length; i++) {
                w += images[i] != null ? images[i].getWidth() : 0;
            }
            return w;
        }
        return 0;
    }

    private static int pieceHeight(byte type, Object item, int[] p) {
        if (type == TEXT) {
            return font().getHeight();
        } else if (type == FRAME || type == CELLS) {
            return p[1];
        } else if (type == IMAGES) {
            int h = 0;
            Image[] images = (Image[]) item;
            for (int i = 0; i < images.length; i++) {
                h = Math.max(h, images[i] != null ? images[i].getHeight() : 0);
            }
            return h;
        }
        return 0;
    }

    private int rowWidth() {
        int w = 0;
        for (int i = 0; entries != null && i < entries.size(); i++) {
            w += pieceWidth(entryTypes[i], entries.elementAt(i), entryParams[i]);
        }
        return w;
    }

    private int room() {
        return width > 0 ? width - rowWidth() : Integer.MAX_VALUE;
    }

    private boolean rowEmpty() {
        return entries == null || entries.size() == 0;
    }

    /** Closes the row being built; align 0 left, 1 right, 2 centred. */
    public final void endLine(byte align) {
        int n = entries != null ? entries.size() : 0;
        Object[] items = new Object[n];
        if (n > 0) {
            entries.copyInto(items);
        }
        int w = 0;
        int h = minLineHeight();
        for (int i = 0; i < n; i++) {
            w += pieceWidth(entryTypes[i], items[i], entryParams[i]);
            h = Math.max(h, pieceHeight(entryTypes[i], items[i], entryParams[i]));
        }
        lines.addElement(new Object[] { items, n > 0 ? entryTypes : new byte[0], n > 0 ? entryParams : new int[0][], new int[] { w, h, align } });
        entries = null;
        entryParams = null;
        entryTypes = null;
    }

    /** Adds text to the row, wrapping it to the box width. */
    private void addText(String s, int[] params) {
        Font f = font();
        while (s.length() > 0) {
            int room = room();
            int n = 0;
            for (int w = 0; n < s.length() && (w += f.charWidth(s.charAt(n))) <= room; n++) {
            }
            if (n == 0) {
                if (!rowEmpty()) {
                    endLine((byte) 0);
                    continue;
                }
                n = 1;
            }
            addPiece(s.substring(0, n), params, TEXT);
            s = s.substring(n);
            if (s.length() > 0) {
                endLine((byte) 0);
            }
        }
    }

    /** Appends text: each part between separators sep (none if null) becomes a line of its own. */
    public final void addLine(String text, String sep, int color) {
        if (text == null) {
            return;
        }
        int start = 0;
        while (start <= text.length()) {
            int end = sep != null && sep.length() > 0 ? text.indexOf(sep, start) : -1;
            if (end < 0) {
                end = text.length();
            }
            addMarkup(text.substring(start, end), color);
            endLine((byte) 0);
            start = end + (sep != null ? sep.length() : 0);
            if (end == text.length()) {
                break;
            }
        }
    }

    private void addMarkup(String s, int color) {
        int[] style = new int[] { color };
        int i = 0;
        while (i < s.length()) {
            int lt = s.indexOf('<', i);
            int gt = lt >= 0 ? s.indexOf('>', lt) : -1;
            if (lt < 0 || gt < 0) {
                addText(s.substring(i), style);
                return;
            }
            if (lt > i) {
                addText(s.substring(i, lt), style);
            }
            String tag = s.substring(lt + 1, gt);
            i = gt + 1;
            if (tag.equals("/")) {
                style = new int[] { color };
            } else if (tag.startsWith("0x")) {
                int dash = tag.indexOf('-');
                if (dash < 0) {
                    style = new int[] { hex(tag) };
                } else {
                    style = new int[] { hex(tag.substring(0, dash)), hex(tag.substring(dash + 1)) };
                }
            } else if (tag.startsWith("img")) {
                int close = s.indexOf("</>", i);
                if (close < 0) {
                    close = s.length();
                }
                addTagImage(tag, s.substring(i, close));
                i = Math.min(close + 3, s.length());
            } else {
                addText(s.substring(lt, gt + 1), style);
            }
        }
    }

    private static int hex(String s) {
        try {
            return Integer.parseInt(s.trim().substring(2), 16);
        } catch (Exception e) {
            return 0xFFFFFF;
        }
    }

    /** {@code <img>path} is a whole image; {@code <img1>path-w-h-frame} a cell frame of one. */
    private void addTagImage(String tag, String src) {
        if (tag.equals("img")) {
            Image img = ImageLoader.load(src, 0);
            if (img != null) {
                addImage(img, img.getWidth(), img.getHeight(), 0);
            }
            return;
        }
        int d3 = src.lastIndexOf('-');
        int d2 = d3 > 0 ? src.lastIndexOf('-', d3 - 1) : -1;
        int d1 = d2 > 0 ? src.lastIndexOf('-', d2 - 1) : -1;
        if (d1 <= 0) {
            return;
        }
        Image img = ImageLoader.load(src.substring(0, d1), 0);
        if (img != null) {
            addImage(img, Integer.parseInt(src.substring(d1 + 1, d2)), Integer.parseInt(src.substring(d2 + 1, d3)), Integer.parseInt(src.substring(d3 + 1)));
        }
    }

    /** Adds a text piece to the row, with an outline colour. */
    public final void addLine(String text, int color, int outline) {
        if (text != null) {
            addText(text, new int[] { color, outline });
        }
    }

    public final void addLines(String[] texts, String sep, int color) {
        for (int i = 0; texts != null && i < texts.length; i++) {
            addLine(texts[i], sep, color);
        }
    }

    /** Adds cell frame (frameWidth x frameHeight) of an image to the row. */
    public final void addImage(Image img, int frameWidth, int frameHeight, int frame) {
        if (img == null) {
            return;
        }
        if (frameWidth > room() && !rowEmpty()) {
            endLine((byte) 0);
        }
        addPiece(img, new int[] { frameWidth, frameHeight, frame, anchor }, FRAME);
    }

    /** Adds the cells (cellWidth x cellHeight) of an image side by side, e.g. the digits of a number. */
    public final void addCells(Image img, int cellWidth, int cellHeight, short[] cells, int cellAnchor) {
        if (img == null || cells == null) {
            return;
        }
        int[] p = new int[3 + cells.length];
        p[0] = cellWidth;
        p[1] = cellHeight;
        p[2] = cellAnchor;
        for (int i = 0; i < cells.length; i++) {
            p[3 + i] = cells[i];
        }
        if (pieceWidth(CELLS, img, p) > room() && !rowEmpty()) {
            endLine((byte) 0);
        }
        addPiece(img, p, CELLS);
    }

    /** Adds empty space of the given width to the row. */
    public final void addGap(int gap) {
        addPiece("", new int[] { gap }, GAP);
    }

    public final void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    /** Closes an open row and keeps the scroll offset in range. */
    public final void layout() {
        if (!rowEmpty()) {
            endLine((byte) 0);
        }
        if (scrollOffset > maxScroll()) {
            scrollOffset = maxScroll();
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    public final int getLineCount() {
        return lines.size();
    }

    private int[] info(int line) {
        return (int[]) ((Object[]) lines.elementAt(line))[3];
    }

    public final short getLineWidth(int line) {
        return line >= 0 && line < lines.size() ? (short) info(line)[0] : 0;
    }

    public final int getLineHeight(int line) {
        return line >= 0 && line < lines.size() ? info(line)[1] : 0;
    }

    public final int getContentHeight() {
        int h = 0;
        for (int i = 0; i < lines.size(); i++) {
            h += info(i)[1];
        }
        return h;
    }

    public final int maxScroll() {
        return Math.max(0, getContentHeight() - viewHeight);
    }

    public final boolean isAtEnd() {
        return scrollOffset >= maxScroll();
    }

    /** Scrolls by one line: game action UP up, DOWN down. */
    public final void handleKey(int action) {
        if (action == Canvas.UP) {
            scrollOffset = Math.max(0, scrollOffset - minLineHeight());
        } else if (action == Canvas.DOWN) {
            scrollOffset = Math.min(maxScroll(), scrollOffset + minLineHeight());
        }
    }

    /** Draws one line with its top-left at x, y, aligned within lineWidth (0 = the box width). */
    public final void drawLine(Graphics g, int line, int x, int y, int lineWidth) {
        if (line < 0 || line >= lines.size()) {
            return;
        }
        Object[] l = (Object[]) lines.elementAt(line);
        Object[] items = (Object[]) l[0];
        byte[] types = (byte[]) l[1];
        int[][] params = (int[][]) l[2];
        int[] info = (int[]) l[3];
        int w = lineWidth > 0 ? lineWidth : width;
        int px = x;
        if (info[2] == 2) {
            px += (w - info[0]) / 2;
        } else if (info[2] == 1) {
            px += w - info[0];
        }
        Font f = font();
        g.setFont(f);
        for (int i = 0; i < items.length; i++) {
            int[] p = params[i];
            int ph = pieceHeight(types[i], items[i], p);
            if (types[i] == TEXT) {
                int ty = y + (info[1] - ph) / 2;
                if (p.length > 1) {
                    TextUtil.drawText(g, (String) items[i], px, ty, p[0], p[1], Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(p[0]);
                    g.drawString((String) items[i], px, ty, Graphics.TOP | Graphics.LEFT);
                }
            } else if (types[i] == FRAME) {
                TextUtil.drawImageFrame(g, (Image) items[i], p[0], p[1], p[2], px, pieceY(y, info[1], ph, p[3]), Graphics.TOP | Graphics.LEFT);
            } else if (types[i] == CELLS) {
                for (int k = 3; k < p.length; k++) {
                    TextUtil.drawImageFrame(g, (Image) items[i], p[0], p[1], p[k], px + (k - 3) * p[0], pieceY(y, info[1], ph, p[2]), Graphics.TOP | Graphics.LEFT);
                }
            } else if (types[i] == IMAGES) {
                Image[] images = (Image[]) items[i];
                for (int k = 0, ix = px; k < images.length; k++) {
                    if (images[k] != null) {
                        g.drawImage(images[k], ix, pieceY(y, info[1], images[k].getHeight(), p[0]), Graphics.TOP | Graphics.LEFT);
                        ix += images[k].getWidth();
                    }
                }
            }
            px += pieceWidth(types[i], items[i], p);
        }
    }

    private static int pieceY(int y, int lineHeight, int height, int anchor) {
        if ((anchor & Graphics.TOP) != 0) {
            return y;
        }
        if ((anchor & Graphics.BOTTOM) != 0 && (anchor & Graphics.VCENTER) == 0) {
            return y + lineHeight - height;
        }
        return y + (lineHeight - height) / 2;
    }

    public final void paint(Graphics g) {
        draw(g, 0, 2);
    }

    public final void paint(Graphics g, int bar) {
        draw(g, 0, bar);
    }

    /**
     * Draws the lines at the box position, clipped to the box. mode 0 shows the text from
     * scrollOffset; mode 1 scrolls it by itself (waits, rolls down a pixel a frame, waits, starts
     * again). bar != 0 draws a scroll bar right of the box when the text is taller than the box.
     */
    public final void draw(Graphics g, int mode, int bar) {
        if (!rowEmpty()) {
            endLine((byte) 0);
        }
        int max = maxScroll();
        if (mode == 1 && max > 0) {
            autoWait++;
            if (scrollOffset >= max) {
                if (autoWait > 20) {
                    scrollOffset = 0;
                    autoWait = 0;
                }
            } else if (autoWait > 20) {
                scrollOffset++;
                if (scrollOffset >= max) {
                    autoWait = 0;
                }
            }
        }
        if (scrollOffset > max) {
            scrollOffset = max;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, viewHeight);
        int top = 0;
        for (int i = 0; i < lines.size(); i++) {
            int h = info(i)[1];
            if (top + h > scrollOffset && top < scrollOffset + viewHeight) {
                drawLine(g, i, x, y + top - scrollOffset, width);
            }
            top += h;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        if (bar != 0 && max > 0) {
            UiRenderer.drawProgressBar(g, x + width, y, viewHeight, ItemList.scrollTrackColor, ItemList.scrollThumbColor, viewHeight * 100 / top, scrollOffset * 100 / max, bar);
        }
    }
}
