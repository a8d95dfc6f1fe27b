/*
 * Floating battle numbers. Each instance holds a value or a single sprite that update moves every
 * second canvas frame and marks dead after its frame budget, while paint draws it centred from a
 * digit strip. Mode 0 rises straight up, and the other modes follow fixed offset tables to the
 * right or left. Callers keep instances in arrays grown by append and shrunk by removeAt. The
 * class also holds openMenu, which resets the scene into the party menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DamageNumber {
    static int maxDamage;
    private int value;
    private short posX;
    private short posY;
    private byte yStep;
    private byte frame;
    private short frameCount;
    boolean alive;
    private Image image;
    private byte kind;
    private byte mode;
    private byte[] offsetsX;
    private byte[] offsetsY;

    /**
     * Opens the party menu on page mode, and does nothing while a dialog is open. For the listed
     * modes it aborts before the reset when there are no heroes, and resets lastTargetIndex to 0 when it
     * points past the last hero.
     */
    public static void openMenu(int mode) {
        if (GameCanvas.instance.scene.dialogBox != null) {
            return;
        }

        // Modes missing from this list skip the hero lookup and open the menu even when there are
        // no heroes.
        byte[] allowedModes = new byte[]{1, 2, 3, 4, 5, 6, 7, 9, 11, 12};

        if (TextUtil.contains(allowedModes, mode)) {
            BattleMenu.heroes = GameData.getActivePartyMembers(0);
            if (BattleMenu.heroes == null) {
                return;
            }

            if (BattleMenu.lastTargetIndex > BattleMenu.heroes.length - 1) {
                BattleMenu.lastTargetIndex = 0;
            }
        }

        GameCanvas.instance.scene.reset();
        if (GameConfig.notCaching) {
            ImageLoader.clearCache(0);
        }

        if (GameCanvas.instance.scene.battleMenu == null) {
            GameCanvas.instance.scene.battleMenu = new BattleMenu();
        }

        GameCanvas.instance.scene.mode = 1;

        // BattleMenu.mode is set before loadMenuImages, which runs last.
        BattleMenu.mode = (byte) mode;
        GameCanvas.instance.scene.battleMenu.loadMenuImages();
    }

    public DamageNumber() {
    }

    public DamageNumber(int newValue, int newMode, int newKind, int newX, int newY, boolean isNegDmg) {
        this.yStep = 2;
        this.frameCount = 10;
        this.offsetsX = new byte[]{0, 3, 6, 9, 12, 15, 18};
        this.offsetsY = new byte[]{0, 6, 12, 18, 24, 28, 32};
        // Only negative values not flagged isNegDmg count as hits, and maxDamage keeps the largest
        // magnitude: -35 after an earlier 20 raises it to 35.
        if (!isNegDmg && newValue < 0) {
            if (-newValue > maxDamage) {
                maxDamage = -newValue;
            }

            BattleScene.hitCount++;
        }

        this.value = newValue;
        this.kind = (byte) newKind;
        this.posX = (short) newX;
        this.posY = (short) newY;
        // Kind 0 draws one whole image rather than digits, and its position shifts 11 left and 7
        // up.
        if (this.kind == 0) {
            this.posX = (short) (this.posX - 11);
            this.posY = (short) (this.posY - 7);
        }

        this.frame = 0;
        this.mode = (byte) newMode;
        // Any nonzero mode becomes 1 or 2, chosen by isNegDmg, and gets 7 frames, one per offset
        // entry, so paint stays inside the tables. Mode 0 keeps 10 frames.
        if (this.mode != 0) {
            if (!isNegDmg){
                this.mode = 1;
            } else {
                this.mode = 2;
            }

            this.frameCount = (short) this.offsetsX.length;
        }

        // Kinds outside 0 to 3 leave image null, so paint draws nothing, although the number stays
        // alive until update expires it.
        if (this.kind == 2) {
            this.image = ImageLoader.load("/battle/num08.png", 0);
        } else if (this.kind == 1) {
            this.image = ImageLoader.load("/battle/num07.png", 0);
        } else if (this.kind == 0) {
            this.image = ImageLoader.load("/battle/miss01.png", 0);
        } else if (this.kind == 3) {
            this.image = ImageLoader.load("/battle/240btnum05.png", 0);
        }

        this.alive = true;
    }

    public void paint(Graphics g) {
        if (this.alive) {
            short drawX = this.posX;
            short drawY = this.posY;
            // Mode 1 drifts up and right and mode 2 up and left, by the offset entry for the
            // current frame.
            if (this.mode == 1) {
                drawX = (short) (this.posX + this.offsetsX[this.frame]);
                drawY = (short) (this.posY - this.offsetsY[this.frame]);
            } else if (this.mode == 2) {
                drawX = (short) (this.posX - this.offsetsX[this.frame]);
                drawY = (short) (this.posY - this.offsetsY[this.frame]);
            }

            if (this.image != null) {
                if (this.kind != 0) {
                    // The image is a strip of 12 equal-width frames.
                    int digitWidth = this.image.getWidth() / 12;
                    // Example: a 120-pixel strip gives digitWidth 10. The value 25 has 2 digits,
                    // so numberWidth is 20; frame 11 goes at drawX-15 and the digits start at
                    // drawX-5, centring all 30 pixels.
                    int numberWidth = UiRenderer.digitCount(this.value) * digitWidth;
                    int startX = drawX - numberWidth / 2;
                    if (this.value > 0) {
                        // Positive values are preceded by frame 11 of the strip.
                        startX = drawX - (numberWidth + digitWidth) / 2;
                        TextUtil.drawImageFrame(g, this.image, digitWidth, this.image.getHeight(), 11, startX, drawY, 36);
                    }

                    TextUtil.drawNumber(g, this.value, this.value > 0 ? startX + digitWidth : startX, drawY, this.image, digitWidth, this.image.getHeight(), 36);
                } else {
                    g.drawImage(this.image, drawX, drawY, 33);
                }
            }
        }
    }

    public void update() {
        // Steps only on even canvas frames, so mode 0 rises 2 pixels per step for 10 steps, 20
        // pixels in all.
        if (GameCanvas.instance.frameCount % 2 == 0) {
            ++this.frame;
            if (this.mode == 0) {
                this.posY = (short) (this.posY - this.yStep);
            }

            // Expiry and the frame reset happen in the same call, so paint never sees frame equal
            // to frameCount.
            if (this.frame >= this.frameCount) {
                this.alive = false;
                this.frame = 0;
            }

        }
    }

    /**
     * Returns a new array one element longer with newItem last; a null array yields a one-element
     * array.
     */
    public static DamageNumber[] append(DamageNumber[] arr, DamageNumber newItem) {
        if (arr == null) {
            DamageNumber[] single;
            (single = new DamageNumber[1])[0] = newItem;
            return single;
        } else {
            DamageNumber[] grown = new DamageNumber[arr.length + 1];
            System.arraycopy(arr, 0, grown, 0, arr.length);
            grown[grown.length - 1] = newItem;
            return grown;
        }
    }

    /**
     * Shifts the later items down inside the passed array itself, then copies all but the last
     * into a new, shorter array. A null or one-element array returns null whatever freedIndex is.
     */
    public static DamageNumber[] removeAt(DamageNumber[] arr, int freedIndex) {
        if (arr != null && arr.length != 1) {
            for(int i = freedIndex; i < arr.length - 1; ++i) {
                arr[i] = arr[i + 1];
            }

            DamageNumber[] shrunk = new DamageNumber[arr.length - 1];
            System.arraycopy(arr, 0, shrunk, 0, arr.length - 1);
            return shrunk;
        } else {
            return null;
        }
    }
}
