/** Scene-wide one-shot flags. */
public final class Flags {
  /** TransitionEffect.endLeave disables AI-mode-3 units once, then clears it. */
  static boolean hideAiUnits;
  /** TransitionEffect.endEnter re-enables them once, then clears it. */
  static boolean showAiUnits;
  /** set when the dialogue box wants a redraw */
  static boolean needRepaint;
  /** on touch screens a tap continues the dialogue */
  static boolean tapToContinue;
}
