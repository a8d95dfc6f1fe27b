import javax.microedition.lcdui.Graphics;

/**
 * One item of a GameForm. The form lays it out below the items before it (layout) and draws it
 * (paint). Focusable items can be selected and are handed to the form's listener when activated.
 */
public abstract class Command2 {
  short x;
  short y;
  short width;
  short height;
  boolean focused;
  final boolean focusable;
  GameForm host;

  public Command2(boolean focusable) {
    this.focusable = focusable;
  }

  public abstract void paint(Graphics g);

  /** Full form width less the margins, one text line tall, below the current content. */
  public void layout(GameForm form) {
    this.host = form;
    this.x = form.getMargin();
    this.y = (short) (form.getY() + form.getContentHeight());
    this.width = (short) (form.getWidth() - (form.getMargin() << 1));
    this.height = (short) GameForm.lineHeight();
  }
}
