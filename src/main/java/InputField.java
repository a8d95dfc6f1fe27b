import javax.microedition.lcdui.Graphics;

/**
 * A one-line text field of a GameForm. Activating it (openEditor) opens the native TextInputForm,
 * which writes the text back through setText. Type 1 shows the text masked.
 */
public class InputField extends Command2 {
  private byte type;
  private String text;
  private String title;

  public InputField(byte type, String text, String title) {
    super(true);
    this.type = type;
    this.text = text == null ? "" : text;
    this.title = title;
  }

  public String getText() {
    return text;
  }

  /** Opens the native editor for this field. */
  public void openEditor() {
    Main.display.setCurrent(new TextInputForm(this));
  }

  public void setText(String text) {
    this.text = text == null ? "" : text;
    if (host != null) {
      host.refresh();
    }
  }

  public void layout(GameForm form) {
    super.layout(form);
    this.height = (short) (GameForm.lineHeight() + 4);
  }

  public void paint(Graphics g) {
    g.setColor(focused ? 0xFFBE43 : 0xFFFFFF);
    g.fillRect(x, y + 1, width, height - 2);
    g.setColor(0);
    g.drawRect(x, y + 1, width - 1, height - 3);
    String shown = text;
    if (type == 1) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
        sb.append('*');
      }
      shown = sb.toString();
    }
    g.setFont(GameForm.font());
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    g.clipRect(x + 1, y + 1, width - 2, height - 2);
    g.drawString(shown, x + 3, y + 2, Graphics.LEFT | Graphics.TOP);
    g.setClip(cx, cy, cw, ch);
  }

  static String getTitle(InputField field) {
    return field.title;
  }

  static String getText(InputField field) {
    return field.text;
  }
}
