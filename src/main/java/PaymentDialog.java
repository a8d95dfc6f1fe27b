/*
 * Runs an in-app purchase either straight through the SMS screen or through a menu where the
 * player picks SMS or coins, depending on the "usecoin" application property. A byte state selects
 * the flow: 0 draws nothing and drops input, 1 shows the choice menu, 2 routes commands to the SMS
 * screen and 3 to the coin screen. startPurchase stores the item and the caller's callback, which
 * handle and onPurchaseResult use, so it must run first. Both sub-screens are built on the shared
 * menu and report back through onPurchaseResult, which then reports to the stored callback.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class PaymentDialog implements EventListener, Callback {
    private byte state;
    private LotteryScreen smsPurchase;
    private AccountScreen coinPurchase;
    private Callback callback;

    private GameForm menu;
    private int itemId;
    private String itemName;
    private String payload;
    private String priceText;

    private boolean useCoin;
    /**
     * Menu index saved when a button is pressed in state 1, so a failed coin-mode purchase that
     * returns to state 1 highlights the same button again; -1 means nothing to restore.
     */
    private int pendingSelection;

    private TextItem messageScreen;
    private Button smsButton;
    private Button coinButton;

    public PaymentDialog(MIDlet midlet, int width, int height) {
        // When the property is absent, useCoin stays false and every purchase goes straight to the
        // SMS screen.
        String coinFlag = midlet.getAppProperty("usecoin");
        if (coinFlag != null) {
            useCoin = TextUtil.parseBoolean(coinFlag);
        }

        pendingSelection = -1;
        menu = new GameForm(midlet, width, height);
        menu.setListener(this);
        menu.setEnabled(true);

        smsPurchase = new LotteryScreen(menu);
        coinPurchase = new AccountScreen(menu);

        setState((byte) 0);
    }

    public final void paint(Graphics g) {
        if (state == 0) {
            return;
        }
        menu.draw(g);
    }

    public final void handleKey(int keyCode) {
        if (state == 0) {
            return;
        }
        menu.handleKey(keyCode);
    }

    public final void handlePointer(int x, int y) {
        if (state == 0) {
            return;
        }
        menu.handlePointer(x, y);
    }

    /**
     * Clears the menu on every change; only state 1 refills it, with the price text and the two
     * purchase buttons, while the other states keep just the commands set below.
     */
    private void setState(byte newState) {
        state = newState;
        menu.clear();

        StringBuffer info = new StringBuffer();
        if (newState == 1) {
            info.append(priceText).append('\n').append(' ');
            messageScreen = new TextItem(info.toString(), "\n");
            smsButton = new Button("短信购买");
            coinButton = new Button("逍遥币购买");
            menu.append(messageScreen);
            menu.append(smsButton);
            menu.append(coinButton);
            // The saved selection is applied once and then cleared, so a later fresh purchase
            // starts from the default index.
            if (pendingSelection >= 0) {
                menu.setSelectedIndex(pendingSelection);
                pendingSelection = -1;
            }
        }

        menu.setCommands("确认", "返回");
    }

    public final void startPurchase(int id, String name, String price, Callback callback) {
        itemId = id;
        itemName = name;
        payload = null;
        priceText = price;
        this.callback = callback;

        if (useCoin) {
            setState((byte) 1);
        } else {
            setState((byte) 2);
            smsPurchase.purchase(id, name, payload, price, this);
        }
    }

    /**
     * Status 0 closes the dialog and reports 0. Any other status returns to the choice menu in
     * coin mode so the player can try again, or closes and reports 1 in SMS-only mode.
     */
    public final void onPurchaseResult(int status, String message) {
        if (status == 0) {
            setState((byte) 0);
            callback.onPurchaseResult(0, "购买成功");
            return;
        }

        if (useCoin) {
            setState((byte) 1);
            return;
        }

        setState((byte) 0);
        callback.onPurchaseResult(1, "购买失败");
    }

    public final void handle(Command2 command) {
        if (state == 1) {
            // Recorded before the state changes, because setState clears the menu.
            pendingSelection = menu.getSelectedIndex();
            if (command.equals(smsButton)) {
                setState((byte) 2);
                smsPurchase.purchase(itemId, itemName, payload, priceText, this);
                return;
            }

            if (command.equals(coinButton)) {
                setState((byte) 3);
                coinPurchase.init(itemId, itemName, payload, priceText, this);
                return;
            }

            // Backing out of the choice menu is reported to the caller as a failure with status 1.
            if (command.equals(menu.getBackCommand())) {
                setState((byte) 0);
                callback.onPurchaseResult(1, "购买失败");
            }
        } else if (state == 2) {
            smsPurchase.handle(command);
        } else if (state == 3) {
            coinPurchase.handle(command);
        }
    }

    public final void setVisible(boolean visible) {
        menu.setVisible(visible);
    }

    /** Direct mode for handsets that pay without the proxy (ShopScreen sets it per model). */
    public final void setDirectMode(boolean directMode) {
        smsPurchase.setDirectMode(directMode);
    }
}
