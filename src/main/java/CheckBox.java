/*
 * Draws and places a one-line check box form item. layout stacks it below the container's current
 * content, at full width minus both margins and one font height tall. paint draws a square box of
 * that height, a pixel check mark inside it when checked, and the label to its right. setChecked
 * only sets the flag that paint reads.
 */
import javax.microedition.lcdui.Graphics;

public final class CheckBox extends Command2 {
    private String text;
    private boolean checked;
    // Pairs of x, y offsets; each pair is one pixel of the check mark.
    private static final byte[] checkMarkPoints = new byte[]{0, 6, 1, 5, 2, 6, 2, 7, 3, 8, 4, 6, 4, 7, 5, 4, 5, 5, 6, 2, 6, 3, 7, 0, 7, 1};

    public CheckBox(String label) {
        super(true);
        this.text = label;
    }

    public final void paint(Graphics g) {
        // Focus swaps the two colours and adds a filled frame behind the box and label.
        int foreground = 16777215;
        int background = 4077616;
        if (this.focused) {
            foreground = 4077616;
            background = 16760131;
            g.setColor(0);
            g.fillRect(this.x, this.y, this.width, this.height);
            g.setColor(16760131);
            g.fillRect(this.x + 1, this.y + 1, this.width - 2, this.height - 2);
        }

        // The box is inset 2 pixels within a font-height square: with fontHeight 16 the outer fill
        // is 12x12 at x+2 and the inner fill 10x10 at x+3.
        byte boxSize = (byte) TextUtil.fontHeight;
        g.setColor(foreground);
        g.fillRect(this.x + 2, this.y + 2, boxSize - 4, boxSize - 4);
        g.setColor(background);
        g.fillRect(this.x + 3, this.y + 3, boxSize - 6, boxSize - 6);
        if (this.checked) {
            // Centres an 8x8 mark in the font-height square, so fontHeight 16 puts it at x+4, y+4.
            int markX = this.x + (boxSize - 8) / 2;
            int markY = this.y + (boxSize - 8) / 2;
            g.setColor(foreground);

            for (byte i = 0; i < checkMarkPoints.length - 1; i += 2) {
                // Start and end points are equal, so each drawLine plots a single pixel.
                g.drawLine(markX + checkMarkPoints[i], markY + checkMarkPoints[i + 1], markX + checkMarkPoints[i], markY + checkMarkPoints[i + 1]);
            }
        }

        g.setColor(foreground);
        g.drawString(this.text, this.x + boxSize + 2, this.y, Graphics.LEFT | Graphics.TOP);
    }

    public final void layout(GameForm container) {
        this.host = container;
        this.x = container.getMargin();
        this.y = (short) (container.getY() + container.getContentHeight());
        // The margin is doubled so the item keeps an equal gap on both sides.
        this.width = (short) (container.getWidth() - (container.getMargin() << 1));
        this.height = TextUtil.fontHeight;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }
}
