/**
 * Polls every 500 ms while owner.busy is set. Once more than 60000 ms pass since lastActivity, it
 * reports result 2 with a timeout message through the request's connection if request.claim()
 * returns true, then clears busy, which ends the loop.
 */
final class TimeoutWatchdog implements Runnable
{
    private PayClient owner;
    private long timeout;
    long lastActivity;
    
    TimeoutWatchdog(final PayClient payClient) {
        this.owner = payClient;
        this.timeout = 60000L;
    }
    
    @Override
    public final void run() {
        while (this.owner.busy) {
            if (System.currentTimeMillis() - this.lastActivity > this.timeout) {
                if (this.owner.request.claim()) {
                    this.owner.request.connection.onPayResult(this.owner.request.command, 2, "连接超时");
                }
                this.owner.busy = false;
            }
            try {
                Thread.sleep(500L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
