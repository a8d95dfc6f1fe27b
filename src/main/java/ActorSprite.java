import javax.microedition.lcdui.Graphics;

/**
 * This plays an animation over its owner and removes itself once the animation ends.
 */
public final class ActorSprite extends Actor {
    private short waitFrames;
    Actor owner;

    public ActorSprite(Actor owner, Animation animation) {
        this.owner = owner;
        this.animation = animation;
    }

    public final short[] getDrops(int formId) {
        return null;
    }

    public final void updateAndDraw(Graphics graphics) {
        // x is the owner's x plus 6. y adds element 1 of the owner's frame box (0, 0).
        short x = (short) (this.owner.x + 6);
        short y = (short) (this.owner.y + this.owner.animation.getFrameBox(0, 0)[1]);

        this.animation.setPosition(x, y);
        this.animation.paint(graphics);

        short frameIndex = GameCanvas.instance.frameCount;

        if (0 == 0) {
            // 如果还未进行完最后一桢
            if (this.animation.getFrame() < this.animation.getCurrentFrameCount() - 1) {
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
            for (short i = 0; GameCanvas.instance.scene.actorLayer != null && GameCanvas.instance.scene.actorLayer.actors != null && i < GameCanvas.instance.scene.actorLayer.actors.length; i++) {
                // The entry is marked removed and the controller is put in state 2.
                if ((ActorSprite) GameCanvas.instance.scene.actorLayer.actors[i] == this) {
                    ((ActorSprite) GameCanvas.instance.scene.actorLayer.actors[i]).removed = true;
                    GameCanvas.instance.scene.controller.setState(2);
                }
            }
        }
    }

    public final void drawOverlay(Graphics graphics) {

    }

    public final short[] getRewards() {
        return null;
    }
}
