import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenSavesAndEndsTheMidlet() throws Exception {
        Phone phone = new Phone();
        phone.frame();
        phone.key(Phone.HASH); // presets the name RaceAce, not yet saved
        phone.menu(7);
        phone.until(32, 3);
        phone.key(Phone.LEFT_SOFT); // no
        phone.until(7, 3);
        phone.menu(7);
        phone.until(32, 3);
        phone.key(Phone.RIGHT_SOFT); // yes: state 33 saves and quits on the second frame
        assertEquals("RaceAce", phone.restart().playerName);
        assertNull(Phone.field(Phone.boot(), "screen"));
    }
}
