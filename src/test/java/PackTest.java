/*
 * Checks that each of the five language banks shows its own "Quick race" text, and that each main
 * menu item opens its screen and returns to state 7 with LEFT_SOFT.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PackTest {
    @Test
    public void eachLanguageShowsItsOwnMenuTexts() throws Exception {
        String[] quickRace = {"Quick race", "Course rapide", "Schnelles Rennen", "Carrera rapida", "Gara veloce"};
        for (int bank = 0; bank < 5; bank++) {
            Phone phone = new Phone();
            // A fresh phone has no stores, so the game starts at the language picker, state 13.
            phone.until(13, 100);
            for (int i = 0; i < bank; i++) {
                phone.key(Phone.DOWN);
            }
            phone.key(Phone.SELECT);
            phone.until(7, 3);
            assertEquals(quickRace[bank], ((String[]) Phone.field(phone.screen, "items"))[1]);
        }
    }

    @Test
    public void everyScreenOfTheMainMenuOpensAndGoesBack() throws Exception {
        // The state each main menu item opens, in item order; item 0 first asks for a name and
        // tag.
        int[] opens = {20, 28, 17, 8, 15, 14, 16, 32};
        for (int item = 0; item < opens.length; item++) {
            Phone phone = new Phone();
            phone.frame();
            phone.key(Phone.HASH);
            phone.menu(item);
            if (item == 0) {
                phone.enterName("Ann", "A");
            }
            phone.until(opens[item], 5);
            phone.frames(3);
            phone.key(Phone.LEFT_SOFT);
            phone.until(7, 3);
        }
    }
}
