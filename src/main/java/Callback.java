/**
 * Result of a purchase: status 0 = paid, anything else = not paid. msg is the text to show.
 */
public interface Callback {
  public void onPurchaseResult(int status, String msg);
}
