/*
 * Runs blocking calls to the game server on a worker thread. request() clears the reply slot under
 * lock, schedules a task on the pull timer, then waits on lock until putMessage or putError marks
 * it replied or the timeout runs out. The ghost and opponents calls build their query with encode
 * and record the player as userId on the way. Static package-level accessors give the timer tasks
 * the challenge, stream and pending-message state, and read/write give them the binary message
 * format. A timeout of zero or less makes request throw at once, because the check comes before
 * the task can take the lock.
 */
package gps;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the GPS game server. Each request runs on the pull timer as GpsTimerTask action 1,
 * which hands back the reply (putMessage) or the failure (putAddr, then putError); the caller
 * waits for it at most getTimeout() ms and gets a failure as ApiException.
 *
 * Server calls: GET ghost?player=P&opponent=O returns the ghost O posted for P, POST to the same
 * address posts P's ghost for O, and GET opponents?player=P lists, one a line, who posted for P.
 */
public class GpsApi {
    /**
     * Always ends with "/" (see the constructor), so request can append a path such as
     * "ghost?player=ann&opponent=bob" directly.
     */
    private final String serverAddress;
    private final ReceiveHandler handler;
    /**
     * Guards replied, message and error: request waits on it, and putMessage and putError notify
     * it.
     */
    private final Object lock = new Object();
    /**
     * In milliseconds; 0 until setTimeout is called.
     */
    private long timeout;

    // Reply of the request in progress
    private boolean replied;
    private String message;
    /**
     * Set by putError; request checks it before replied, so a failure wins over any message.
     */
    private Throwable error;

    // Connection and challenge state that the timer tasks read and write
    Hashtable response;
    boolean backgroundMode;
    boolean newPending;
    long retryDelay;
    private String userId;
    /**
     * Stamped into every built message as "msgid"; cleared only by a revoke with the same id.
     */
    private long challengeId;
    private boolean polling;
    private String listenAddress;
    private String requestedAddress;
    private Hashtable pendingMessage;
    private TimerTask timeoutTask;
    private TimerTask retryTask;
    private InputStream primaryInput, secondaryInput;
    private OutputStream primaryOutput, secondaryOutput;
    private Timer pullTimer, heartbeatTimer;

