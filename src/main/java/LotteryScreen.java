import java.util.Timer;

/**
 * The SMS purchase screen of PaymentDialog, drawn in the shared GameForm. States: 0 idle,
 * 1 confirm, 3 request sent, 2 reply received, 5 request failed, 6 finished. The purchase goes to
 * the pay server as request 13 (PayClient.sendPay: openId = pay code, openKey = amount in fen,
 * payDirect = 1 in direct mode); LotteryResultHandler reads the reply. The server's
 * lotteryResult decides: 3 paid, 4 paid with a gift offer, 5 refused. Finishing reports the
 * result to the Callback once (0 only for a paid reply); nothing is granted here.
 */
public final class LotteryScreen implements EventListener {
  /** Result codes of a reply and the result type each maps to (0 paid, 1 not paid). */
  private static final int[] RESULT_CODES = {3, 4, 5};
  private static final byte[] RESULT_TYPES = {0, 0, 1};

  private GameForm panel;
  private byte state;
  private Callback callback;
  private int amount;
  private String payCode;
  private String payload;
  private String text;
  private boolean directMode;
  private LotteryResultHandler handler;
  private Timer timer;

  private String responseText;
  private String data;
  private String lotteryResult;
  private String lotteryMessage;
  private int needBuyAmount;
  private int handselAmount;
  private int offerIndex;
  private int offerScroll;
  private String offerText;
  private String[] offerLines;
  private byte resultType = 1;
  private boolean closed;
  private boolean stopped;
  private boolean reported;

  private Button buyButton;

  public LotteryScreen(GameForm panel) {
    this.panel = panel;
  }

  public void setDirectMode(boolean directMode) {
    this.directMode = directMode;
  }

  /**
   * Opens the confirm panel for one purchase of amountFen (fen) under payCode; text describes
   * it. The result goes to callback.
   */
  public void purchase(int amountFen, String payCode, String payload, String text, Callback callback) {
    this.amount = amountFen;
    this.payCode = payCode;
    this.payload = payload;
    this.text = text;
    this.callback = callback;
    responseText = null;
    data = null;
    lotteryResult = null;
    lotteryMessage = null;
    needBuyAmount = 0;
    handselAmount = 0;
    offerText = null;
    offerLines = null;
    resultType = 1;
    closed = false;
    stopped = false;
    reported = false;
    showState((byte) 1);
  }

  public void handle(Command2 command) {
    boolean back = command.equals(panel.getBackCommand());
    if (state == 1) {
      if (command.equals(buyButton)) {
        send();
      } else if (back) {
        stopped = true;
        showState((byte) 6);
      }
    } else if (state == 3) {
      if (back) {
        stopped = true;
        showState((byte) 6);
      }
    } else if (state == 2 || state == 5) {
      if (back) {
        if (state == 5) {
          stopped = true;
        } else {
          closed = true;
        }
        showState((byte) 6);
      }
    }
  }

  private void send() {
    showState((byte) 3);
    handler = new LotteryResultHandler(this);
    handler.sendPay(payCode == null ? "" : payCode, String.valueOf(amount), directMode ? 1 : 0);
  }

  private void showState(byte newState) {
    // Once finished, late replies and timers change nothing.
    if (state == 6 && newState != 1) {
      return;
    }
    state = newState;
    if (newState != 2 && newState != 5 && timer != null) {
      timer.cancel();
      timer = null;
    }
    panel.clear();
    if (newState == 1) {
      panel.append(new TextItem(text == null ? "" : text, "\n"));
      buyButton = new Button("\u786e\u8ba4\u8d2d\u4e70");
      panel.append(buyButton);
      panel.setCommands("\u786e\u8ba4", "\u8fd4\u56de");
    } else if (newState == 3) {
      panel.append(new TextItem("\u6b63\u5728\u53d1\u9001\u8d2d\u4e70\u8bf7\u6c42\uff0c\u8bf7\u7a0d\u5019", "\n"));
      panel.setCommands("", "\u8fd4\u56de");
    } else if (newState == 2) {
      panel.append(new TextItem(resultMessage(), "\n"));
      for (int i = offerScroll; offerLines != null && i < offerLines.length; i++) {
        panel.append(new TextItem(offerLines[i], null));
      }
      panel.setCommands("", "\u8fd4\u56de");
      // A result without an offer closes by itself after a while.
      if (offerLines == null) {
        schedule(new DelayedCloseTask(this));
      }
    } else if (newState == 5) {
      panel.append(new TextItem("\u8d2d\u4e70\u5931\u8d25", "\n"));
      panel.setCommands("", "\u8fd4\u56de");
      schedule(new DelayedResetTask(this));
    } else if (newState == 6) {
      finish();
    }
    panel.refresh();
  }

