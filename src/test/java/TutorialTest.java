import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial: yes on the tutorial question; each step waits for its key, and the last one
 * returns to mode select.
 */
public class TutorialTest {

    @Test
    public void eachStepWaitsForItsKey() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(28, 10000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(27, 20000));
        // Up (jump), select (attack), then the skills m v b, jump r, skill n, select to finish.
        int[] keys = {Phone.UP, Phone.FIRE, 'm', 'v', 'b', 'r', 'n', Phone.FIRE};
        for (int step = 0; step < keys.length; step++) {
            // Another key does not advance the step.
            Phone.press('h');
            assertEquals(step, ((Integer) Phone.get("tutorialStep")).intValue());
            for (int i = 0; i < 50 && Phone.state() == 27
                    && ((Integer) Phone.get("tutorialStep")).intValue() == step; i++) {
                Phone.press(keys[step]);
            }
            assertTrue("step " + step, Phone.state() != 27
                    || ((Integer) Phone.get("tutorialStep")).intValue() == step + 1);
        }
        assertTrue(Phone.waitFor(22, 10000));
    }
}
