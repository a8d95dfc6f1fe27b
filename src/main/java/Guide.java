/**
 * The tutorial key guide (and the battle restrictions a guided step sets). While active, only the
 * key named by label is accepted; any other key shows wrongKeyText as a toast; its text replaces
 * the page hint. As the canvas overlay it holds the toast text in content.
 */
public final class Guide {
  boolean active;
  String text;
  /** The one key accepted: 左软键, 右软键, 上, 下, 左, 右. */
  String label;
  /** Toast shown for a wrong key. */
  String wrongKeyText;
  /** The guide opened the menu; back closes the whole menu. */
  boolean pending;
  /** Skills cost no MP (tutorial battle). */
  boolean freeCost;
  boolean cannotEscape;
  boolean noShop;
  /** Battle outcome for the script: 1 won, 0 escaped, -1 lost. */
  int battleOutcome;
  /** What the overlay shows (the toast text), null when nothing. */
  Object content;
  private int mode;

  /** Starts a guide step: show text, accept only the key named by keyLabel. */
  public final void show(String text, String keyLabel, String wrongKeyText) {
    this.text = text;
    this.label = keyLabel;
    this.wrongKeyText = wrongKeyText;
    this.active = true;
    this.mode = 1;
  }

  /** Ends the guide step: 3 after the accepted key was handled, 0 on a reset. */
  public final void setMode(int mode) {
    this.mode = mode;
    if (mode == 0 || mode == 3) {
      active = false;
      pending = false;
      label = null;
      text = null;
    }
    if (mode == 3 && GameCanvas.instance.scene != null && GameCanvas.instance.scene.script != null) {
      GameCanvas.instance.scene.script.setState(2);
    }
  }

  final int getMode() {
    return mode;
  }
}
