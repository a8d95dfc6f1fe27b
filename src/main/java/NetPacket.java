import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the pay server. send() POSTs payload (the command short followed by its
 * fields) on its own thread. The reply body is a status short (0 = OK) and a UTF text
 * (key=value lines on success, a message on failure); both go to
 * connection.onPayResult(command, status, text). A request that cannot reach the server
 * reports status 1. Each request is answered once: a reply after the timeout is dropped.
 */
public final class NetPacket implements Runnable {
  PayClient connection;
  short command;
  byte[] payload;
  private boolean answered;

  public NetPacket(PayClient connection) {
    this.connection = connection;
  }

  /** Sends on its own thread; the client's TimeoutWatchdog answers status 2 after 60 s without a reply. */
  public void send() {
    connection.request = this;
    connection.busy = true;
    TimeoutWatchdog watchdog = new TimeoutWatchdog(connection);
    watchdog.lastActivity = System.currentTimeMillis();
    new Thread(this).start();
    new Thread(watchdog).start();
  }

  /** True the first time only: the caller may report the answer. */
  synchronized boolean claim() {
    if (answered) {
      return false;
    }
    answered = true;
    return true;
  }

  public void run() {
    short status = 1;
    String text = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25";
    if (!PayClient.hasServer()) {
      // No "payserver" application property: nothing is sent.
      text = "\u672a\u8bbe\u7f6e\u652f\u4ed8\u670d\u52a1\u5668";
    } else {
      HttpConnection http = null;
      OutputStream out = null;
      InputStream in = null;
      try {
        http = (HttpConnection) Connector.open(PayClient.getPayUrl());
        http.setRequestMethod(HttpConnection.POST);
        http.setRequestProperty("Content-Type", "application/octet-stream");
        if (!PayClient.getPayUrl().equals(PayClient.getFullUrl())) {
          http.setRequestProperty("X-Online-Host", PayClient.getHost());
        }
        byte[] body = payload == null ? new byte[0] : payload;
        http.setRequestProperty("Content-Length", String.valueOf(body.length));
        out = http.openOutputStream();
        out.write(body);
        out.flush();
        if (http.getResponseCode() == HttpConnection.HTTP_OK) {
          in = http.openInputStream();
          DataInputStream dis = new DataInputStream(in);
          status = dis.readShort();
          text = dis.readUTF();
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (RuntimeException e) {
        e.printStackTrace();
      } finally {
        try {
          if (out != null) {
            out.close();
          }
          if (in != null) {
            in.close();
          }
          if (http != null) {
            http.close();
          }
        } catch (IOException e) {
        }
      }
    }
    if (claim()) {
      connection.busy = false;
      connection.onPayResult(command, status, text);
    }
  }
}
