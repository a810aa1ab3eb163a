import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, headless: boots CMIDlet once per JVM, then drives a fresh
 * DragRaceScreen of its own (never made current, so the test is its only painter) frame by frame.
 */
class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, HASH = 35;
    private static CMIDlet midlet;
    private static Displayable home;

    final DragRaceScreen screen;
    final Image image;

    /** A new game: no stores left from an earlier one. */
    Phone() throws Exception {
        boot();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        screen = restart();
        image = Image.createImage(176, 220);
    }

    /** The next run of the game, on what the stores hold now. */
    DragRaceScreen restart() {
        return new DragRaceScreen(midlet);
    }

    static synchronized CMIDlet boot() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/dragrace.jad", "CMIDlet"});
            while (!(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof DragRaceScreen)) {
                Thread.sleep(20);
            }
            midlet = (CMIDlet) MIDletBridge.getCurrentMIDlet();
            home = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        return midlet;
    }

    /** From the main menu, opens item n (0 to 7). */
    void menu(int n) throws Exception {
        until(7, 3);
        for (int i = 0; i < 7; i++) {
            key(UP);
        }
        for (int i = 0; i < n; i++) {
            key(DOWN);
        }
        key(SELECT);
    }

    void frame() {
        screen.paint(image.getGraphics());
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    void key(int keyCode) {
        screen.keyPressed(keyCode);
        frame();
        screen.keyReleased(keyCode);
        frame();
    }

    /** Types name and tag into the open name-entry form and presses OK, as a player would. */
    Displayable enterName(String name, String tag) throws Exception {
        until(9, 3);
        MenuScreen2 form = (MenuScreen2) field(screen, "nameForm");
        Form shown = (Form) field(form, "form");
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != shown; i++) {
            Thread.sleep(20);
        }
        ((TextField) shown.get(0)).setString(name);
        form.itemStateChanged(shown.get(0));
        ((TextField) shown.get(1)).setString(tag);
        form.itemStateChanged(shown.get(1));
        form.commandAction((Command) field(form, "okCommand"), shown);
        // An alert follows the form, or closing it makes this screen current: wait for that, give
        // MicroEmulator its paint, then dismiss the alert or show the game's own screen again, so
        // that the test stays this screen's only painter.
        Displayable current = shown;
        for (int i = 0; i < 100 && current == shown; i++) {
            Thread.sleep(20);
            current = Display.getDisplay(midlet).getCurrent();
        }
        Thread.sleep(200);
        Display.getDisplay(midlet).setCurrent(current instanceof Alert ? shown : home);
        Thread.sleep(300);
        return current;
    }

    /**
     * Races until the game leaves the race's state: holds 8 to stop at the start line, and if
     * launching, presses 5 at GO and to shift once past the gear's window, else 2 (a boost for
     * some names).
     */
    void race(boolean launch) throws Exception {
        int gameState = state();
        MenuScreen dialog = (MenuScreen) field(screen, "dialog");
        boolean holding = false;
        for (int i = 0; state() == gameState; i++) {
            if (i == 3000) {
                throw new AssertionError("race still running after " + i + " frames");
            }
            RaceController round = dialog.round;
            int raceState = round == null ? 0 : ((Number) field(round, "currentState")).intValue();
            Player me = round == null ? null : round.player1;
            if (raceState == 1 && !holding && me.realdist > 38) {
                screen.keyPressed(Canvas.KEY_NUM8);
                holding = true;
            } else if (raceState != 1 && holding) {
                screen.keyReleased(Canvas.KEY_NUM8);
                holding = false;
            } else if (raceState == 5 && launch && round.playerTypes[0] == 1) {
                key(!me.launched || me.speed > me.windowEnd ? Canvas.KEY_NUM5 : Canvas.KEY_NUM2);
            }
            frame();
        }
    }

    int state() throws Exception {
        return ((Number) field(screen, "currentState")).intValue();
    }

    /** Paints until the game is in the given state; fails after max frames. */
    void until(int state, int max) throws Exception {
        for (int i = 0; state() != state; i++) {
            if (i == max) {
                throw new AssertionError("state " + state() + ", not " + state + ", after " + max + " frames");
            }
            frame();
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