    /**
     * @param serverAddress
     *            the server's base address, such as http://localhost:8765/
     * @param handler
     *            receives the server's messages
     */
    public GpsApi(String serverAddress, ReceiveHandler handler) {
        this.serverAddress = serverAddress.endsWith("/") ? serverAddress : serverAddress + "/";
        this.handler = handler;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getGhostData(String playerName, String opponentName) throws ApiException {
        return request(ghostAddress(playerName, opponentName), null);
    }

    public void setGhostData(String playerName, String opponentName, String data) throws ApiException {
        // The reply text is dropped, but a failure still surfaces as ApiException.
        request(ghostAddress(playerName, opponentName), data);
    }

    public Vector getOpponentsList(String playerName) throws ApiException {
        userId = playerName;
        String text = request("opponents?player=" + encode(playerName), null);
        Vector names = new Vector();
        int from = 0;
        // Only text ended by '\n' counts: "ann\nbob\n" gives [ann, bob], "ann\nbob" gives [ann],
        // and "" gives an empty Vector.
        for (int to = text.indexOf('\n'); to >= 0; to = text.indexOf('\n', from)) {
            names.addElement(text.substring(from, to));
            from = to + 1;
        }
        return names;
    }

    private String ghostAddress(String playerName, String opponentName) {
        // Each ghost call records playerName as userId as a side effect.
        userId = playerName;
        return "ghost?player=" + encode(playerName) + "&opponent=" + encode(opponentName);
    }

    /**
     * Keeps letters, digits and '.', and writes each other char as %xx of its low byte in
     * lowercase hex, so a space becomes "%20" and '&' becomes "%26".
     */
    private static String encode(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.') {
                sb.append(c);
            } else {
                // Or-ing in 0x100 forces three hex digits, so substring(1) keeps two: '\n' gives
                // "10a", then "0a".
                sb.append('%').append(Integer.toHexString(0x100 | (c & 0xFF)).substring(1));
            }
        }
        return sb.toString();
    }

    /** Posts body (or gets, when body is null) the given path and waits for the reply. */
    private String request(String path, String body) throws ApiException {
        // The lock is held for the whole call, so calls on one GpsApi run one at a time, and each
        // starts from a cleared reply.
        synchronized (lock) {
            replied = false;
            message = null;
            error = null;
            // Scheduled while the lock is held: the task's putMessage blocks until wait releases
            // the lock, so its notify cannot come before the wait.
            getPullTimer(this).schedule(new GpsTimerTask(this, 1, serverAddress + path, body, null, 0L, null, null), 0);
            long end = System.currentTimeMillis() + timeout;
            try {
                // Re-waits after an early wakeup with the time left: with a timeout of 5000 and a
                // wakeup at 1200 ms with no reply, it waits 3800 ms more.
                for (long left = timeout; !replied && left > 0; left = end - System.currentTimeMillis()) {
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
            }
            // The error's toString becomes the exception text.
            if (error != null) {
                throw new ApiException(error.toString());
            }
            if (!replied) {
                throw new ApiException("No reply from " + serverAddress + " in " + timeout + " ms");
            }
            return message;
        }
    }

    static String httpRequest(GpsApi api, String body, String address) throws IOException {
        // With a null body no method is set, so the connection's default GET is used.
        HttpConnection connection = (HttpConnection) Connector.open(address);
        try {
            if (body != null) {
                connection.setRequestMethod(HttpConnection.POST);
                OutputStream os = connection.openOutputStream();
                // The body is encoded with the platform's default charset.
                os.write(body.getBytes());
                os.close();
            }
            // Any status but 200, such as 404, becomes an IOException naming the code and address.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
            }
            InputStream is = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Reads one byte at a time to end of stream, then decodes the whole reply once with
            // the default charset.
            for (int b = is.read(); b != -1; b = is.read()) {
                reply.write(b);
            }
            is.close();
            return new String(reply.toByteArray());
        } finally {
            // Runs on success and on every failure above.
            connection.close();
        }
    }

    /**
     * Called from the timer thread; notifyAll wakes the request waiting on the lock.
     */
    static void putMessage(GpsApi api, String message) {
        synchronized (api.lock) {
            api.message = message;
            api.replied = true;
            api.lock.notifyAll();
        }
    }

    static void putError(GpsApi api, Throwable error) {
        synchronized (api.lock) {
            api.error = error;
            api.replied = true;
            api.lock.notifyAll();
        }
    }

    /** Keeps the failed request, so that a retry (action 6) can send it again. */
    void putAddr(String address, String body, Object payload) {
        // Builds a fresh task, since a TimerTask that has been scheduled once cannot be scheduled
        // again.
        retryTask = new GpsTimerTask(this, 1, address, body, payload, 0L, null, null);
    }

    static TimerTask getRetryTask(GpsApi api) {
        return api.retryTask;
    }

    void revokeChallengeMultiPlayer(long id) {
        // Only a matching id clears it, so revoking an older challenge leaves the current one in
        // place.
        if (challengeId == id) {
            challengeId = 0;
        }
    }

    static ReceiveHandler getChallengeListener(GpsApi api) {
        return api.handler;
    }

    static Object getLock(GpsApi api) {
        return api.lock;
    }

    static void setTimeoutTask(GpsApi api, TimerTask task) {
        api.timeoutTask = task;
    }

    static GpsApi getConnection(GpsApi api) {
        return api;
    }

    void sendParams(Hashtable params) {
        sendMessage(params);
    }

    /** Sends message as the pending message, on the pull timer (action 5). */
    void sendMessage(Hashtable message) {
        // A second send before the task runs replaces the first pending message.
        pendingMessage = message;
        newPending = true;
        getPullTimer(this).schedule(new GpsTimerTask(this, 5, null, null, null, 0L, null, null), 0);
    }

    static Hashtable buildMessage(GpsApi api, String from, String msg, Hashtable params) {
        // A given params table is filled in place and returned; msg must not be null, because
        // Hashtable rejects null values.
        Hashtable message = params == null ? new Hashtable() : params;
        if (from != null) {
            message.put("from", from);
        }
        message.put("msg", msg);
        // For example "0" when no challenge is active.
        message.put("msgid", Long.toString(api.challengeId));
        return message;
    }

    static boolean hasIgnoreHandler(GpsApi api) {
        // True for any handler at all, null or not being the only test.
        return api.handler != null;
    }

    /** The opponent ignored the challenge: it is answered as declined. */
    void onIgnore() {
        // Expects response to hold a "from" entry before it is called.
        handler.onChallengeResponse(timeout, (String) response.get("from"), false, null);
    }

    static void handleGameMessage(GpsApi api, Hashtable message) {
        api.handler.onGameMessage((String) message.get("from"), message);
    }

    void onConnectionError() {
        polling = false;
        listenAddress = null;
    }

    /** A message is a count of entries, then each key and value. */
    static Hashtable read(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("NO LISTENING ADDRESS");
        }
        DataInputStream dis = new DataInputStream(in);
        Hashtable message = new Hashtable();
        for (int n = dis.readInt(); n > 0; n--) {
            String key = dis.readUTF();
            message.put(key, dis.readUTF());
        }
        return message;
    }

    static void write(OutputStream out, Hashtable message) throws IOException {
        if (out == null) {
            throw new IOException("NO LISTENING ADDRESS");
        }
        DataOutputStream dos = new DataOutputStream(out);
        // Values are written with toString, and pairs come in the Hashtable's enumeration order,
        // which read does not depend on.
        dos.writeInt(message.size());
        for (Enumeration keys = message.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            dos.writeUTF(key.toString());
            dos.writeUTF(message.get(key).toString());
        }
        dos.flush();
    }

    /**
     * Static synchronized locks on the class, so two threads racing here create only one Timer per
     * GpsApi; new Timer() starts a non-daemon thread.
     */
    static synchronized Timer getPullTimer(GpsApi api) {
        if (api.pullTimer == null) {
            api.pullTimer = new Timer();
        }
        return api.pullTimer;
    }

    static synchronized Timer getHeartbeatTimer(GpsApi api) {
        if (api.heartbeatTimer == null) {
            api.heartbeatTimer = new Timer();
        }
        return api.heartbeatTimer;
    }

    static boolean isPolling(GpsApi api) {
        return api.polling;
    }

    static long getChallengeId(GpsApi api) {
        return api.challengeId;
    }

    static String getUserId(GpsApi api) {
        return api.userId;
    }

    static void setListenAddress(GpsApi api, String address) {
        api.listenAddress = address;
    }

    static void setRequestedAddress(GpsApi api, String address) {
        api.requestedAddress = address;
    }

    static String getRequestedAddress(GpsApi api) {
        return api.requestedAddress;
    }

    static void setPendingMessage(GpsApi api, Hashtable message) {
        api.pendingMessage = message;
    }

    static Hashtable getPendingMessage(GpsApi api) {
        return api.pendingMessage;
    }

    static InputStream getPrimaryInput(GpsApi api) {
        return api.primaryInput;
    }

    static InputStream getSecondaryInput(GpsApi api) {
        return api.secondaryInput;
    }

    static OutputStream getPrimaryOutput(GpsApi api) {
        return api.primaryOutput;
    }

    static OutputStream getSecondaryOutput(GpsApi api) {
        return api.secondaryOutput;
    }
}
