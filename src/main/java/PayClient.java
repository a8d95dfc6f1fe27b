/*
 * Base class for a payment client. The constructor sets the pay server address into static fields
 * shared by every instance, and each construction resets them. sendPay builds a command-13 binary
 * request and hands it to a NetPacket that refers back to this client. Subclasses get the outcome
 * through onPayResult.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PayClient {
    private static String host;
    private static String payUrl;
    private static String fullPayUrl;
    private static boolean serverSet;
    NetPacket request;
    boolean busy;

    public PayClient() {
        host = "pay.example";
        payUrl = "http://10.0.0.172:80/payServer.do";
        fullPayUrl = new StringBuffer("http://").append(host).append("/payServer.do").toString();
        // The "payserver" application property (a full URL) wins over the built-in addresses;
        // without it no request is sent (NetPacket answers unpaid).
        String server = Main.instance == null ? null : Main.instance.getAppProperty("payserver");
        serverSet = server != null && server.trim().length() > 0;
        if (serverSet) {
            payUrl = fullPayUrl = server.trim();
            int start = payUrl.indexOf("://") + 3;
            int end = payUrl.indexOf('/', start);
            host = end < 0 ? payUrl.substring(start) : payUrl.substring(start, end);
        }

    }

    public abstract void onPayResult(int opType, int resultCode, String message);

    public final void sendPay(String openId, String openKey, int payDirect) {
        this.request = new NetPacket(this);
        this.request.connection = this;
        this.request.command = 13;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        DataOutputStream dataStream = new DataOutputStream(outputStream);
        try {
            dataStream.writeShort(this.request.command);

            dataStream.writeUTF(openId);
            dataStream.writeUTF(openKey);

            dataStream.writeShort(payDirect);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.request.payload = outputStream.toByteArray();
        // send() starts the TimeoutWatchdog, measured from the time the request was sent.
        this.request.send();
    }

    static String getFullUrl() {
        return fullPayUrl;
    }

    static String getPayUrl() {
        return payUrl;
    }

    static String getHost() {
        return host;
    }

    static boolean hasServer() {
        return serverSet;
    }
}
