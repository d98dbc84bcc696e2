import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: on start it creates the one FightCanvas, shows it and runs its game loop on a
 * thread.
 */
public final class Fighter extends MIDlet {
    public static Fighter instance;
    private FightCanvas canvas;

    public Fighter() {
        instance = this;
    }

    protected final void startApp() {
        if (this.canvas == null) {
            this.canvas = new FightCanvas();
            new Thread(this.canvas).start();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
