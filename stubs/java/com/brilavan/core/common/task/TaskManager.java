// Stand-in for the ad-mediation host's library (com.brilavan.core.common): runs tasks off the
// calling thread, each on a daemon thread of its own.
package com.brilavan.core.common.task;

public class TaskManager {
    private static final TaskManager INSTANCE = new TaskManager();

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public void runProxy(Runnable runnable) {
        Thread thread = new Thread(runnable, "TaskManager");
        thread.setDaemon(true);
        thread.start();
    }
}
