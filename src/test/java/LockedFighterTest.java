import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Once the full version is bought, a locked fighter cannot be picked: select asks for its
 * purchase instead, and unpaid the failure screen leads back to the fighter select.
 */
public class LockedFighterTest {

    @Test
    public void aLockedFighterAsksForItsPurchase() throws Exception {
        assertTrue(Phone.buyFullVersion());
        Phone.setPaid(false);

        Phone.toFighterSelect(1);
        assertEquals(23, Phone.state());
        // Cell 2 holds a fighter the story has not unlocked.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, ((Integer) Phone.get("heroIndex")).intValue());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(37, 10000));
        assertTrue(Phone.waitFor(41, 20000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(23, 10000));
    }
}
