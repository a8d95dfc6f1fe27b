/*
 * Draws an animation attached to an owner actor, placed from the owner's position and its first
 * frame box, and plays it through once per render call. At the last frame it either replays from
 * frame 0 while waitFrames is negative, or flags itself removed in the scene's unit group and sets
 * the scene script's state to 2.
 */
import javax.microedition.lcdui.Graphics;

public final class ActorSprite extends Actor {
    private short waitFrames;
    Actor owner;

    public ActorSprite(Actor owner, Animation animation) {
        this.owner = owner;
        this.animation = animation;
    }

    public final short[] getBounds(int type) {
        return null;
    }

    public final void render(Graphics graphics) {
        short x = (short) (this.owner.posX + 6);
        // The vertical offset is element 1 of the owner's first frame box, so the sprite moves
        // with the owner's current pose.
        short y = (short) (this.owner.posY + this.owner.animation.getFrameBox(0, 0)[1]);

        this.animation.setPosition(x, y);
        this.animation.paint(graphics);

        if (0 == 0) {
            // 如果还未进行完最后一桢
            if (this.animation.getFrame() < this.animation.getFrameCount() - 1) {
                this.animation.nextFrame(false);
                return;
            }

            // 等待状态
            if (this.waitFrames < 0) {
                this.waitFrames++;
                this.animation.setFrame(0);
                return;
            }

            // 删除自己
            for (short i = 0; GameCanvas.instance.scene.unitGroup != null && GameCanvas.instance.scene.unitGroup.actors != null && i < GameCanvas.instance.scene.unitGroup.actors.length; i++) {
                if (GameCanvas.instance.scene.unitGroup.actors[i] == this) {
                    GameCanvas.instance.scene.unitGroup.actors[i].removed = true;
                    GameCanvas.instance.scene.script.setState(2);
                }
            }
        }
    }

    public final void renderHitBoxes(Graphics graphics) {

    }

    public final short[] getBaseBox() {
        return null;
    }
}
