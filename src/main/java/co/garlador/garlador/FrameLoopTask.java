package co.garlador.garlador;

/**
 * Loads the view's next frame on the loader thread.
 */
class FrameLoopTask implements Runnable {

    private final GifImageView view;

    FrameLoopTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Decoding happens on the loader thread, not the main thread.
        view.loadFrame();
    }
}
