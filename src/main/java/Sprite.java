import javax.microedition.lcdui.Image;

/**
 * The pictures of an Animation, by file name, plus an optional translucent copy of them (used
 * for water reflections).
 */
public class Sprite {
    /** First picture of the translucent copy; null until loadSprite(alphaPct, flag) made it. */
    Image image;
    /** 0 draws the pictures; the flag given to loadSprite(alphaPct, flag) draws the copy. */
    int renderFlag;
    String[] names;
    Image[] images;
    private Image[] copies;
    private int copyFlag;

    public Sprite(String[] names, Image[] images) {
        this.names = names;
        this.images = images;
    }

    /** The picture to draw for index pic under the current renderFlag. */
    final Image getImage(int pic) {
        if (images == null || pic < 0 || pic >= images.length) {
            return null;
        }
        if (renderFlag != 0 && renderFlag == copyFlag && copies != null && copies[pic] != null) {
            return copies[pic];
        }
        return images[pic];
    }

    /** Builds a copy of every picture with its alpha scaled to alphaPct %, drawn while renderFlag == flag. */
    public final void loadSprite(int alphaPct, int flag) {
        if (images == null) {
            return;
        }
        copies = new Image[images.length];
        copyFlag = flag;
        image = null;
        for (int i = 0; i < images.length; i++) {
            Image src = images[i];
            if (src == null) {
                continue;
            }
            int w = src.getWidth();
            int h = src.getHeight();
            int[] rgb = new int[w * h];
            src.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int k = 0; k < rgb.length; k++) {
                int alpha = (rgb[k] >> 24 & 255) * alphaPct / 100;
                rgb[k] = (alpha << 24) | (rgb[k] & 0xFFFFFF);
            }
            copies[i] = Image.createRGBImage(rgb, w, h, true);
            if (image == null) {
                image = copies[i];
            }
        }
    }

    /** Replaces the pictures whose file names are listed; the translucent copy is dropped. */
    public final void loadSprite(String[] newNames, Image[] newImages) {
        for (int i = 0; names != null && newNames != null && i < newNames.length && i < newImages.length; i++) {
            for (int j = 0; j < names.length; j++) {
                if (newNames[i] != null && newNames[i].equals(names[j])) {
                    images[j] = newImages[i];
                }
            }
        }
        copies = null;
        image = null;
    }
}
