package unnamed;

import java.util.Timer;

/** Wrapper for timer scheduled tasks. */
public class TaskScheduler implements SuiteService {
    private Timer timer;
    private RingList pendingTasks;

    public final void onCreate(final Suite suite) {
        pendingTasks = new RingList();
    }

    public final void onStart(final Suite suite) {
        if (pendingTasks == null) {
            pendingTasks = new RingList();
        }
    }

    public final synchronized void onUpdate(final Suite suite) {
    }

    public final synchronized void onFinish(final Suite suite) {
        // With no timer, nothing was scheduled since the last finish, so there is nothing to
        // cancel.
        if (timer == null) {
            return; // already finished
        }

        // Cancel any active timers
        Timer t = timer;
        timer = null;
        if (t != null) {
            t.cancel();
        }

        // Each task is also cancelled itself; pendingTasks stays null until onStart creates a new
        // list.
        synchronized (this) {
            RingList tasks = pendingTasks;
            pendingTasks = null;
            if (tasks != null) {
                for (int i = 0; i < tasks.size; i++) {
                    ((ScriptTask) tasks.get(i)).cancel();
                }
            }
        }
    }

    public final boolean supports(final String name) {
        return false;
    }

    /** Schedules a one-shot timer task. */
    public final synchronized void schedule(final ScriptTask task, final long delay) {
        // The timer is created lazily on the first schedule.
        Timer t = getTimer();
        if (t != null) {
            t.schedule(task, delay);
            pendingTasks.add(task);
        }
    }

    /** Schedules a repeating timer task. */
    public final synchronized void scheduleRepeating(final ScriptTask task, final long delay, final long interval) {
        Timer t = getTimer();
        if (t != null) {
            t.schedule(task, delay, interval);
            pendingTasks.add(task);
        }
    }

    /** Removes the given task from the pending list. */
    public final synchronized void cancelTask(final ScriptTask task) {
        if (pendingTasks != null) {
            pendingTasks.removeObject(task);
        }
    }

    /** Clears the callbacks of pending tasks that belong to the given module. */
    public final synchronized void cancelTasksFor(final ScriptModule module) {
        // Matching tasks stay in the list and on the timer; only their callback fields are
        // cleared.
        if (pendingTasks != null) {
            for (int i = 0; i < pendingTasks.size; i++) {
                ScriptTask task = (ScriptTask) pendingTasks.get(i);
                QueuedTask callback;
                if (((callback = task.callback) != null) && (callback.module == module)) {
                    callback.clearFields();
                }
            }
        }
    }

    /**
     * Called only from synchronized methods, so a single timer is created.
     */
    private Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        return timer;
    }
}
