/** Global state flags read by the renderer. */
public final class GameState {
  /** a scene reload is pending; drawButtons then shows the focus button */
  static boolean needsReload;
}
