import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Versus at each of the three AI levels, once the full version is bought (the billing stand-in
 * set to paid by this test): the fight plays at the level picked, and the computer's fighter
 * acts by itself while the player stands still.
 */
public class AiLevelTest {

    @Test
    public void theComputerActsAtEachLevel() throws Exception {
        assertTrue(Phone.buyFullVersion());

        for (int level = 0; level < 3; level++) {
            Phone.toVersusFight(level);
            assertEquals(3, Phone.state());
            assertEquals(level, ((Byte) Phone.get("attackIndex")).byteValue());
            Object enemy = Phone.field(Phone.get("player"), "opponent");
            Object x = Phone.field(enemy, "posX");
            Object state = Phone.field(enemy, "state");
            boolean acted = false;
            for (int i = 0; i < 300 && !acted; i++) {
                Thread.sleep(100);
                acted = !Phone.field(enemy, "posX").equals(x) || !Phone.field(enemy, "state").equals(state);
            }
            assertTrue(acted);

            for (int i = 0; i < 50 && Phone.state() != 10; i++) {
                Phone.press(Phone.LEFT_SOFT);
            }
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitFor(2, 10000));
        }
    }
}
