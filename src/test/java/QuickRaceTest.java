/*
 * Drives the game through Phone to check the race reached from main-menu item 2. A helper walks
 * from the menu to that race's level select. One test finishes a race and then replays it, and the
 * other skips staging with the hash key. Both tests read the race's MenuScreen through the screen
 * field named dialog.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickRaceTest {
    /** Main menu, item 2: the level select of the race with replay. */
    static Phone quickRace() throws Exception {
        Phone phone = new Phone();
        phone.frame();
        // Hash leaves the splash for the main menu, and DOWN then moves to item 2.
        phone.key(Phone.HASH);
        phone.key(Phone.DOWN);
        phone.key(Phone.SELECT);
        phone.until(28, 3);
        return phone;
    }

    @Test
    public void replayReachesTheTimesOfTheRaceItReplays() throws Exception {
        Phone phone = quickRace();
        phone.key(Phone.SELECT);
        phone.until(29, 3);
        phone.race(true);
        MenuScreen dialog = (MenuScreen) Phone.field(phone.screen, "dialog");
        // Both arrays are snapshotted before the replay, because the later assertions read the
        // same dialog object again.
        short[] mine = (short[]) dialog.playerScores.clone();
        short[] cpu = (short[]) dialog.opponentScores.clone();
        // Element 5 is the value the high-score table receives below, and both drivers must have a
        // nonzero one.
        assertTrue(mine[5] > 0 && cpu[5] > 0);
        // A first finished race is the level's record and enters the high-score table.
        assertArrayEquals(mine, phone.screen.raceTimes[0]);
        assertEquals(mine[5], phone.screen.highScores[0]);

        phone.frame();
        phone.key(Phone.LEFT_SOFT); // REPLAY
        phone.until(29, 3);
        phone.race(true);
        // Equal arrays show that the replay reproduces the first race's times on both sides.
        assertArrayEquals(mine, dialog.playerScores);
        assertArrayEquals(cpu, dialog.opponentScores);
    }

    @Test
    public void hashOnLevelSelectSkipsStaging() throws Exception {
        Phone phone = quickRace();
        phone.key(Phone.HASH);
        phone.until(29, 3);
        phone.frames(3);
        MenuScreen dialog = (MenuScreen) Phone.field(phone.screen, "dialog");
        // Three frames after hash, the round is already in state 4 with player 1 at distance 60.
        assertEquals(4, ((Number) Phone.field(dialog.round, "currentState")).intValue());
        assertEquals(60, dialog.round.player1.realdist);
    }
}
