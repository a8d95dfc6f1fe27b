/*
 * Edits an InputField's text on a standard form with one text field. The constructor stores the
 * screen that is current when it runs. OK writes the field back through owner.setText, and both
 * commands then restore that stored screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 输入记录框（使用JME界面）
 */
final class TextInputForm extends Form implements CommandListener {  
  private Displayable previous; // 用于返回到之前的界面。
  private TextField inputField; // 只有1个输入项
  private Command okCommand, backCommand;
  private InputField owner;

  public TextInputForm(InputField owner) {
    super(InputField.getTitle(owner));
    this.owner = owner;
    // Stored when the form is built, before it is shown, so commandAction can switch back to the
    // screen that opened it.
    previous = Display.getDisplay(owner.host.getMidlet()).getCurrent();
    backCommand = new Command("返回", Command.BACK, 1);
    okCommand = new Command("确定", Command.ITEM, 1);
    // The field accepts any characters, up to 20.
    inputField = new TextField("", "", 20, TextField.ANY);
    inputField.setString(InputField.getText(owner));
    append(inputField);
    addCommand(backCommand);
    addCommand(okCommand);
    this.setCommandListener(this);
  }

  // 处理菜单命令。
  public final void commandAction(Command c, Displayable d) {
    if (c == okCommand) {
      owner.setText(inputField.getString());
    }
    // Back skips the write, so edits are discarded.
    Display.getDisplay(owner.host.getMidlet()).setCurrent(previous);
  }
}
