/**
 * Gate for new game and continue (GameMenu). Refused, the menu sets GameCanvas.dialogId = 6.
 */
public final class StartGuard {
  /**
   * The MIDlet must run with its own application descriptor (MIDlet-Name), and every resource the
   * config lists under "crack" must be present in the jar.
   */
  public static boolean allowed() {
    if (Main.instance == null || Main.instance.getAppProperty("MIDlet-Name") == null) {
      return false;
    }
    String[] names = GameConfig.crackList;
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i] != null && names[i].length() > 0 && !ResourcePack.hasEntry(names[i])
          && StartGuard.class.getResourceAsStream(names[i]) == null) {
        return false;
      }
    }
    return true;
  }
}
