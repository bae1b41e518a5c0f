/**
 * Thread started by the left soft key on the unpaid title screen; it runs one payment step
 * (GameCanvas.advance, which polls the SMS sender) off the key-event thread.
 */
final class Worker extends Thread {
    private final GameCanvas canvas;

    Worker(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.advance();
    }
}
