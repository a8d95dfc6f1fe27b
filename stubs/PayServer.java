/*
 * Stand-in for the game's pay server (the coin account and SMS purchase server), for running and
 * testing on this machine only. It is not the real service: it keeps registered accounts in memory
 * as a sign-in stand-in does, and it refuses every purchase, so nothing is ever granted.
 *
 * Protocol (what PayClient/NetPacket send): an HTTP POST whose body is a big-endian short command
 * followed by its UTF fields; the reply is a short status (0 = OK) and a UTF text.
 *   3 login    user, password                     -> 0 "nickname=..\nbalance=0" or 1 message
 *   4 register user, password, phone, nickname    -> 0 or 1 "账号已存在"
 *   5 buy      user, password, ...                -> 1 "余额不足" (always refused)
 *   13 SMS     pay code, amount, payDirect        -> 0 "lotteryResult=5" (refused)
 *
 * Start: java stubs/PayServer.java [port]   (default port 8765, bound to 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

public final class PayServer implements HttpHandler {
    private final Hashtable accounts = new Hashtable();
    private final Hashtable nicknames = new Hashtable();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new PayServer().start(port);
        System.out.println("pay server stand-in on http://127.0.0.1:" + port + "/payServer.do");
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/payServer.do", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        short status = 1;
        String text;
        try {
            short command = in.readShort();
            if (command == 3) {
                String user = in.readUTF();
                String password = in.readUTF();
                if (password.equals(accounts.get(user))) {
                    status = 0;
                    text = "nickname=" + nicknames.get(user) + "\nbalance=0";
                } else {
                    text = "账号或密码错误";
                }
            } else if (command == 4) {
                String user = in.readUTF();
                String password = in.readUTF();
                in.readUTF();
                String nickname = in.readUTF();
                synchronized (accounts) {
                    if (accounts.containsKey(user)) {
                        text = "账号已存在";
                    } else {
                        accounts.put(user, password);
                        nicknames.put(user, nickname);
                        status = 0;
                        text = "注册成功";
                    }
                }
            } else if (command == 5) {
                text = "余额不足";
            } else if (command == 13) {
                status = 0;
                text = "lotteryResult=5";
            } else {
                text = "未知请求";
            }
        } catch (IOException e) {
            text = "请求格式错误";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(status);
        out.writeUTF(text);
        byte[] body = bytes.toByteArray();
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
