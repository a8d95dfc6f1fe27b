/** Billing mode. Purchases are always paid: freeMode stays false. */
public final class Billing {
  static final boolean freeMode = false;
}
