/** The challenge chain (GameData.challengeChain) whose next stage PopupDialog action 23 offers. */
public final class Teleporter {
  /**
   * Declining the next stage abandons the chain: its remaining stages are dropped and the stage
   * count starts again at 1, as when the last stage is won (AccountScreen).
   */
  public static void cancel() {
    GameData.challengeChain = null;
    GameData.challengeStage = 1;
  }
}
