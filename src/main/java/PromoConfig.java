/**
 * Operator promotion hook: a "more games" menu entry, its link and a replacement about text. All
 * null: this build carries no promotion.
 */
public final class PromoConfig {
  static String menuLabel;
  static String url;
  static String aboutText;
}
