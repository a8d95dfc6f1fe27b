import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import java.util.Vector;

/**
 * Read-only text, wrapped to the form width. lineSep (for example "\n") splits the text into
 * lines first; null keeps it as one paragraph.
 */
public class TextItem extends Command2 {
  private String text;
  private String lineSep;
  private String[] lines;

  public TextItem(String text, String lineSep) {
    super(false);
    this.text = text == null ? "" : text;
    this.lineSep = lineSep;
  }

  public void layout(GameForm form) {
    super.layout(form);
    lines = wrap(text, lineSep, width, GameForm.font());
    height = (short) (lines.length * GameForm.lineHeight());
  }

  public void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.setFont(GameForm.font());
    for (int i = 0; lines != null && i < lines.length; i++) {
      g.drawString(lines[i], x, y + i * GameForm.lineHeight(), Graphics.LEFT | Graphics.TOP);
    }
  }

  /** Splits at sep (when not null), then breaks each piece where it gets wider than width. */
  static String[] wrap(String s, String sep, int width, Font font) {
    Vector out = new Vector();
    int start = 0;
    while (true) {
      int end = sep == null ? -1 : s.indexOf(sep, start);
      String piece = end < 0 ? s.substring(start) : s.substring(start, end);
      int from = 0;
      do {
        int to = from;
        while (to < piece.length() && font.substringWidth(piece, from, to - from + 1) <= width) {
          to++;
        }
        if (to == from && to < piece.length()) {
          to++;
        }
        out.addElement(piece.substring(from, to));
        from = to;
      } while (from < piece.length());
      if (end < 0) {
        break;
      }
      start = end + sep.length();
    }
    String[] res = new String[out.size()];
    out.copyInto(res);
    return res;
  }
}
