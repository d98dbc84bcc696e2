import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Around the fight: touching the bottom-left corner is the left soft key and opens the in-fight
 * menu, resume returns to the fight, the touch column's top button jumps, and the menu's last
 * entry quits to the main menu.
 */
public class FightMenuTest {

    @Test
    public void touchAndTheInFightMenu() throws Exception {
        Phone.toMainMenu();
        Phone.toVersusFight(1);
        for (int i = 0; i < 50 && Phone.state() != 10; i++) {
            Phone.display().pointerPressed(10, 230);
            Thread.sleep(200);
        }
        assertEquals(10, Phone.state());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3, 5000));

        Object player = Phone.get("player");
        for (int i = 0; i < 20 && ((Integer) Phone.field(player, "jumpType")).intValue() == 0; i++) {
            Phone.display().pointerPressed(300, 70);
            Thread.sleep(100);
        }
        assertTrue(((Integer) Phone.field(player, "jumpType")).intValue() != 0);

        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(10, 5000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(2, 10000));
    }
}
