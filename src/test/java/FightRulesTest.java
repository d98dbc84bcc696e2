import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the fights rest on: the script's loop and arithmetic, the help text's lines, the fight
 * screen's energy strips, the damage a guarded hit takes and the camera's snap to a fighter.
 */
public class FightRulesTest {

    @Test
    public void theRulesTheFightsRestOn() throws Exception {
        Phone.toMainMenu();

        // A loop runs its body until the variable reaches the value, then goes on past its end
        // marker (opcode 13); a remainder by zero is one by 1, as a division is.
        Phone.runScript(new String[][]{{"5", "loopcount", "0"}, {"5", "loopbody", "0"}, {"12", "loopcount<3"},
                {"7", "loopcount=loopcount+1"}, {"7", "loopbody=loopbody+1"}, {"13"}, {"5", "rest", "7"}, {"7", "rest=rest%0"}});
        assertEquals(3, value("loopcount"));
        assertEquals(3, value("loopbody"));
        assertEquals(0, value("rest"));
        Phone.runScript(new String[][]{{"6", "loopcount"}, {"6", "loopbody"}, {"6", "rest"}});

        // Each line of a help text that wraps stands on the screen: a third line shows.
        Phone.set("helpText", "W^W");
        int[] two = Phone.draw("drawHelpText");
        Phone.set("helpText", "W^W^W");
        int[] three = Phone.draw("drawHelpText");
        Phone.set("helpText", null);
        assertFalse(Arrays.equals(two, three));

        Phone.toVersusFight(1);
        for (int i = 0; i < 50 && Phone.state() != 10; i++) {
            Phone.press(Phone.LEFT_SOFT);
        }
        assertEquals(10, Phone.state());
        Object player = Phone.get("player");
        Object enemy = Phone.field(player, "opponent");

        // Both energy strips show, each in its own side's bottom panel.
        Phone.setField(player, "energy", Integer.valueOf(0));
        Phone.setField(enemy, "energy", Integer.valueOf(0));
        int[] empty = Phone.draw("drawHealthBars");
        Phone.setField(player, "energy", Integer.valueOf(100));
        Phone.setField(enemy, "energy", Integer.valueOf(100));
        int[] full = Phone.draw("drawHealthBars");
        assertTrue(empty[226 * 320 + 50] != full[226 * 320 + 50]);
        assertTrue(empty[226 * 320 + 270] != full[226 * 320 + 270]);

        // A guarded hit from a flying fighter takes little or nothing, and never gives hp.
        Phone.setField(player, "state", Short.valueOf((short) 3584));
        ((int[]) Phone.field(enemy, "animState"))[1] = 18;
        int hp = ((Integer) Phone.field(player, "hp")).intValue();
        Phone.call("applyAttack", new Object[]{player, enemy});
        assertTrue(((Integer) Phone.field(player, "hp")).intValue() <= hp);

        // Focusing on a fighter with the snap (opcode 36) puts the camera on it at once, within
        // the 480-pixel stage.
        Phone.setField(player, "posX", Integer.valueOf(300));
        int offset = ((Integer) Phone.get("cameraOffsetX")).intValue();
        Phone.call("runCommand", new Object[]{Phone.command(new String[]{"36", "\u73a9\u5bb6", "true"})});
        assertEquals(Math.max(0, Math.min(300 - offset, 160)), ((Integer) Phone.get("cameraX")).intValue());
    }

    private static int value(String name) throws Exception {
        return ((Integer) Phone.call("resolveValue", new Object[]{name})).intValue();
    }
}
