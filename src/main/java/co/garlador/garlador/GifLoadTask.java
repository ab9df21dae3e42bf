package co.garlador.garlador;

/**
 * Sets up a new view's playback: loads and shows its first frame.
 */
class GifLoadTask implements Runnable {

    private final GifImageView view;

    GifLoadTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.loadFirstFrameAndWait();
    }
}
