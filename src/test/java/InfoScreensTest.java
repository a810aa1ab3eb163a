/*
 * Opens main menu items 4, 6 and 5 and checks their text lines, then that DOWN and UP move the
 * help screen's scroll offset by one line each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoScreensTest {
    /**
     * Joins the opened screen's "items" lines, each ended by '\n', so that contains() can match a
     * whole line.
     */
    private static String open(Phone phone, int item) throws Exception {
        phone.menu(item);
        phone.frame();
        StringBuffer text = new StringBuffer();
        String[] lines = (String[]) Phone.field(phone.screen, "items");
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append('\n');
        }
        return text.toString();
    }

    @Test
    public void helpAboutAndVersionShowTheirTextsAndScroll() throws Exception {
        Phone phone = new Phone();
        phone.frame();
        phone.key(Phone.HASH);
        assertTrue(open(phone, 4).contains("Version 1.0.2\n"));
        phone.key(Phone.LEFT_SOFT);
        assertTrue(open(phone, 6).contains("Version 1.0.2\n"));
        phone.key(Phone.LEFT_SOFT);

        String help = open(phone, 5);
        assertTrue(help.contains(" Right soft key pauses."));
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        // Two DOWN presses from the top give an offset of 2.
        assertEquals(2, ((Number) Phone.field(phone.screen, "scrollOffset")).intValue());
        phone.key(Phone.UP);
        assertEquals(1, ((Number) Phone.field(phone.screen, "scrollOffset")).intValue());
    }
}
