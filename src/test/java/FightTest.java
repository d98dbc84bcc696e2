import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Versus: mode select, AI level and two fighter picks lead to the trial fight, played with the
 * keys until a KO; its end asks for the full version, and unpaid the failure screen leads back
 * to the main menu.
 */
public class FightTest {

    @Test
    public void versusPlaysTheTrialFightToItsEnd() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(28, 10000));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(22, 10000));
        Thread.sleep(1500);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(34, 10000));
        Thread.sleep(1500);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(23, 10000));
        Thread.sleep(1500);
        Phone.press(Phone.FIRE);
        Thread.sleep(1500);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3, 20000));

        Object enemy = Phone.field(Phone.get("player"), "opponent");
        int hp = ((Integer) Phone.field(enemy, "hp")).intValue();
        // Attacks (select) and the skill on key 8 ('b', once it has stock) until one fighter falls.
        long end = System.currentTimeMillis() + 120000;
        while (Phone.state() == 3 && System.currentTimeMillis() < end) {
            Phone.press(Phone.FIRE);
            Phone.press('b');
        }
        assertTrue(((Integer) Phone.field(enemy, "hp")).intValue() < hp);
        // The trial's end asks for the full version; the billing stand-in answers unpaid.
        assertTrue(Phone.waitFor(35, 20000) || Phone.state() == 41);
        assertTrue(Phone.waitFor(41, 20000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(2, 10000));
    }
}
