import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import gps.ApiException;
import gps.GhostEventTimeMonitor;
import gps.GpsApi;

public class GhostTest {
    @BeforeClass
    public static void host() throws Exception {
        Phone.boot(); // record stores and connections need the MIDP host
    }

    private static GhostEventTimeMonitor monitor(String server) {
        return new GhostEventTimeMonitor(new GpsApi(server, null));
    }

    private static Hashtable table(GhostEventTimeMonitor monitor, String name) throws Exception {
        return (Hashtable) Phone.field(monitor, name);
    }

    private static int freePort() throws Exception {
        // Port 0 asks the OS for a free port, and the socket is closed at once, so nothing listens
        // there until a test starts a server.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Plays the loaded ghost and checks that each state change comes once its interval is due. */
    private static void playsWhenDue(GhostEventTimeMonitor monitor, long... intervals) throws Exception {
        // Each interval counts from the last state change, or from the start of play; a change
        // that comes early fails, and so does one not played within interval plus 1000 ms.
        monitor.startPlayingAgainstOpponent();
        long last = System.currentTimeMillis();
        for (long interval : intervals) {
            while (!monitor.playNextGhostEvent()) {
                assertTrue("event not played", System.currentTimeMillis() - last < interval + 1000);
                Thread.sleep(2);
            }
            long now = System.currentTimeMillis();
            assertTrue("played after " + (now - last) + " ms, due after " + interval, now - last >= interval);
            last = now;
        }
    }

    @Test
    public void recordedEventsSurviveSerialization() throws Exception {
        GhostEventTimeMonitor mine = monitor("http://localhost:1/");
        for (int i = 0; i < 20; i++) {
            mine.recordGhostEventTime();
            Thread.sleep(1);
        }
        GhostEventTimeMonitor theirs = monitor("http://localhost:1/");
        theirs.populateOpponentGhostEvents(mine.getMyGhostEvents());
        assertEquals(20, table(theirs, "recordedEvents").size());
        assertEquals(table(mine, "playedEvents"), table(theirs, "recordedEvents"));
    }

    @Test
    public void playbackFiresEachEventWhenDueTwiceInARow() throws Exception {
        GhostEventTimeMonitor monitor = monitor("http://localhost:1/");
        // Times 1000, 1080 and 1200 give gaps of 80 and 120 ms, the intervals checked below; the
        // second round checks that reset allows a replay.
        monitor.populateOpponentGhostEvents("2 1 0 ,1200 1080 1000 ");
        playsWhenDue(monitor, 80, 120);
        monitor.reset();
        monitor.populateOpponentGhostEvents("2 1 0 ,1200 1080 1000 ");
        playsWhenDue(monitor, 80, 120);
    }

    @Test
    public void spentOrMalformedGhostPlaysNothing() throws Exception {
        GhostEventTimeMonitor monitor = monitor("http://localhost:1/");
        // One gap of 80 ms, after which the ghost is spent.
        monitor.populateOpponentGhostEvents("1 0 ,1080 1000 ");
        playsWhenDue(monitor, 80);
        assertFalse(monitor.playNextGhostEvent());
        assertEquals(0, monitor.getGhostEventTime());
        // The times part lacks a second time, so nothing plays.
        monitor.populateOpponentGhostEvents("1 0 ,1080");
        assertFalse(monitor.playNextGhostEvent());
        monitor.reset();
    }

    @Test
    public void savedOnThePhoneAndPlayedAgainstMyself() throws Exception {
        GhostEventTimeMonitor monitor = monitor("http://localhost:1/");
        monitor.startRecording();
        for (int i = 0; i < 3; i++) {
            Thread.sleep(60);
            monitor.recordGhostEventTime();
        }
        monitor.postGhostEvents("ann", "ann", false);
        // Cloned so that loading cannot alter the snapshot being compared.
        Hashtable played = (Hashtable) table(monitor, "playedEvents").clone();
        monitor.populateOpponentGhostEvents("ann", "ann", true);
        assertEquals(played, table(monitor, "recordedEvents"));
        // Events were recorded 60 ms or more apart, so playback gaps are at least 60 ms.
        playsWhenDue(monitor, 60, 60);
    }

    @Test
    public void postedGhostIsListedAndFetchedThroughTheServer() throws Exception {
        int port = freePort();
        com.sun.net.httpserver.HttpServer server = GpsServer.start(port);
        try {
            String address = "http://localhost:" + port + "/";
            GhostEventTimeMonitor ann = monitor(address);
            for (int i = 0; i < 3; i++) {
                ann.recordGhostEventTime();
                Thread.sleep(5);
            }
            ann.postGhostEvents("ann", "bob", true);

            GhostEventTimeMonitor bob = monitor(address);
            Vector opponents = bob.getOpponentsListing("bob");
            assertEquals(1, opponents.size());
            assertEquals("ann", opponents.elementAt(0));
            // Only ann posted, and only for bob, so ann has no one waiting.
            assertEquals(0, bob.getOpponentsListing("ann").size());
            bob.populateOpponentGhostEvents("bob", "ann", false);
            assertEquals(table(ann, "playedEvents"), table(bob, "recordedEvents"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableServerGivesApiExceptionAndNoListing() throws Exception {
        String address = "http://localhost:" + freePort() + "/";
        GpsApi api = new GpsApi(address, null);
        // Gives the refused connection ample time to fail as an error, not as a timeout.
        api.setTimeout(5000);
        try {
            api.getGhostData("bob", "ann");
            fail("no ApiException");
        } catch (ApiException expected) {
        }
        // The monitor turns the failure into a null listing, not an exception.
        assertNull(monitor(address).getOpponentsListing("bob"));
    }
}
