/**
 * The scene loader: shows the progress bar (state 21) while setScene loads a scene on its own
 * thread, then the canvas hands over to the next state.
 */
public final class Controller implements Runnable {
    /**
     * The loading thread, null until paint starts it through load().
     */
    public Thread thread;
    private FightCanvas canvas;
    private int scene;

    public Controller(FightCanvas canvas, int scene, int nextState, boolean hidden) {
        this.canvas = canvas;
        this.scene = scene;
        canvas.nextState = nextState;
        canvas.loadProgress = 0;
        canvas.progressHidden = hidden;
        canvas.loading = true;
        canvas.setScreen(21);
    }

    /**
     * A script names the scene as text.
     */
    public Controller(FightCanvas canvas, String scene, int nextState, boolean hidden) {
        this(canvas, Integer.parseInt(scene), nextState, hidden);
    }

    public final void load() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run() {
        this.canvas.setScene(this.scene);
        this.canvas.loading = false;
    }
}
