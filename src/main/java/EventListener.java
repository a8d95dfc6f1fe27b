/**
 * 消息监听器
 */
public interface EventListener {
  /**
   * 消息处理函数
   * @param msg 消息内容
   */
  public void handle(Command2 msg);
}
