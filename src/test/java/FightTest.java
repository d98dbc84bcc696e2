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
        Phone.toVersusFight(1);
        assertTrue(Phone.state() == 3);

        Object enemy = Phone.field(Phone.get("player"), "opponent");
        int hp = ((Integer) Phone.field(enemy, "hp")).intValue();
        Phone.fight();
        assertTrue(((Integer) Phone.field(enemy, "hp")).intValue() < hp);
        // The trial's end asks for the full version; the billing stand-in answers unpaid.
        assertTrue(Phone.waitFor(35, 20000) || Phone.state() == 41);
        assertTrue(Phone.waitFor(41, 20000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(2, 10000));
    }
}
