/*
 * Seeds unlock level 1 with times for slot 5 of levels 0 and 1, opens main menu item 2 and its
 * dialog, and checks that 9200 and 10500 show as "09.200" and "10.500" while RIGHT and LEFT browse
 * the levels.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BestTimesTest {
    @Test
    public void showsStoredRecordsAndBrowsesUnlockedLevels() throws Exception {
        Phone phone = new Phone();
        phone.frame();
        phone.key(Phone.HASH);
        phone.screen.unlockLevel = 1;
        phone.screen.raceTimes[0][5] = 9200;
        phone.screen.raceTimes[1][5] = 10500;
        phone.menu(2);
        phone.until(17, 3);
        phone.key(Phone.SELECT);
        phone.until(18, 3);
        MenuScreen dialog = (MenuScreen) Phone.field(phone.screen, "dialog");
        assertEquals("09.200", ((String[]) Phone.field(dialog, "leftLabels"))[5]);
        phone.key(Phone.RIGHT);
        // The second RIGHT checks that browsing stops at the last unlocked level, 1.
        phone.key(Phone.RIGHT);
        phone.frame();
        assertEquals("10.500", ((String[]) Phone.field(dialog, "leftLabels"))[5]);
        phone.key(Phone.LEFT);
        phone.frame();
        assertEquals("09.200", ((String[]) Phone.field(dialog, "leftLabels"))[5]);
        phone.key(Phone.LEFT_SOFT);
        phone.until(7, 3);
    }
}
