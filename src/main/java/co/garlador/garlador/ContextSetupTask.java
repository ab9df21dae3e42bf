package co.garlador.garlador;

import android.opengl.EGLContext;

/**
 * Runs off the render thread with the render thread's EGL context and its client version: logs
 * them and prepares the capture.
 */
class ContextSetupTask implements Runnable {

    private final OpenGLScreenCapture capture;
    private final int[] contextVersion;
    private final EGLContext context;

    ContextSetupTask(OpenGLScreenCapture capture, int[] contextVersion, EGLContext context) {
        this.capture = capture;
        this.contextVersion = contextVersion;
        this.context = context;
    }

    @Override
    public void run() {
        // contextVersion is an array read when the task runs, so the log shows its value at that
        // point.
        Logger.log("Render thread context %s, client version %d (%s)", context, contextVersion[0], capture.getGlesVersion());
        try {
            // A PreparationException is logged, not rethrown, so preparing can be tried again
            // later.
            capture.prepare(null);
        } catch (PreparationException e) {
            Logger.log("Capture not prepared yet: %s", e.getMessage());
        }
    }
}
