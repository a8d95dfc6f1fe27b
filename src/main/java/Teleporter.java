/** The teleport pad (传送法阵) offered through PopupDialog action 23. */
public final class Teleporter {
  /**
   * Declining the pad: the NPC box that offered it closes (TextPanel.reset) and the player stays
   * in the scene; nothing of the teleport (extraFlag, needsReload, enterScene) is applied.
   */
  public static void cancel() {
    TextPanel box;
    if (GameCanvas.instance != null && GameCanvas.instance.scene != null
        && (box = GameCanvas.instance.scene.dialogBox) != null && box.active) {
      box.reset();
    }
  }
}
