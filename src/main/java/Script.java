/**
 * The script runner of the scene. For now it runs NPC talks: the talk lines go to the scene's
 * dialogue box; a last line "?a|b|c" offers a choice, whose answer is kept in lastChoice.
 * Actors and the dialogue box report back through setState.
 */
public final class Script {
  /** A script or talk is running (encounters and free moves wait). */
  boolean open;
  /** The block being run; non-null talk on it marks an NPC talk. */
  Script current;
  /** Lines of the NPC talk in progress ("<roleId>.<text>"). */
  String[] talk;
  String[] choices;
  String lastChoice;
  /** Step reached in the running block. */
  int stage;
  /** Last signal: 2 command done, 3 talk closed, 6 move failed. */
  int state;
  /** The screen the script shows changed and must be rebuilt. */
  boolean dirty;
  int screen;
  BattleUnit speaker;
  private boolean choicesShown;

  /** Runs an NPC talk; the speaker turns to face the leader. */
  public final void startTalk(BattleUnit npc, String[] lines) {
    if (lines == null || lines.length == 0) {
      return;
    }
    String last = lines[lines.length - 1];
    choices = null;
    if (last.startsWith("?")) {
      choices = split(last.substring(1));
      String[] body = new String[lines.length - 1];
      System.arraycopy(lines, 0, body, 0, body.length);
      lines = body;
    }
    speaker = npc;
    talk = lines;
    current = this;
    open = true;
    stage = 0;
    choicesShown = false;
    if (lines.length == 0) {
      showChoices();
    } else {
      TextPanel box = box();
      box.lines = lines;
      box.lineIndex = 0;
      box.mode = 0;
      box.active = true;
      box.layoutText();
    }
  }

  private static String[] split(String s) {
    int n = 1;
    for (int i = s.indexOf('|'); i >= 0; i = s.indexOf('|', i + 1)) {
      n++;
    }
    String[] out = new String[n];
    int start = 0;
    for (int k = 0; k < n; k++) {
      int end = s.indexOf('|', start);
      if (end < 0) {
        end = s.length();
      }
      out[k] = s.substring(start, end);
      start = end + 1;
    }
    return out;
  }

  private TextPanel box() {
    Scene scene = GameCanvas.instance.scene;
    if (scene.dialogBox == null) {
      scene.dialogBox = new TextPanel();
    }
    return scene.dialogBox;
  }

  private void showChoices() {
    choicesShown = true;
    TextPanel box = box();
    box.choices = choices;
    box.mode = TextPanel.MODE_CHOICE;
    box.active = true;
  }

  public final void setState(int state) {
    this.state = state;
    if (state == 3 && current != null) {
      if (choices != null && !choicesShown) {
        showChoices();
      } else {
        finish();
      }
    }
  }

  public final void onChoice(String choice) {
    lastChoice = choice;
    stage++;
  }

  /** Ends the running block. */
  public final void finish() {
    open = false;
    current = null;
    talk = null;
    choices = null;
    speaker = null;
  }

  /** Shows screen n of the script: 0 leaves the script. */
  public final void setScreen(int screen) {
    this.screen = screen;
    dirty = false;
    if (screen == 0) {
      finish();
    }
  }

  /** Starts the block's steps again. */
  public final void resetPoints() {
    stage = 0;
    state = 0;
  }

  /** Shows the running talk again from its first line. */
  public final void refresh() {
    if (talk != null) {
      String[] lines = talk;
      String[] pending = choices;
      startTalk(speaker, lines);
      choices = pending;
    }
  }
}
