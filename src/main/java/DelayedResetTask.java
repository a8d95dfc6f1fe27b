/*
 * Timer task that, when it fires, marks its lottery screen stopped, sets its state to 6 and
 * repaints its panel.
 */
import java.util.TimerTask;

final class DelayedResetTask extends TimerTask {
  private LotteryScreen owner;

  DelayedResetTask(LotteryScreen owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    LotteryScreen.setStopped(this.owner, true);
    LotteryScreen.setState(this.owner, (byte) 6);
    LotteryScreen.getPanel(this.owner).refresh();
  }
}
