/*
 * On the main thread, copies the loader's latest frame into readyDrawable under frameLock, shows
 * it, then releases the thread waiting on the latch.
 */
package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

/**
 * Shows the first loaded frame on the main thread, then opens the latch.
 */
class FirstFrameTask implements Runnable {

    private final GifImageView view;
    private final CountDownLatch latch;

    FirstFrameTask(GifImageView view, CountDownLatch latch) {
        this.view = view;
        this.latch = latch;
    }

    @Override
    public void run() {
        // The finally block counts the latch down even if showing the frame throws, so the waiting
        // thread is never left blocked.
        try {
            synchronized (view.frameLock) {
                view.readyDrawable = view.loadedDrawable;
            }
            // The frame is null when nothing has loaded yet, and then the view keeps its current
            // image.
            if (view.readyDrawable != null) {
                view.setImageDrawable(view.readyDrawable);
            }
        } finally {
            latch.countDown();
        }
    }
}
