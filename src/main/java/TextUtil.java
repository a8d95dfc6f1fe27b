/*
 * Static helpers for reading resources, parsing marked-up data text, growing arrays and drawing.
 * readText and loadText get bytes through readResource, which tries the resource pack first and
 * then the classpath, decode them as UTF-8 and strip a leading BOM; readText keeps the last
 * successful text in cachedText/cachedPath. The section parsers chain sectionOf, lines, split and
 * the scalar parsers, so a missing start marker gives null and a malformed number gives 0. The
 * drawing helpers share the static font and its metrics.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 文本、资源读取、数据解析与绘制的公共工具（全部为静态成员，UiRenderer 继承本类）
public class TextUtil {

  /** 游戏使用的字体 */
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /** 字体高度 */
  public static short fontHeight = (short) font.getHeight();
  /** 文本行高 */
  public static short lineHeight = (short) font.getHeight();
  /** 一个汉字的宽度 */
  public static int charWidth = font.charWidth('\u4e00');
  /** 字号（一个汉字的宽度） */
  public static int fontSize = charWidth;
  /** 选项框左右留白 */
  public static int padding = 8;
  /** 打字效果每步前进的像素 */
  public static int typeSpeed = charWidth;

  /** 最近一次读取的文本及其路径 */
  public static String cachedText;
  /**
   * Set only together with cachedText, and only after a successful load, so the pair always
   * describes one file.
   */
  public static String cachedPath;

  // ---------------------------------------------------------------- reading

  /** 读取资源文本（UTF-8），不存在时返回 null。最近一次读取的文本会缓存下来。 */
  public static synchronized String readText(String path) {
    if (path == null) return null;
    // The cache holds one entry, so alternating between two paths reloads each time; a hit returns
    // the same String object.
    if (path.equals(cachedPath) && cachedText != null) return cachedText;
    String text = loadText(path, true);
    // A failed load leaves the previous cache entry in place rather than clearing it.
    if (text != null) {
      cachedPath = path;
      cachedText = text;
    }
    return text;
  }

  /** 读取资源文本（UTF-8）；usePack 为 true 时先查资源包索引 */
  public static String loadText(String path, boolean usePack) {
    byte[] data = readResource(path, usePack);
    if (data == null) return null;
    String text;
    try {
      // The UTF-8 decoding failure (UnsupportedEncodingException is an IOException) falls back to
      // the platform default charset.
      text = new String(data, "UTF-8");
    } catch (IOException e) {
      text = new String(data);
    }
    // Removing the BOM lets a key on the first line be found by getString, which only matches a
    // key at index 0 or after a line break.
    if (text.length() > 0 && text.charAt(0) == '\uFEFF') text = text.substring(1);
    return text;
  }

  /** 读取资源的字节；usePack 为 true 且资源包索引中有该资源时从资源包读取 */
  public static byte[] readResource(String path, boolean usePack) {
    if (path == null) return null;
    // When the pack has an entry but reading it yields null, the code falls through to the
    // classpath copy.
    if (usePack && ResourcePack.hasEntry(path)) {
      byte[] data = ResourcePack.readFile(path);
      if (data != null) return data;
    }
    InputStream is = TextUtil.class.getResourceAsStream(path);
    if (is == null) return null;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      // Stops on -1 (end of stream) and also on a 0-byte read.
      while ((n = is.read(buf)) > 0) {
        bos.write(buf, 0, n);
      }
      return bos.toByteArray();
    } catch (IOException e) {
      // A read error is reported the same way as a missing resource: null.
      e.printStackTrace();
      return null;
    } finally {
      try {
        // Closing happens on every path; a failure to close is ignored because the data is already
        // collected or lost.
        is.close();
      } catch (IOException e) {
      }
    }
  }

  // ---------------------------------------------------------------- basic splitting

  /** 按分隔串切分（非正则），保留空项；sep 为 null 或空时返回整串 */
  static String[] split(String s, String sep) {
    if (s == null) return null;
    // Empty items are kept: split("a,,b", ",") gives {"a", "", "b"}, and "a," gives {"a", ""}.
    if (sep == null || sep.length() == 0) return new String[] { s };
    Vector v = new Vector();
    int from = 0;
    int i;
    while ((i = s.indexOf(sep, from)) >= 0) {
      v.addElement(s.substring(from, i));
      from = i + sep.length();
    }
    v.addElement(s.substring(from));
    String[] out = new String[v.size()];
    v.copyInto(out);
    return out;
  }

  /** 把文本按行切分（兼容 \r\n），去掉空行 */
  static String[] lines(String s, String rowSep) {
    if (s == null) return null;
    // With the default "\n" separator, a "\r\n" file leaves a trailing '\r' on each piece, which
    // stripCr removes.
    String[] raw = split(s, rowSep == null ? "\n" : rowSep);
    Vector v = new Vector();
    for (int i = 0; i < raw.length; i++) {
      String line = stripCr(raw[i]);
      // Blank lines are dropped, but kept lines are not trimmed, so leading spaces survive into
      // the cells.
      if (line.trim().length() > 0) v.addElement(line);
    }
    String[] out = new String[v.size()];
    v.copyInto(out);
    return out;
  }

  /**
   * Trims only CR and LF characters at both ends; spaces and tabs stay.
   */
  private static String stripCr(String s) {
    int start = 0;
    int end = s.length();
    while (start < end && (s.charAt(start) == '\r' || s.charAt(start) == '\n')) start++;
    while (end > start && (s.charAt(end - 1) == '\r' || s.charAt(end - 1) == '\n')) end--;
    return s.substring(start, end);
  }

  private static boolean isNumber(String s) {
    int n = s.length();
    if (n == 0) return false;
    // An optional sign followed by at least one digit; "-" or "+" alone is rejected.
    int i = (s.charAt(0) == '-' || s.charAt(0) == '+') ? 1 : 0;
    if (i == n) return false;
    for (; i < n; i++) {
      char c = s.charAt(i);
      if (c < '0' || c > '9') return false;
    }
    return true;
  }

  /** 收集各行中按 sep 切分出的所有数字 */
  private static int[] collectNumbers(String[] rows, String sep) {
    if (rows == null) return null;
    int[] out = new int[0];
    for (int i = 0; i < rows.length; i++) {
      String[] cells = split(rows[i], sep);
      for (int j = 0; j < cells.length; j++) {
        String c = cells[j].trim();
        // Digit strings too large for an int still pass isNumber and become 0 through parseInt.
        if (isNumber(c)) out = append(out, parseInt(c));
      }
    }
    return out;
  }

  // ---------------------------------------------------------------- sections

  /** 取 start 标记之后到其后第一个 end 标记之前的文本；没有 start 时返回 null */
  public static String sectionOf(String text, String start, String end) {
    if (text == null || start == null) return null;
    // Uses the first occurrence of start anywhere in the text, not only at a line start.
    int i = text.indexOf(start);
    if (i < 0) return null;
    i += start.length();
    // The end marker is searched only after the start marker; without it the section runs to the
    // end of the text.
    int j = end == null ? -1 : text.indexOf(end, i);
    if (j < 0) j = text.length();
    return text.substring(i, j);
  }

  /** 段落中的表格：行按 rowSep（null 为换行）切分，列按 colSep 切分，保留空列 */
  public static String[][] parseRows(String text, String start, String end, String rowSep, String colSep) {
    // A missing section gives lines(null), so the whole result is null rather than an empty table.
    String[] rows = lines(sectionOf(text, start, end), rowSep);
    if (rows == null) return null;
    String[][] out = new String[rows.length][];
    for (int i = 0; i < rows.length; i++) {
      out[i] = split(rows[i], colSep);
    }
    return out;
  }

  /** 以 TAB 分列的表格 */
  public static String[][] parseSections(String text, String start, String end, String rowSep) {
    return parseRows(text, start, end, rowSep, "\t");
  }

  /** 段落中的字符串列表：按换行和 itemSep 切分，去掉首尾空白与空项 */
  public static String[] parseStrings(String text, String start, String end, String itemSep, String colSep) {
    String[] rows = lines(sectionOf(text, start, end), null);
    if (rows == null) return null;
    String[] out = new String[0];
    for (int i = 0; i < rows.length; i++) {
      String[] items = split(rows[i], itemSep);
      for (int j = 0; j < items.length; j++) {
        String item = items[j].trim();
        if (item.length() > 0) out = append(out, item);
      }
    }
    return out;
  }

  /** 段落中以 sep 分隔的短整型表，每行一组 */
  public static short[][] parseBlocks(String text, String start, String end, String sep) {
    String[] rows = lines(sectionOf(text, start, end), null);
    if (rows == null) return null;
    short[][] out = new short[rows.length][];
    for (int i = 0; i < rows.length; i++) {
      // Unlike parseShortList, non-numeric cells are kept here as 0, so column positions stay
      // aligned; rows may differ in length.
      out[i] = parseShorts(rows[i], sep);
    }
    return out;
  }

  /** 段落中以 sep 分隔的整型表，每行一组 */
  public static int[][] parseIntTable(String text, String start, String end, String sep) {
    String[] rows = lines(sectionOf(text, start, end), null);
    if (rows == null) return null;
    int[][] out = new int[rows.length][];
    for (int i = 0; i < rows.length; i++) {
      String[] cells = split(rows[i], sep);
      out[i] = new int[cells.length];
      for (int j = 0; j < cells.length; j++) {
        out[i][j] = parseInt(cells[j]);
      }
    }
    return out;
  }

  /** 段落中以 sep 分隔的字符串表，每行一组 */
  public static String[][] parseKeyValues(String text, String start, String end, String sep) {
    String[] rows = lines(sectionOf(text, start, end), null);
    if (rows == null) return null;
    String[][] out = new String[rows.length][];
    for (int i = 0; i < rows.length; i++) {
      out[i] = split(rows[i], sep);
    }
    return out;
  }

  /** 扫描段落（同 parseKeyValues） */
  public static String[][] scanSection(String text, String start, String end, String sep) {
    return parseKeyValues(text, start, end, sep);
  }

  /** 段落中每行第一个 sep 之后的文本（没有 sep 时为整行） */
  public static String[] parseSection(String text, String start, String end, String sep) {
    String[] rows = lines(sectionOf(text, start, end), null);
    if (rows == null) return null;
    String[] out = new String[rows.length];
    for (int i = 0; i < rows.length; i++) {
      int k = sep == null ? -1 : rows[i].indexOf(sep);
      // With sep "=", the line "3=hello" yields "hello"; a null sep returns each line whole.
      out[i] = k < 0 ? rows[i] : rows[i].substring(k + sep.length());
    }
    return out;
  }

  /** 段落中所有数字组成的一维短整型列表 */
  public static short[] parseShortList(String text, String start, String end, String sep) {
    int[] v = collectNumbers(lines(sectionOf(text, start, end), null), sep);
    if (v == null) return null;
    short[] out = new short[v.length];
    // Values are truncated to 16 bits: 70000 becomes 4464.
    for (int i = 0; i < v.length; i++) out[i] = (short) v[i];
    return out;
  }

  /** 段落中所有数字组成的一维整型列表 */
  public static int[] parseIntSection(String text, String start, String end, String sep) {
    return collectNumbers(lines(sectionOf(text, start, end), null), sep);
  }

  /** 段落中所有数字组成的一维字节列表 */
  public static byte[] parseBytes(String text, String start, String end, String sep) {
    int[] v = collectNumbers(lines(sectionOf(text, start, end), null), sep);
    if (v == null) return null;
    byte[] out = new byte[v.length];
    // Values are truncated to 8 bits: 200 becomes -56.
    for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
    return out;
  }

  // ---------------------------------------------------------------- key=value lookups

  /** 取行首为 key= 的那一行中 = 之后的值（去掉首尾空白）；没有该键时返回 null */
  public static String getString(String text, String key) {
    if (text == null || key == null) return null;
    // Including '=' in the search stops key "size" from matching a "sizeX=" line.
    String k = key + "=";
    int from = 0;
    int i;
    while ((i = text.indexOf(k, from)) >= 0) {
      // A match counts only at a line start; for "xsize=1\nsize=2" and key "size", index 1 is
      // skipped and the second line gives "2". Indented keys are not found.
      if (i == 0 || text.charAt(i - 1) == '\n' || text.charAt(i - 1) == '\r') {
        int s = i + k.length();
        int e = text.indexOf('\n', s);
        if (e < 0) e = text.length();
        // The value ends at the next '\n'; trim removes a trailing '\r' and surrounding spaces.
        return text.substring(s, e).trim();
      }
      from = i + 1;
    }
    return null;
  }

  public static String getStringOrEmpty(String text, String key) {
    String v = getString(text, key);
    return v == null ? "" : v;
  }

  public static byte getByte(String text, String key) {
    // A missing key or unparsable value gives 0.
    return parseByte(getString(text, key));
  }

  public static short parseShort(String text, String key) {
    return parseShort(getString(text, key));
  }

  public static int getInt(String text, String key) {
    return parseInt(getString(text, key));
  }

  public static boolean getBoolean(String text, String key) {
    // A missing key gives false.
    return parseBoolean(getString(text, key));
  }

  /** 值按 , 切分成字符串数组 */
  public static String[] getStrings(String text, String key) {
    String v = getString(text, key);
    if (v == null) return null;
    String[] out = split(v, ",");
    // Items are trimmed, so "a, b" gives {"a", "b"}.
    for (int i = 0; i < out.length; i++) out[i] = out[i].trim();
    return out;
  }

  /** 值按 , 切分成整型数组 */
  public static int[] getInts(String text, String key) {
    String v = getString(text, key);
    if (v == null) return null;
    // An empty value is not special-cased here: "key=" gives split("", ",") = {""}, and so {0}.
    String[] cells = split(v, ",");
    int[] out = new int[cells.length];
    for (int i = 0; i < cells.length; i++) out[i] = parseInt(cells[i]);
    return out;
  }

  /** 值按 , 切分成短整型数组 */
  public static short[] parseShortArray(String text, String key) {
    String v = getString(text, key);
    // An empty or whitespace-only value gives an empty array (see parseShorts), unlike getInts.
    return v == null ? null : parseShorts(v, ",");
  }

  /** 值按 , 切分成字节数组 */
  public static byte[] parseByteArray(String text, String key) {
    String v = getString(text, key);
    return v == null ? null : parseByteList(v, ",");
  }

  // ---------------------------------------------------------------- scalars

  static int parseInt(String s) {
    if (s == null) return 0;
    s = s.trim();
    // The sign is removed before Integer.parseInt, so "+5" gives 5.
    if (s.startsWith("+")) s = s.substring(1);
    if (s.length() == 0) return 0;
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      // Non-numeric or out-of-range text gives 0, which cannot be told apart from a real 0.
      return 0;
    }
  }

  public static short parseShort(String s) {
    // Truncates to 16 bits after int parsing, so "40000" gives -25536.
    return (short) parseInt(s);
  }

  public static byte parseByte(String s) {
    return (byte) parseInt(s);
  }

  /** "true"（不分大小写）或 "1" 为真 */
  public static boolean parseBoolean(String s) {
    if (s == null) return false;
    s = s.trim();
    // Only "true" in any case or exactly "1" is true; "yes" or "2" are false.
    return "true".equals(s.toLowerCase()) || "1".equals(s);
  }

  // ---------------------------------------------------------------- value splitting

  /** 把 "1,2,3" 之类的值切分成短整型数组；空串得到空数组 */
  public static short[] parseShorts(String value, String sep) {
    if (value == null) return null;
    if (value.trim().length() == 0) return new short[0];
    String[] cells = split(value, sep);
    short[] out = new short[cells.length];
    // Empty cells become 0: "1,,3" gives {1, 0, 3}.
    for (int i = 0; i < cells.length; i++) out[i] = parseShort(cells[i]);
    return out;
  }

  public static byte[] parseByteList(String value, String sep) {
    if (value == null) return null;
    if (value.trim().length() == 0) return new byte[0];
    String[] cells = split(value, sep);
    byte[] out = new byte[cells.length];
    for (int i = 0; i < cells.length; i++) out[i] = parseByte(cells[i]);
    return out;
  }

  /** "1,2|3,4" 之类的值：先按 rowSep 分行，再按 colSep 分列 */
  public static short[][] parseShortGrid(String value, String rowSep, String colSep) {
    if (value == null) return null;
    // Rows are not skipped when blank; parseShorts turns a blank row into an empty short[] so row
    // indexes are kept.
    String[] rows = split(value, rowSep);
    short[][] out = new short[rows.length][];
    for (int i = 0; i < rows.length; i++) out[i] = parseShorts(rows[i], colSep);
    return out;
  }

  public static int[][] parseIntGrid(String value, String rowSep, String colSep) {
    if (value == null) return null;
    String[] rows = split(value, rowSep);
    int[][] out = new int[rows.length][];
    for (int i = 0; i < rows.length; i++) {
      // A blank row becomes an empty int[], keeping row positions: "1,2||3" gives {{1,2}, {},
      // {3}}.
      String[] cells = rows[i].trim().length() == 0 ? new String[0] : split(rows[i], colSep);
      out[i] = new int[cells.length];
      for (int j = 0; j < cells.length; j++) out[i][j] = parseInt(cells[j]);
    }
    return out;
  }

  /** 按字体宽度把文本折成不超过 width 的多行；换行符强制换行 */
  public static String[] wrapText(String text, int width) {
    if (text == null) return new String[0];
    Vector v = new Vector();
    String[] paragraphs = split(text, "\n");
    for (int p = 0; p < paragraphs.length; p++) {
      // stripCr is needed because text split on "\n" alone leaves the '\r' of CRLF line ends.
      String s = stripCr(paragraphs[p]);
      int start = 0;
      int n = s.length();
      if (n == 0) {
        // Only inner empty paragraphs add a blank line; blank lines at the start or end of the
        // text are dropped.
        if (p > 0 && p < paragraphs.length - 1) v.addElement("");
        continue;
      }
      while (start < n) {
        // Each line takes at least one character, even when that character alone is wider than
        // width, so the loop always advances.
        int end = start + 1;
        int w = font.charWidth(s.charAt(start));
        while (end < n) {
          int cw = font.charWidth(s.charAt(end));
          // Width 0 or less disables wrapping. With 12-pixel characters and width 24, "abcde"
          // becomes "ab", "cd", "e".
          if (width > 0 && w + cw > width) break;
          w += cw;
          end++;
        }
        v.addElement(s.substring(start, end));
        start = end;
      }
    }
    String[] out = new String[v.size()];
    v.copyInto(out);
    return out;
  }

  /** 先按 sep 分段（跳过空段），再逐段按宽度折行；没有文本（如缺少该段）时返回 null */
  public static String[] wrap(String text, String sep, int width) {
    if (text == null) return null;
    String[] parts = split(text, sep);
    String[] out = new String[0];
    for (int i = 0; i < parts.length; i++) {
      // Parts that are empty after removing CR/LF are skipped, so consecutive separators give no
      // blank lines.
      if (stripCr(parts[i]).length() == 0) continue;
      String[] lines = wrapText(parts[i], width);
      for (int j = 0; j < lines.length; j++) out = append(out, lines[j]);
    }
    return out;
  }

  // ---------------------------------------------------------------- arrays

  public static short[] append(short[] a, int v) {
    // A null array counts as empty; every call allocates and copies, so building n items by
    // appending costs O(n²) copying.
    int n = a == null ? 0 : a.length;
    short[] out = new short[n + 1];
    if (n > 0) System.arraycopy(a, 0, out, 0, n);
    out[n] = (short) v;
    return out;
  }

  public static String[] append(String[] a, String v) {
    int n = a == null ? 0 : a.length;
    String[] out = new String[n + 1];
    if (n > 0) System.arraycopy(a, 0, out, 0, n);
    out[n] = v;
    return out;
  }

  public static byte[] append(byte[] a, int v) {
    int n = a == null ? 0 : a.length;
    byte[] out = new byte[n + 1];
    if (n > 0) System.arraycopy(a, 0, out, 0, n);
    out[n] = (byte) v;
    return out;
  }

  public static int[] append(int[] a, int v) {
    int n = a == null ? 0 : a.length;
    int[] out = new int[n + 1];
    if (n > 0) System.arraycopy(a, 0, out, 0, n);
    out[n] = v;
    return out;
  }

  public static byte[][] append(byte[][] a, byte[] v) {
    int n = a == null ? 0 : a.length;
    byte[][] out = new byte[n + 1][];
    if (n > 0) System.arraycopy(a, 0, out, 0, n);
    out[n] = v;
    return out;
  }

  public static short[][] append(short[][] a, short[] v) {
    int n = a == null ? 0 : a.length;
    short[][] out = new short[n + 1][];
    if (n > 0) System.arraycopy(a, 0, out, 0, n);
    out[n] = v;
    return out;
  }

  public static int[][] append(int[][] a, int[] v) {
    int n = a == null ? 0 : a.length;
    int[][] out = new int[n + 1][];
    if (n > 0) System.arraycopy(a, 0, out, 0, n);
    out[n] = v;
    return out;
  }

  public static boolean contains(byte[] a, int v) {
    if (a == null) return false;
    // The byte elements are widened to int, so an element -1 matches v = -1 but not v = 255.
    for (int i = 0; i < a.length; i++) if (a[i] == v) return true;
    return false;
  }

  public static boolean contains(short[] a, int v) {
    if (a == null) return false;
    for (int i = 0; i < a.length; i++) if (a[i] == v) return true;
    return false;
  }

  public static boolean contains(int[] a, int v) {
    if (a == null) return false;
    for (int i = 0; i < a.length; i++) if (a[i] == v) return true;
    return false;
  }

  /** 去掉数组中所有等于 value 的元素 */
  public static int[] removeInt(int[] a, int value) {
    if (a == null) return null;
    int[] out = new int[0];
    // Returns a new array even when nothing is removed; an all-matching input gives an empty
    // array, not null.
    for (int i = 0; i < a.length; i++) if (a[i] != value) out = append(out, a[i]);
    return out;
  }

  /** 去掉下标为 index 的元素 */
  public static byte[] removeByteAt(byte[] a, int index) {
    // A null array or an out-of-range index returns the same array unchanged.
    if (a == null || index < 0 || index >= a.length) return a;
    byte[] out = new byte[a.length - 1];
    System.arraycopy(a, 0, out, 0, index);
    System.arraycopy(a, index + 1, out, index, a.length - index - 1);
    return out;
  }

  /** 从方向池中去掉 value；若去掉后为空则保持原池 */
  public static byte[] shiftBytes(byte[] a, int value) {
    if (a == null) return null;
    byte[] out = new byte[0];
    for (int i = 0; i < a.length; i++) if (a[i] != value) out = append(out, a[i]);
    // Removing every element would leave an empty pool, so the original array is returned instead:
    // {2, 2} with value 2 stays {2, 2}.
    return out.length == 0 ? a : out;
  }

  /** 去掉第 index 行，没有剩余行时返回 null */
  public static short[][] removeRowAt(short[][] table, int index) {
    // A table with one row gives null for any index, including out-of-range ones.
    if (table == null || table.length <= 1) return null;
    if (index < 0 || index >= table.length) return table;
    short[][] out = new short[table.length - 1][];
    System.arraycopy(table, 0, out, 0, index);
    System.arraycopy(table, index + 1, out, index, table.length - index - 1);
    return out;
  }

  // ---------------------------------------------------------------- drawing

  /** 画图片中的第 frame 格（格子从左到右、再从上到下排列，每格 fw×fh） */
  public static void drawImageFrame(Graphics g, Image img, int fw, int fh, int frame, int x, int y, int anchor) {
    if (g == null || img == null || fw <= 0 || fh <= 0 || frame < 0) return;
    // Frames count across the image first: a 100-pixel-wide image with fw 32 has 3 columns, so
    // frame 4 is at sx 32, sy fh.
    int cols = img.getWidth() / fw;
    if (cols <= 0) return;
    int sx = (frame % cols) * fw;
    int sy = (frame / cols) * fh;
    // Frames past the bottom of the image are silently not drawn.
    if (sy + fh > img.getHeight()) return;
    g.drawRegion(img, sx, sy, fw, fh, 0, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }

  /** 画描边文字：先用 outline 色在四周各画一次，再用 color 画本体 */
  public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
    if (g == null || s == null) return;
    g.setFont(font);
    if (anchor == 0) anchor = Graphics.TOP | Graphics.LEFT;
    // drawString does not accept VCENTER, so it is turned into TOP with y moved up by half the
    // font height.
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= font.getHeight() / 2;
      anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
    }
    // Four copies shifted one pixel left, right, up and down form the outline; the colour is drawn
    // last so it stays on top.
    g.setColor(outline);
    g.drawString(s, x - 1, y, anchor);
    g.drawString(s, x + 1, y, anchor);
    g.drawString(s, x, y - 1, anchor);
    g.drawString(s, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  /** 用数字图（第 n 格为数字 n，每格 dw×dh）画整数；锚点作用于整串数字 */
  public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int dw, int dh, int anchor) {
    if (g == null || digits == null) return;
    // The sign is not drawn; -42 draws as "42".
    String s = String.valueOf(value < 0 ? -value : value);
    int w = s.length() * dw;
    // The anchor applies to the whole string: for 123 with dw 8 and HCENTER, w is 24 and x moves
    // left by 12.
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= w / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= w;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= dh / 2;
    } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
      y -= dh;
    }
    for (int i = 0; i < s.length(); i++) {
      // Each digit character minus '0' is the frame index into the digit image.
      drawImageFrame(g, digits, dw, dh, s.charAt(i) - '0', x + i * dw, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /** 十进制位数（不含负号） */
  public static int digitCount(int value) {
    if (value < 0) value = -value;
    // Starts at 1 so 0 counts as one digit; 12345 gives 5.
    int n = 1;
    while (value >= 10) {
      value /= 10;
      n++;
    }
    return n;
  }

  // ---------------------------------------------------------------- misc

  /** 两矩形是否相交（含边界；宽高为 0 的矩形视作一点） */
  public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    // Edges are inclusive, so rectangles that only touch count as intersecting.
    return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
  }

  /** 两个 {x, y, w, h} 矩形是否相交 */
  public static boolean intersects(short[] a, short[] b) {
    if (a == null || b == null || a.length < 4 || b.length < 4) return false;
    return rectsIntersect(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
  }

  /** keyStates 中是否按下了 action 对应的键 */
  public static boolean isKeyDown(int states, int action) {
    // Each action is one bit: action 3 tests mask 8.
    return (states & (1 << action)) != 0;
  }

  /** 写入网络请求的文本，null 视作空串 */
  public static String encode(String s) {
    // Only null is replaced; the text is otherwise returned as it is.
    return s == null ? "" : s;
  }
}
