/*
 * Checks what DragRaceScreen keeps between runs and how its high-score table orders entries. One
 * test sets the saved fields, saves, restarts and reads them back. The other test inserts four
 * times in mixed order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void firstRunDetectsLanguageAndRecordsSurviveRestart() throws Exception {
        // The property is set before the Phone is built, so the first run takes its language from
        // this locale and gives bank base 4.
        System.setProperty("microedition.locale", "it-IT");
        Phone phone = new Phone();
        assertEquals(4, phone.screen.getBankBase());
        DragRaceScreen game = phone.screen;
        game.soundEnabled = false;
        game.playerName = "Ann";
        game.playerTag = "A";
        game.unlockLevel = 2;
        game.raceTimes[3] = new short[] {1, 2, 3, 4, 5, 6};
        // The name changes after the tag is set, so the restart shows that the last name is saved
        // and that the high score is filed under the name current at insertion.
        game.playerName = "Bo";
        game.insertHighScore((short) 700);
        game.saveRecords();

        DragRaceScreen next = phone.restart();
        assertEquals(4, next.getBankBase());
        assertFalse(next.soundEnabled);
        assertEquals("Bo", next.playerName);
        assertEquals("A", next.playerTag);
        assertEquals(2, next.unlockLevel);
        assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6}, next.raceTimes[3]);
        assertEquals(700, next.highScores[0]);
        assertEquals("Bo", next.highScoreNames[0]);
    }

    @Test
    public void highScoresKeepLowerTimesFirst() throws Exception {
        DragRaceScreen game = new Phone().screen;
        game.playerName = "A";
        game.insertHighScore((short) 620);
        game.insertHighScore((short) 500);
        game.playerName = "B";
        game.insertHighScore((short) 550);
        game.insertHighScore((short) 800);
        // Inserting 620, 500, 550 and 800 gives ascending order, and zeros fill the six unused
        // slots of ten.
        assertArrayEquals(new short[] {500, 550, 620, 800, 0, 0, 0, 0, 0, 0}, game.highScores);
        assertEquals("B", game.highScoreNames[1]);
        // Slot 4 holds no time, so its name reads None.
        assertEquals("None", game.highScoreNames[4]);
    }
}
