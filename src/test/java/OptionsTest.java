/*
 * Drives the options menu: toggling sound is saved, choosing a language switches the texts, and
 * the reset item clears progress, name, tag and sound while keeping the high scores and the chosen
 * language, checked on a restart that reads the stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    /**
     * Fresh phone, HASH preset, then main menu item 3, reached as state 8.
     */
    private static Phone options() throws Exception {
        Phone phone = new Phone();
        phone.frame();
        phone.key(Phone.HASH);
        phone.menu(3);
        phone.until(8, 3);
        return phone;
    }

    private static int soundItemState(Phone phone) throws Exception {
        return ((int[]) Phone.field(phone.screen, "itemStates"))[0];
    }

    @Test
    public void soundToggleIsSavedAndItsSuffixFollows() throws Exception {
        Phone phone = options();
        // The sound item's state is 2 while sound is on and 1 once it is off.
        assertEquals(2, soundItemState(phone));
        phone.key(Phone.SELECT);
        assertFalse(phone.screen.soundEnabled);
        assertEquals(1, soundItemState(phone));
        assertFalse(phone.restart().soundEnabled);
    }

    @Test
    public void languageSwitchesTextsAndResetKeepsItAndHighScores() throws Exception {
        Phone phone = options();
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.SELECT);
        // State 13 is the language picker, the same state PackTest waits for on a first boot.
        phone.until(13, 3);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.SELECT);
        phone.until(8, 3);
        // Bank 2 is German, whose sound item reads "Ton".
        assertEquals("Ton", ((String[]) Phone.field(phone.screen, "items"))[0]);

        DragRaceScreen game = phone.screen;
        game.unlockLevel = 2;
        game.raceTimes[1][5] = 999;
        game.highScores[0] = 999;
        game.highScoreNames[0] = "Ann";
        game.soundEnabled = false;
        game.playerName = "Ann";
        game.playerTag = "A";
        phone.key(Phone.UP);
        phone.key(Phone.DOWN);
        phone.key(Phone.SELECT);
        // State 12 asks to confirm the reset.
        phone.until(12, 3);
        phone.key(Phone.RIGHT_SOFT); // yes
        phone.until(8, 3);

        DragRaceScreen next = phone.restart();
        assertEquals(0, next.unlockLevel);
        assertEquals(0, next.raceTimes[1][5]);
        assertEquals("", next.playerName);
        assertEquals("", next.playerTag);
        assertTrue(next.soundEnabled);
        assertEquals(999, next.highScores[0]);
        assertEquals("Ann", next.highScoreNames[0]);
        // The language chosen above, bank 2, survives the reset.
        assertEquals(2, next.getBankBase());
    }
}
