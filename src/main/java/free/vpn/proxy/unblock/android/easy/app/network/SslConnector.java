/*
 * Runs a local TLS relay on its own thread. run binds a server socket to a free loopback port,
 * stores that port as PROXYPORT in "MyPrefs", then accepts local connections until its thread is
 * interrupted. For each one it opens a TLS socket to the configured host and port through the
 * default factory and starts two copy threads, one per direction. Each copy thread closes both
 * sockets when its side ends, so one side closing tears down the whole pair.
 */
package free.vpn.proxy.unblock.android.easy.app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Listens on a free port of 127.0.0.1, stores it as PROXYPORT in "MyPrefs", and relays each local
 * connection over TLS to host:port.
 */
public class SslConnector implements Runnable {
    private final Context context;
    private final String host;
    private final int port;

    public SslConnector(Context context, String host, int port, boolean unusedA, boolean unusedB) {
        this.context = context;
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {
        ServerSocket server = null;
        try {
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            SharedPreferences.Editor edit = context.getApplicationContext()
                    .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
            // Stored with commit before the first accept, so the port is in the preferences by the
            // time connections can be served.
            edit.putInt("PROXYPORT", server.getLocalPort());
            edit.commit();
            // The interrupt flag is only checked between accepts; a thread blocked in accept stays
            // there until a connection arrives or the socket fails.
            while (!Thread.currentThread().isInterrupted()) {
                Socket local = server.accept();
                try {
                    Socket remote = SSLSocketFactory.getDefault().createSocket(host, port);
                    relay(local, remote);
                    // Whichever direction ends first closes both sockets, which makes the read in
                    // the other direction fail and end too.
                    relay(remote, local);
                } catch (IOException e) {
                    Log.e("SslConnector", "No TLS connection to " + host + ":" + port, e);
                    // Only the local socket exists when the TLS setup fails, so it alone is closed
                    // and the loop goes on to the next accept.
                    local.close();
                }
            }
        } catch (IOException e) {
            // Reached when the bind or an accept fails; the finally then closes the server socket
            // if it was opened.
            Log.e("SslConnector", "Local proxy stopped", e);
        } finally {
            try {
                if (server != null)
                    server.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Copies from one socket to the other on a thread of its own, and closes both at the end. */
    private static void relay(final Socket from, final Socket to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // The flush after each chunk sends small writes on at once instead of leaving
                    // them in a buffer.
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException ignored) {
                } finally {
                    try {
                        from.close();
                        to.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }).start();
    }
}
