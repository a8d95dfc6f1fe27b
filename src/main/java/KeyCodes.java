/**
 * Soft-key codes (MIDP leaves them to the handset; these are the common -6/-7 pair MicroEmulator
 * uses). Callers also accept key 8 and Canvas.FIRE as confirm.
 */
public final class KeyCodes {
  /** left soft key: confirm */
  static final int fire = -6;
  /** right soft key: back */
  static final int back = -7;
}
