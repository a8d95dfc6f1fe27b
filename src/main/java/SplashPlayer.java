/*
 * Plays the startup logo sequence. The file list, per-entry durations and background colours come
 * from CustomLogo when it has files, otherwise from GameConfig, and are read in parallel by index.
 * paint loads each entry on its first visit, .av as an Animation and .gf or .png as an image, then
 * draws it over its background colour. advance times each entry and moves on when its duration
 * passes. After the last entry it opens the sound setup screen when music is allowed, otherwise
 * the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashPlayer {
    private Image image;
    /** 动画对象 */
    private Animation animation;
    private boolean[] played;
    private byte index;
    private String[] files;
    private short[] durations;
    private int[] bgColors;
    private long startTime;
    private boolean timerStarted;

    public SplashPlayer() {
        if (CustomLogo.logoFiles != null) {
            this.files = CustomLogo.logoFiles;
            this.durations = CustomLogo.logoTimes;
            this.bgColors = CustomLogo.logoBgColors;
        } else {
            this.files = GameConfig.logoFiles;
            this.durations = GameConfig.logoTimes;
            this.bgColors = GameConfig.logoBgColors;
        }
        if (this.files != null) {
            this.played = new boolean[this.files.length];
        }
    }

    public final void paint(Graphics graphics) {
        // With no colour list, every entry gets the fallback background colour.
        if (this.bgColors != null) {
            graphics.setColor(this.bgColors[this.index]);
        } else {
            graphics.setColor(0xff9000);
        }

        graphics.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());

        // The played flags make each entry load only once, even though paint runs every frame.
        if (!this.played[this.index]) {
            if (this.files[this.index].toLowerCase().endsWith(".av")) {
                // 播放动画
                this.animation = new Animation();
                this.animation.load(this.files[this.index], 1);
                this.animation.setPosition(GameCanvas.instance.getWidth() / 2, GameCanvas.instance.getHeight() / 2);
            } else if (this.files[this.index].toLowerCase().endsWith(".gf") ||
                    this.files[this.index].toLowerCase().endsWith(".png")) {
                // 显示图片
                this.image = ImageLoader.load(this.files[this.index], 0);
                this.startTime = System.currentTimeMillis();
            }

            this.played[this.index] = true;
        }

        // 画图片
        if (this.files[this.index].toLowerCase().endsWith(".gf") || this.files[this.index].toLowerCase().endsWith(".png")) {
            if (this.image != null) {
                graphics.drawImage(this.image, GameCanvas.instance.getWidth() / 2, GameCanvas.instance.getHeight() / 2, 3);
            }

            // Images call advance on every paint, so an image's display time starts at its first
            // paint.
            advance();
        }
        // 动画
        else if (this.files[this.index].toLowerCase().endsWith(".av") && this.animation != null) {
            // 把主动画画出来
            this.animation.paint(graphics);

            // 如果是最后一桢了，就等待设置的时间
            if (this.animation.getFrame() < this.animation.getFrameCount(0) - 1) {
                if (GameCanvas.instance.frameCount % 3 == 0) {
                    this.animation.nextFrame(false);
                }
            } else {
                advance();
            }
        }
    }

    /**
     * The first call only records the start time. Later calls compare elapsed milliseconds with
     * durations[index]. For example, with a duration of 2000, the entry changes on the first call
     * more than 2000 ms after that start.
     */
    private void advance() {
        if (!this.timerStarted) {
            this.startTime = System.currentTimeMillis();
            this.timerStarted = true;
        } else {
            if (System.currentTimeMillis() - this.startTime > this.durations[this.index]) {
                if (this.index < this.files.length - 1) {
                    this.index++;
                    this.timerStarted = false;
                } else {
                    if (GameConfig.allowMusic) {
                        Main.instance.showSoundSet();
                    } else {
                        Main.instance.showMenu();
                    }
                }
            }
        }
    }
}
