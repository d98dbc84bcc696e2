import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start: the MIDlet runs from its logo to the main menu, and each main-menu entry opens its
 * first screen.
 */
public class StartTest {

    @Test
    public void startsToTheMainMenuAndOpensEachEntry() throws Exception {
        Phone.start();
        // Logo, then the volume screen: right raises the bar, select goes on with music on.
        assertTrue(Phone.waitFor(1, 20000));
        Phone.press(Phone.RIGHT);
        assertEquals(10, ((Integer) Phone.get("volume")).intValue());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(26, 10000));
        // The opening hands over to the cover, and any key opens the main menu.
        assertTrue(Phone.waitFor(16, 30000));
        Thread.sleep(2000);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(2, 10000));

        int[] screens = {28, 31, 29, 5, 7, 8, 2};
        int[] order = {1, 3, 4, 5, 6, 2, 0};
        for (int k = 0; k < order.length; k++) {
            int entry = order[k];
            for (int i = 0; i < 7 && ((Integer) Phone.get("heroIndex")).intValue() != entry; i++) {
                Phone.press(Phone.RIGHT);
            }
            assertEquals(entry, ((Integer) Phone.get("heroIndex")).intValue());
            Phone.press(Phone.FIRE);
            assertTrue("entry " + entry, Phone.waitFor(screens[entry], 10000));
            if (entry == 0) {
                // No to the tutorial goes on to mode select; its back key returns to the menu.
                Phone.press(Phone.RIGHT_SOFT);
                assertTrue(Phone.waitFor(22, 10000));
                for (int i = 0; i < 20 && Phone.state() == 22; i++) {
                    Phone.press(Phone.RIGHT_SOFT);
                }
            }
            if (entry == 2) {
                // Keys wait while the demo's round starts; then it asks first and the left soft
                // key leaves.
                for (int i = 0; i < 40 && Phone.state() != 9; i++) {
                    Phone.press(Phone.RIGHT_SOFT);
                }
                Phone.press(Phone.LEFT_SOFT);
            } else if (entry != 6 && entry != 0) {
                Phone.press(Phone.RIGHT_SOFT);
            }
            assertTrue("back from entry " + entry, Phone.waitFor(2, 10000));
        }
        // The right soft key leaves for the exit screen with the settings' notice.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(43, 10000));
    }
}
