/*
 * A focusable labelled box: layout keeps the base item's place and width but makes it one text
 * line plus 4 pixels tall, and paint swaps fill, border and text colours on focus.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A focusable push button with a centred label.
 */
public class Button extends Command2 {
  private String label;

  public Button(String label) {
    super(true);
    this.label = label;
  }

  public void layout(GameForm form) {
    super.layout(form);
    this.height = (short) (GameForm.lineHeight() + 4);
  }

  public void paint(Graphics g) {
    g.setColor(focused ? 0xFFBE43 : 0x5A5046);
    g.fillRect(x + 4, y + 1, width - 8, height - 2);
    g.setColor(focused ? 0 : 0xA09080);
    // drawRect covers width+1 by height+1 pixels, so this border exactly edges the fill above.
    g.drawRect(x + 4, y + 1, width - 9, height - 3);
    g.setColor(focused ? 0x3E3830 : 0xFFFFFF);
    g.setFont(GameForm.font());
    g.drawString(label, x + width / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
  }
}
