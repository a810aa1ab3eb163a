/*
 * Follows a fresh phone from its first frame. One test walks through splash, logo and language
 * list to the main menu, and the other shows that hash on the splash jumps straight there.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameShowsSplashLogoLanguagesThenMenu() throws Exception {
        Phone phone = new Phone();
        phone.frame();
        assertEquals(2, phone.state()); // splash
        phone.until(5, 30);
        phone.until(4, 30);             // logo
        phone.until(13, 40);            // language list
        phone.key(Phone.DOWN);
        phone.key(Phone.SELECT);
        phone.until(7, 3);              // main menu
        // The second entry of the language list gives bank base 1.
        assertEquals(1, phone.screen.getBankBase());
    }

    @Test
    public void hashOnSplashGoesStraightToMenu() throws Exception {
        Phone phone = new Phone();
        phone.frame();
        phone.key(Phone.HASH);
        assertEquals(7, phone.state());
    }
}
