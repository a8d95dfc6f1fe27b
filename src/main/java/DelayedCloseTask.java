/*
 * Timer task that, when it fires, marks its lottery screen closed, sets its state to 6 and
 * repaints its panel.
 */
import java.util.TimerTask;

final class DelayedCloseTask extends TimerTask {
  private LotteryScreen owner;

  DelayedCloseTask(LotteryScreen owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    LotteryScreen.setClosed(this.owner, true);
    LotteryScreen.setState(this.owner, (byte) 6);
    LotteryScreen.getPanel(this.owner).refresh();
  }
}
