import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuickRaceTest {
    /** Main menu, item 2: the level select of the race with replay. */
    static Phone quickRace() throws Exception {
        Phone phone = new Phone();
        phone.frame();
        phone.key(Phone.HASH);
        phone.key(Phone.DOWN);
        phone.key(Phone.SELECT);
        phone.until(28, 3);
        return phone;
    }

    /** Drives a race until the results (state 31): stages, launches at GO and shifts up on time. */
    static void drive(Phone phone) throws Exception {
        MenuScreen dialog = (MenuScreen) Phone.field(phone.screen, "dialog");
        boolean holding = false;
        for (int i = 0; phone.state() != 31; i++) {
            assertTrue("race still running after " + i + " frames", i < 3000);
            RaceController round = dialog.round;
            int raceState = round == null ? 0 : ((Number) Phone.field(round, "currentState")).intValue();
            Player me = round == null ? null : round.player1;
            if (raceState == 1 && !holding && me.realdist > 38) {
                phone.screen.keyPressed(Canvas.KEY_NUM8);
                holding = true;
            } else if (raceState != 1 && holding) {
                phone.screen.keyReleased(Canvas.KEY_NUM8);
                holding = false;
            } else if (raceState == 5 && round.playerTypes[0] == 1 && (!me.troll_pos || me.missl_spd > me.endDist)) {
                phone.key(Canvas.KEY_NUM5);
            }
            phone.frame();
        }
    }

    @Test
    public void replayReachesTheTimesOfTheRaceItReplays() throws Exception {
        Phone phone = quickRace();
        phone.key(Phone.SELECT);
        drive(phone);
        MenuScreen dialog = (MenuScreen) Phone.field(phone.screen, "dialog");
        short[] mine = (short[]) dialog.playerScores.clone();
        short[] cpu = (short[]) dialog.opponentScores.clone();
        assertTrue(mine[5] > 0 && cpu[5] > 0);
        // A first finished race is the level's record and enters the high-score table.
        assertArrayEquals(mine, phone.screen.raceTimes[0]);
        assertEquals(mine[5], phone.screen.highScores[0]);

        phone.frame();
        phone.key(Phone.LEFT_SOFT); // REPLAY
        phone.until(29, 3);
        drive(phone);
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
        assertEquals(4, ((Number) Phone.field(dialog.round, "currentState")).intValue());
        assertEquals(60, dialog.round.player1.realdist);
    }
}
