import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Paid purchases, with the billing stand-in set to paid by this test: the full version after
 * the trial and then story mode, each recorded by its Menu, lead on to the story's fight, where
 * the pause screen sells invincibility for the fight.
 */
public class PurchaseTest {

    @Test
    public void paidFullVersionAndStoryModeOpenTheStory() throws Exception {
        // The trial's end sells the full version, paid.
        assertTrue(Phone.buyFullVersion());
        Object fullVersion = Phone.get("currentMotion");
        assertEquals(((Byte) Phone.field(fullVersion, "elementCount")).byteValue(), ((Byte) Phone.field(fullVersion, "start")).byteValue());

        // Story mode is the first entry of mode select; it asks for its own purchase.
        assertTrue(Phone.buyStory());
        assertEquals(0, ((Byte) Phone.get("difficulty")).byteValue());

        // Paused from the fight, the first item buys invincibility for this fight.
        for (int i = 0; i < 50 && Phone.state() != 9; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertEquals(9, Phone.state());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(42, 20000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3, 5000));
        assertEquals(1, ((Byte) Phone.get("cpuLevel")).byteValue());
    }
}
