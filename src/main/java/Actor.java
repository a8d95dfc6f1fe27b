import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Anything in the map's actor list (characters, chests, one-shot effects). posX/posY is the feet
 * centre on the map.
 */
public abstract class Actor {
    short posX;
    short posY;
    byte direction; // 0 down, 1 up, 2 left, 3 right
    Animation animation;
    Image image;
    byte renderMode; // 0 image, 1 animation
    short boxWidth;
    short boxHeight;
    short id; // role id, or box id for a chest
    byte kind; // actor type, 1 = BattleUnit
    String name;
    boolean flying;
    boolean removed;
    boolean animated;
    boolean active = true;
    boolean enabled = true;
    int depth;
    int joinOrder;

    public Actor() {
    }

    public void setPosition(int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    /** Draws the actor. */
    public abstract void render(Graphics g);

    /** Draws the debug boxes. */
    public abstract void renderHitBoxes(Graphics g);

    /** Rects of the given type, absolute map coordinates, {x,y,w,h}*; null if none. */
    public abstract short[] getBounds(int type);

    /** The base box {x,y,w,h} relative to the position. */
    public abstract short[] getBaseBox();
}
