import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The .av animation file. UTF-8 text, one record per line; blank lines and lines starting with
 * '#' are skipped. Fields are separated by spaces or tabs, numbers inside a field by ','.
 *
 *   pic <file>      a picture (.png or .gf) in the pics dir. Pictures are numbered 0, 1, 2... in
 *                   the order of their lines.
 *   action          starts the next action. Actions are numbered 0, 1, 2... in order.
 *   frame <pic> <sx>,<sy>,<w>,<h> <dx>,<dy> [<type>,<x>,<y>,<w>,<h>]...
 *                   one frame of the current action: the cell (sx,sy,w,h) of picture <pic> is
 *                   drawn with its top-left corner at (posX+dx, posY+dy); <pic> -1 draws nothing.
 *                   Each optional box is a rect of a type, relative to (posX,posY): type 0 body
 *                   (its top is the head line), 1 collision (feet), 2 attack; others are free.
 *
 * (posX,posY) is the anchor: the feet centre for characters. The pics dir is given to load(): an
 * absolute path, or a path relative to the folder of the .av file ("pics" if not given).
 * Character files use actions 0-3 walk down/up/left/right, 4-7 stand, 8 fly; chests use action 0
 * closed and 1 opening. Example, a two-frame action:
 *
 *   pic hero01.png
 *   action
 *   frame 0 0,0,24,40 -12,-40 0,-12,-40,24,40 1,-8,-6,16,6
 *   frame 0 24,0,24,40 -12,-40 0,-12,-40,24,40 1,-8,-6,16,6
 */
public class Animation {
    short posX;
    short posY;
    Sprite sprite;
    /** When set, nextFrame always wraps to the first frame. */
    boolean loop;
    boolean visible = true;
    boolean active = true;
    /** [action][frame] = {pic, sx, sy, w, h, dx, dy, then type, x, y, w, h per box}. */
    private short[][][] frames;
    private int action;
    private int frame;
    private short[] box;

    public Animation() {
    }

    public final void load(String av, int mode) {
        load(av, "pics", mode);
    }

