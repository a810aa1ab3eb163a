import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import gps.GhostEventTimeMonitor;
import gps.GpsApi;
import gps.ReceiveHandler;

/**
 * Example of the gps package's caller, a MIDlet run headless in MicroEmulator (the record store
 * needs the MIDP host). Ann records a race of a few events, saves it on the phone and plays against
 * herself, then posts it to the GPS server as a challenge to Bob; Bob lists who waits for him,
 * fetches Ann's ghost and plays it. The server's address is the property gps.server.
 */
public class GhostRaceExample extends MIDlet implements ReceiveHandler {
    private static final int EVENTS = 4;

    protected void startApp() {
        String server = System.getProperty("gps.server", "http://localhost:8765/");
        GhostEventTimeMonitor ann = new GhostEventTimeMonitor(new GpsApi(server, this));
        ann.startRecording();
        for (int i = 0; i < EVENTS; i++) {
            sleep(150 + 100 * i);
            ann.recordGhostEventTime();
        }
        ann.stopGhostRecording();
        step("Ann recorded " + EVENTS + " events: " + ann.getMyGhostEvents());

        ann.postGhostEvents("ann", "ann", false);
        ann.populateOpponentGhostEvents("ann", "ann", true);
        step("Ann plays against herself, from the phone: " + play(ann));

        ann.postGhostEvents("ann", "bob", true);
        step("Ann posted her ghost to " + server + " as a challenge to Bob");

        GhostEventTimeMonitor bob = new GhostEventTimeMonitor(new GpsApi(server, this));
        Vector opponents = bob.getOpponentsListing("bob");
        step("Opponents waiting for Bob: " + opponents);
        bob.populateOpponentGhostEvents("bob", "ann", false);
        step("Bob plays against Ann's ghost, from the server: " + play(bob));
        notifyDestroyed();
    }

    /** Plays the loaded ghost; returns the ms at which each state change came. */
    private static String play(GhostEventTimeMonitor monitor) {
        StringBuffer times = new StringBuffer();
        long start = System.currentTimeMillis();
        monitor.startPlayingAgainstOpponent();
        for (int changes = 0; changes < EVENTS - 1;) {
            if (monitor.playNextGhostEvent()) {
                changes++;
                times.append(System.currentTimeMillis() - start).append(" ms ");
            } else {
                sleep(10);
            }
        }
        return times.toString();
    }

    private static void step(String text) {
        System.out.println("== " + text);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void onChallenged(String challenger, String challengeData) {
    }

    public void onChallengedRevoked(String playerName) {
    }

    public void onChallengeResponse(long timeout, String playerName, boolean challengeAccepted, String challengeData) {
    }

    public void onGameEnd(Hashtable finalScore) {
    }

    public void onGameMessage(String sender, Hashtable gameState) {
    }

    public void onTimeout(long tick, int dropped) {
    }
}
