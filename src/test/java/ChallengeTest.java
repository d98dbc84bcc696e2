import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Challenge (open once the full version is bought, with the billing stand-in set to paid by this
 * test): the challenge's rules end the fight, here on the failure screen.
 */
public class ChallengeTest {

    @Test
    public void aChallengeEndsOnItsFailureScreen() throws Exception {
        // The trial's end sells the full version, paid.
        assertTrue(Phone.buyFullVersion());

        Phone.toModeSelect();
        Phone.press(Phone.RIGHT);
        for (int i = 0; i < 20 && Phone.state() != 3; i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(1000);
        }
        assertTrue(Phone.waitFor(3, 20000));
        // Time runs out before the player has landed a blow: the challenge fails.
        Phone.endOnTime();
        assertTrue(Phone.waitFor(32, 20000));
    }
}