  private void schedule(java.util.TimerTask task) {
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer();
    timer.schedule(task, 3000L);
  }

  private String resultMessage() {
    if (lotteryMessage != null && lotteryMessage.length() > 0) {
      return lotteryMessage;
    }
    return resultType == 0 ? "\u8d2d\u4e70\u6210\u529f" : "\u8d2d\u4e70\u5931\u8d25";
  }

  /** Reports once: paid only when a reply said so and the purchase was not stopped. */
  private void finish() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    if (reported || callback == null) {
      return;
    }
    reported = true;
    boolean paid = !stopped && lotteryResult != null && resultType == 0;
    callback.onPurchaseResult(paid ? 0 : 1, paid ? resultMessage() : "\u8d2d\u4e70\u5931\u8d25");
  }

  // Accessors for LotteryResultHandler and the timer tasks.
  static void setClosed(LotteryScreen ls, boolean closed) {
    ls.closed = closed;
  }

  static void setStopped(LotteryScreen ls, boolean stopped) {
    ls.stopped = stopped;
  }

  static void setState(LotteryScreen ls, byte state) {
    ls.showState(state);
  }

  static GameForm getPanel(LotteryScreen ls) {
    return ls.panel;
  }

  static void setResponseText(LotteryScreen ls, String text) {
    ls.responseText = text;
  }

  /** The reply as key=value lines: line ends normalised to "\n". */
  static void parseResponse(LotteryScreen ls) {
    if (ls.responseText == null) {
      ls.data = "";
      return;
    }
    StringBuffer sb = new StringBuffer();
    String s = ls.responseText;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\r') {
        if (i + 1 >= s.length() || s.charAt(i + 1) != '\n') {
          sb.append('\n');
        }
      } else {
        sb.append(c);
      }
    }
    ls.data = sb.toString();
  }

  static String getData(LotteryScreen ls) {
    return ls.data;
  }

  static void setLotteryResult(LotteryScreen ls, String result) {
    ls.lotteryResult = result;
  }

  static void setLotteryMessage(LotteryScreen ls, String message) {
    ls.lotteryMessage = message;
  }

  static boolean hasPurchaseOffer(LotteryScreen ls) {
    return ls.data != null && TextUtil.getString(ls.data, "needBuyAmount") != null;
  }

  static void setNeedBuyAmount(LotteryScreen ls, int amount) {
    ls.needBuyAmount = amount;
  }

  static void setHandselAmount(LotteryScreen ls, int amount) {
    ls.handselAmount = amount;
  }

  static void setOfferIndex(LotteryScreen ls, int index) {
    ls.offerIndex = index;
  }

  static void setOfferScroll(LotteryScreen ls, int scroll) {
    ls.offerScroll = scroll;
  }

  /** The offer text: buy needBuyAmount more (yuan) and get handselAmount as a gift. */
  static void prepareOffer(LotteryScreen ls) {
    ls.offerText = new StringBuffer().append("\u518d\u8d2d\u4e70").append(ls.needBuyAmount)
        .append("\u5143\uff0c\u53ef\u83b7\u8d60").append(ls.handselAmount).toString();
  }

  /** Wraps the offer text to the panel width. */
  static void layoutOffer(LotteryScreen ls) {
    if (ls.offerText == null) {
      ls.offerLines = null;
      return;
    }
    ls.offerLines = TextItem.wrap(ls.offerText, null, ls.panel.getWidth() - (ls.panel.getMargin() << 1), GameForm.font());
    if (ls.offerScroll >= ls.offerLines.length) {
      ls.offerScroll = 0;
    }
  }

  /** The lotteryResult of the reply as a number, -1 when missing or not a number. */
  static int getResultCode(LotteryScreen ls) {
    if (ls.lotteryResult == null) {
      return -1;
    }
    try {
      return Integer.parseInt(ls.lotteryResult.trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  static void setResultType(LotteryScreen ls, byte type) {
    ls.resultType = type;
  }

  /** Result type for the index of a result code in RESULT_CODES; 1 (not paid) when out of range. */
  static int lookupResult(LotteryScreen ls, int index) {
    return index >= 0 && index < RESULT_TYPES.length ? RESULT_TYPES[index] : 1;
  }

  /** Index of the reply's result code in RESULT_CODES, -1 when it is none of them. */
  static int getCurrentIndex(LotteryScreen ls) {
    int code = getResultCode(ls);
    for (int i = 0; i < RESULT_CODES.length; i++) {
      if (RESULT_CODES[i] == code) {
        return i;
      }
    }
    return -1;
  }
}
