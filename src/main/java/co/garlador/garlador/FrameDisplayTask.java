package co.garlador.garlador;

/**
 * Takes the loaded frame as the one to show, then shows it and schedules the next.
 */
class FrameDisplayTask implements Runnable {

    private final GifImageView view;

    FrameDisplayTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Swapped under frameLock because the loader thread writes loadedDrawable.
        synchronized (view.frameLock) {
            view.readyDrawable = view.loadedDrawable;
        }
        view.scheduleFrame();
    }
}
