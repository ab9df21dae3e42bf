package co.garlador.garlador;

/**
 * Ends the view's loader thread once the loads queued before it are done.
 */
class DestroyTask implements Runnable {

    private final GifImageView view;

    DestroyTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Cleared under frameLock, so frame tasks read either the drawable or null.
        synchronized (view.frameLock) {
            view.loadedDrawable = null;
        }
        // quit drops any message still queued behind this task.
        view.loaderHandler.getLooper().quit();
    }
}
