/**
 * Reply handler of the coin-account screen (requests 3 login, 4 register, 5 buy). On success the
 * reply text holds key=value lines: login gives nickname, balance (coins) and discount (percent,
 * 100 = none); buy gives balance and msg. Any other status shows the text as a message.
 */
final class Connection extends PayClient {
  private AccountScreen screen;

  Connection(AccountScreen screen) {
    this.screen = screen;
  }

  public final void onPayResult(int request, int status, String text) {
    if (status != 0) {
      AccountScreen.getScreen(screen).showAlert(text != null && text.length() > 0 ? text : "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
      return;
    }
    if (request == 3) {
      AccountScreen.setLoggedIn(screen, true);
      AccountScreen.setNickname(screen, TextUtil.getStringOrEmpty(text, "nickname"));
      AccountScreen.setBalance(screen, intValue(text, "balance", 0));
      AccountScreen.setDiscount(screen, (byte) intValue(text, "discount", 100));
      AccountScreen.writeRecord(screen);
      AccountScreen.showPanel(screen, (byte) 1);
    } else if (request == 4) {
      AccountScreen.setUsername(screen, AccountScreen.getAccountField(screen).getText());
      AccountScreen.setPassword(screen, AccountScreen.getPasswordField(screen).getText());
      AccountScreen.sendLogin(screen, (short) 3);
    } else if (request == 5) {
      AccountScreen.setBalance(screen, intValue(text, "balance", 0));
      String msg = TextUtil.getString(text, "msg");
      AccountScreen.setResultText(screen, msg != null ? msg : "\u8d2d\u4e70\u6210\u529f");
      AccountScreen.showPanel(screen, (byte) 4);
    }
  }

  /** The key's value as a number, or def when the key is missing or not a number. */
  private static int intValue(String text, String key, int def) {
    String v = TextUtil.getString(text, key);
    if (v == null) {
      return def;
    }
    try {
      return Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }
}
