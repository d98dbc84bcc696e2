import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Key settings: the first skill moves from key 0 (m) to key 7 (v), the two bindings swap, and a
 * canvas built anew, as at the next start, reads the binding back from the record store.
 */
public class KeySettingsTest {

    @Test
    public void bindingsSwapAndAreKept() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(31, 10000));
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);
        Phone.press('v');
        Phone.press(Phone.FIRE);
        assertArrayEquals(new byte[]{7, 0, 8, 9}, (byte[]) Phone.get("skillKeys"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(2, 10000));

        Object restarted = Phone.canvas().getClass().newInstance();
        assertArrayEquals(new byte[]{7, 0, 8, 9}, (byte[]) Phone.field(restarted, "skillKeys"));
    }
}
