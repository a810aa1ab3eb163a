/*
 * Plays tournament mode through Phone. A helper enters a name and tag and reaches the level
 * select, state 20. The tests then check the bracket, state 21, against the dialog's fields and
 * the colours of the last frame. They also check the race outcome and briefing, the refusal of an
 * empty name, and the lock on the next level until three rounds are won. Saved values are checked
 * through restart().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class TournamentTest {
    /** From the main menu into the tournament's level select, with this name and tag. */
    private static Phone tournament(String name, String tag) throws Exception {
        Phone phone = new Phone();
        phone.frame();
        phone.key(Phone.HASH);
        phone.key(Phone.SELECT);
        phone.enterName(name, tag);
        phone.until(20, 5);
        return phone;
    }

    private static MenuScreen dialog(Phone phone) throws Exception {
        return (MenuScreen) Phone.field(phone.screen, "dialog");
    }

    /** How many pixels of the last frame have this colour. */
    private static int pixels(Phone phone, int rgb) {
        // Holds one int per pixel of the 176 by 220 frame, read row by row with scan length 176.
        int[] argb = new int[176 * 220];
        phone.image.getRGB(argb, 0, 176, 0, 0, 176, 220);
        int n = 0;
        for (int p : argb) {
            // Alpha is masked off so only the 24 colour bits are compared; for example, 0xFFD02A02
            // counts for 0xD02A02.
            n += (p & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void wonRoundAdvancesOnBracketAndLostOneEndsAtBriefing() throws Exception {
        Phone phone = tournament("Amiga", "X");
        phone.key(Phone.SELECT);
        phone.until(21, 3);
        MenuScreen dialog = dialog(phone);
        byte[] firstRound = (byte[]) Phone.field(dialog, "firstRoundWinners");
        String[] names = (String[]) Phone.field(dialog, "opponentNames");
        assertEquals("Amiga", names[dialog.playerSlot]);
        // Before the round, the pairing's entry holds 8 rather than a slot; the win below writes
        // the player's slot there.
        assertEquals(8, firstRound[dialog.playerSlot / 2]);
        assertTrue("player's box", pixels(phone, 0xD02A02) > 0);
        // No box has the beaten drivers' colour until a round is decided.
        assertEquals("beaten drivers' boxes", 0, pixels(phone, 0x3333DD));

        phone.key(Phone.SELECT);
        phone.until(22, 3);
        phone.race(true);
        assertEquals(1, dialog.outcome);
        assertEquals(dialog.playerSlot, firstRound[dialog.playerSlot / 2]);
        phone.key(Phone.SELECT);
        phone.until(21, 3);
        phone.frame();
        assertTrue("beaten drivers' boxes", pixels(phone, 0x3333DD) > 0);

        phone.key(Phone.SELECT);
        phone.until(22, 3);
        // A loss gives outcome 2 and leads to state 24, from which the right soft key returns to
        // the main menu, state 7.
        phone.race(false);
        assertEquals(2, dialog.outcome);
        phone.key(Phone.SELECT);
        phone.until(24, 3);
        phone.key(Phone.RIGHT_SOFT);
        phone.until(7, 3);
    }

    @Test
    public void nameEntryRefusesEmptyNameAndSavesNameAndTag() throws Exception {
        Phone phone = new Phone();
        phone.frame();
        phone.key(Phone.HASH);
        phone.key(Phone.SELECT);
        // An empty name yields an Alert and leaves the phone in name entry, state 9.
        assertTrue(phone.enterName("", "T") instanceof Alert);
        assertEquals(9, phone.state());

        phone.enterName("Lena", "LK");
        phone.until(20, 5);
        DragRaceScreen next = phone.restart();
        assertEquals("Lena", next.playerName);
        assertEquals("LK", next.playerTag);
    }

    @Test
    public void lockedLevelIsRefusedUntilThreeWinsAndUnlockSurvivesRestart() throws Exception {
        Phone phone = tournament("Amiga", "X");
        // The level to the right is still locked, so SELECT keeps the phone on the level select
        // even after three frames.
        phone.key(Phone.RIGHT);
        phone.key(Phone.SELECT);
        phone.frames(3);
        assertEquals(20, phone.state());
        phone.key(Phone.LEFT);
        phone.key(Phone.SELECT);
        for (int round = 0; round < 3; round++) {
            phone.until(21, 3);
            phone.key(Phone.SELECT);
            phone.until(22, 3);
            phone.race(true);
            phone.key(Phone.SELECT);
        }
        phone.until(21, 3);
        phone.key(Phone.SELECT);
        phone.until(25, 3);           // intro of the won level
        // By the time the intro shows, the unlock is already saved, since a restarted screen reads
        // level 1.
        assertEquals(1, phone.restart().unlockLevel);
        phone.key(Phone.SELECT);
        phone.until(20, 3);
        phone.key(Phone.SELECT);       // the level select now stands on level 2
        phone.until(21, 3);
        // startOffset 1 matches the level select standing on the second level.
        assertEquals(1, dialog(phone).startOffset);
    }

    @Test
    public void formatTimePadsSecondsAndMilliseconds() {
        assertEquals("00.000", RaceController.formatTime(0));
        assertEquals("01.012", RaceController.formatTime(1012));
        assertEquals("01.104", RaceController.formatTime(1104));
        assertEquals("09.200", RaceController.formatTime(9200));
        assertEquals("12.345", RaceController.formatTime(12345));
        // 123456 ms is 123 seconds, shown as 99, so the seconds field is capped at two digits
        // while the milliseconds keep 456.
        assertEquals("99.456", RaceController.formatTime(123456));
    }
}
