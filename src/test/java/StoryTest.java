import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Story, once the full version and story mode are bought (the billing stand-in set to paid by
 * this test): when time runs out the round goes to the fighter with more hp, a tie to the
 * opponent. Two rounds lost lead to game over; beating the last opponent at an AI level above
 * the first unlocks the next fighter, and a canvas built anew, as at the next start, reads it.
 */
public class StoryTest {

    @Test
    public void theStoryEndsInGameOverOrAnUnlock() throws Exception {
        assertTrue(Phone.buyFullVersion());

        // The first entry buys story mode and goes on to its first fight.
        assertTrue(Phone.buyStory());
        playOnTime(false);
        assertTrue(Phone.waitFor(18, 60000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(2, 10000));

        // Bought, the story asks for the AI level; the second level, the first fighter (kyo).
        Phone.toStory();
        assertTrue(Phone.waitFor(34, 10000));
        Thread.sleep(1500);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(25, 10000));
        Thread.sleep(1500);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3, 30000));
        // Skips to the last of the seven opponents.
        Phone.set("branchStep", Byte.valueOf((byte) 6));
        playOnTime(true);
        assertTrue(Phone.waitFor(2, 60000));
        assertTrue(((Boolean) Phone.field(Phone.canvas().getClass().newInstance(), "allowInput")).booleanValue());
    }

    /**
     * Turns the dialogue's pages, and ends each round on time: at once when the player stands
     * still, or once attacks have put the player ahead.
     */
    private static void playOnTime(boolean win) throws Exception {
        long end = System.currentTimeMillis() + 240000;
        while (Phone.state() == 3 && System.currentTimeMillis() < end) {
            Object player = Phone.get("player");
            if (((Boolean) Phone.get("confirmed")).booleanValue()) {
                Phone.press(Phone.FIRE);
            } else if (!win || ((Integer) Phone.field(player, "hp")).intValue() > ((Integer) Phone.field(Phone.field(player, "opponent"), "hp")).intValue()) {
                Phone.set("timeLeft", Integer.valueOf(0));
                Thread.sleep(200);
            } else {
                Phone.press(Phone.FIRE);
                Phone.press('b');
            }
        }
    }
}
