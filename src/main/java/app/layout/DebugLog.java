package app.layout;

import com.elravan.mjx.core.MJXMIDlet;
import com.elravan.mjx.core.Moblet;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * The runtime's log. Levels are bits: 1 is the script's print, 4 loading progress, 8 info. An
 * enabled message goes to the console, is kept for the splash (drain) and, when MJX-Remote-Log-URL
 * is set, is POSTed there. Errors are always written.
 */
public final class DebugLog {
    private static int mask = 1;
    private static StringBuffer pending = new StringBuffer();
    private static String remoteUrl = null;
    private static Vector remoteQueue = new Vector();
    private static Thread remoteThread = null;

    private DebugLog() {
    }

    public static void log(int level, String message) {
        if ((mask & level) != 0) {
            write(message);
        }
    }

    public static void logError(String message) {
        write("ERROR: " + message);
    }

    public static void logInfo(String message) {
        log(8, message);
    }

    /**
     * Flips the given level bits on or off.
     */
    public static void toggle(int levels) {
        mask ^= levels;
    }

    /**
     * @return the text logged since the last call, for the splash screen
     */
    public static synchronized String drain() {
        String text = pending.toString();
        pending.setLength(0);
        return text;
    }

    public static void setRemoteUrl(MIDlet midlet) {
        remoteUrl = midlet.getAppProperty(Moblet.MJX_REMOTE_LOG_URL);
    }

    private static void write(String message) {
        System.out.println(message);
        synchronized (DebugLog.class) {
            pending.append(message).append('\n');
        }
        if (remoteUrl != null) {
            post(message);
        }
        // While the splash is up, show the new message
        Moblet moblet = Moblet.getInstance();
        MJXMIDlet midlet = moblet.midlet;
        if (midlet != null && midlet.canvas != null && moblet.layers.size() == 0) {
            midlet.canvas.repaint();
        }
    }

    private static synchronized void post(String message) {
        remoteQueue.addElement(message);
        if (remoteThread == null) {
            remoteThread = new Thread() {
                public void run() {
                    while (true) {
                        String line;
                        synchronized (DebugLog.class) {
                            if (remoteQueue.isEmpty()) {
                                remoteThread = null;
                                return;
                            }
                            line = (String) remoteQueue.elementAt(0);
                            remoteQueue.removeElementAt(0);
                        }
                        send(line);
                    }
                }
            };
            remoteThread.start();
        }
    }

    private static void send(String line) {
        HttpConnection conn = null;
        try {
            conn = (HttpConnection) Connector.open(remoteUrl);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "text/plain");
            byte[] body = line.getBytes("UTF-8");
            OutputStream out = conn.openOutputStream();
            out.write(body);
            out.close();
            conn.getResponseCode();
        } catch (Exception e) {
            System.out.println("Remote log failed: " + e);
        } finally {
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