    /** Reads the .av file; its pictures are loaded through ImageLoader with cache group mode. */
    public final void load(String av, String picsDir, int mode) {
        frames = null;
        sprite = null;
        box = null;
        action = 0;
        frame = 0;
        String text = TextUtil.readText(av);
        if (text == null) {
            return;
        }
        String dir = picsDir != null ? picsDir : "pics";
        if (!dir.startsWith("/")) {
            dir = av.substring(0, av.lastIndexOf('/') + 1) + dir;
        }
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        Vector pics = new Vector();
        Vector actions = new Vector();
        Vector current = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).replace('\t', ' ').trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] fields = split(line, ' ');
            if (fields[0].equals("pic") && fields.length > 1) {
                pics.addElement(fields[1]);
            } else if (fields[0].equals("action")) {
                current = new Vector();
                actions.addElement(current);
            } else if (fields[0].equals("frame") && fields.length > 3) {
                if (current == null) {
                    current = new Vector();
                    actions.addElement(current);
                }
                short[] cell = numbers(fields[2]);
                short[] offset = numbers(fields[3]);
                short[] f = new short[7 + (fields.length - 4) * 5];
                f[0] = Short.parseShort(fields[1]);
                System.arraycopy(cell, 0, f, 1, 4);
                System.arraycopy(offset, 0, f, 5, 2);
                for (int i = 4; i < fields.length; i++) {
                    System.arraycopy(numbers(fields[i]), 0, f, 7 + (i - 4) * 5, 5);
                }
                current.addElement(f);
            }
        }
        String[] names = new String[pics.size()];
        Image[] images = new Image[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) pics.elementAt(i);
            images[i] = ImageLoader.load(dir + names[i], mode);
        }
        sprite = new Sprite(names, images);
        frames = new short[actions.size()][][];
        for (int a = 0; a < frames.length; a++) {
            Vector v = (Vector) actions.elementAt(a);
            frames[a] = new short[v.size()][];
            v.copyInto(frames[a]);
            for (int i = 0; i < frames[a].length; i++) {
                addToBox(frames[a][i]);
            }
        }
    }

    private void addToBox(short[] f) {
        if (f[0] < 0) {
            return;
        }
        if (box == null) {
            box = new short[] { f[5], f[6], f[3], f[4] };
            return;
        }
        int left = Math.min(box[0], f[5]);
        int top = Math.min(box[1], f[6]);
        int right = Math.max(box[0] + box[2], f[5] + f[3]);
        int bottom = Math.max(box[1] + box[3], f[6] + f[4]);
        box = new short[] { (short) left, (short) top, (short) (right - left), (short) (bottom - top) };
    }

    private static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(sep, start);
            if (end < 0) {
                end = s.length();
            }
            if (end > start) {
                parts.addElement(s.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static short[] numbers(String s) {
        String[] parts = split(s, ',');
        short[] result = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Short.parseShort(parts[i].trim());
        }
        return result;
    }

    private short[] current() {
        if (frames == null || action >= frames.length || frame >= frames[action].length) {
            return null;
        }
        return frames[action][frame];
    }

    public final void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    public final void paint(Graphics g) {
        drawCell(g, posX, posY, false, false);
    }

    public final void drawAt(Graphics g, int x, int y) {
        drawCell(g, x, y, false, false);
    }

    /** Draws the current frame mirrored about the anchor: left-right and/or upside down. */
    public final void drawFrame(Graphics g, boolean mirrorX, boolean mirrorY) {
        drawCell(g, posX, posY, mirrorX, mirrorY);
    }

    private void drawCell(Graphics g, int x, int y, boolean mirrorX, boolean mirrorY) {
        short[] f = current();
        if (!visible || f == null || sprite == null) {
            return;
        }
        Image img = sprite.getImage(f[0]);
        if (img == null) {
            return;
        }
        int dx = mirrorX ? -(f[5] + f[3]) : f[5];
        int dy = mirrorY ? -(f[6] + f[4]) : f[6];
        // Transforms: 0 none, 2 mirror, 1 mirror + rotate 180 (upside down), 3 rotate 180.
        int transform = mirrorX ? (mirrorY ? 3 : 2) : (mirrorY ? 1 : 0);
        g.drawRegion(img, f[1], f[2], f[3], f[4], transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }

    /** Outlines the boxes of the current frame in the current colour. */
    public final void drawBoxes(Graphics g) {
        short[] f = current();
        for (int i = 7; f != null && i + 4 < f.length; i += 5) {
            g.drawRect(posX + f[i + 1], posY + f[i + 2], f[i + 3], f[i + 4]);
        }
    }

    /** Steps one frame; past the last frame it wraps if loop is given (or the loop field set), else stays. */
    public final void nextFrame(boolean loop) {
        int count = getFrameCount();
        if (frame < count - 1) {
            frame++;
        } else if (loop || this.loop) {
            frame = 0;
        }
    }

    public final int getFrame() {
        return frame;
    }

    public final void setFrame(int index) {
        int count = getFrameCount();
        frame = index < 0 || count == 0 ? 0 : (index >= count ? count - 1 : index);
    }

    public final int getAction() {
        return action;
    }

    /** Selects an action, starting it at frame 0; selecting the running action changes nothing. */
    public final void setAction(int index) {
        if (index == action || frames == null || index < 0 || index >= frames.length) {
            return;
        }
        action = index;
        frame = 0;
    }

    public final int actionCount() {
        return frames != null ? frames.length : 0;
    }

    public final int getFrameCount(int actionIndex) {
        if (frames == null || actionIndex < 0 || actionIndex >= frames.length) {
            return 0;
        }
        return frames[actionIndex].length;
    }

    public final int getFrameCount() {
        return getFrameCount(action);
    }

    /** {x,y,w,h} around every picture cell of every frame, relative to the anchor. */
    public final short[] getBox() {
        return box;
    }

    /** Rects of the type in the current frame from the index-th one on, absolute {x,y,w,h}*; null if none. */
    public final short[] getFrameRects(int index, int type) {
        short[] f = current();
        short[] rects = null;
        for (int i = 7, n = 0; f != null && i + 4 < f.length; i += 5) {
            if (f[i] == type && n++ >= index) {
                short[] r = new short[] { (short) (posX + f[i + 1]), (short) (posY + f[i + 2]), f[i + 3], f[i + 4] };
                if (rects == null) {
                    rects = r;
                } else {
                    short[] grown = new short[rects.length + 4];
                    System.arraycopy(rects, 0, grown, 0, rects.length);
                    System.arraycopy(r, 0, grown, rects.length, 4);
                    rects = grown;
                }
            }
        }
        return rects;
    }

    /** The index-th rect of the type in the current frame, relative; the picture cell if there is none. */
    public final short[] getFrameBox(int index, int type) {
        short[] f = current();
        if (f == null) {
            return new short[4];
        }
        for (int i = 7, n = 0; i + 4 < f.length; i += 5) {
            if (f[i] == type && n++ == index) {
                return new short[] { f[i + 1], f[i + 2], f[i + 3], f[i + 4] };
            }
        }
        return new short[] { f[5], f[6], f[3], f[4] };
    }
}
