/*
 * Stand-in for the phone's billing service, which is not to be had here. It charges nothing
 * and answers unpaid; only a test's own call to setPaid makes it answer paid.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class BattleSession {
    private boolean paid;

    public final void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * Asks for one purchase of the given count; true when it is paid.
     */
    public final boolean submit(MIDlet midlet, Canvas canvas, int count, int selection, int kind) {
        System.out.println(new StringBuffer().append("billing stand-in: purchase ").append(kind).append(" x").append(count).append(this.paid ? " paid" : " unpaid").toString());
        return this.paid;
    }

    /**
     * Opens the billing service's page; the stand-in has none to open.
     */
    public final void launch(MIDlet midlet) {
        System.out.println("billing stand-in: no service page");
    }
}
