package unnamed;

import java.util.TimerTask;

/**
 * Timer task that runs a script callback on an interpreter from the pool. A one-shot task leaves
 * the scheduler's pending list when it fires; a cancelled task leaves it at once and drops its
 * callback, since a timer may still run a repeating task that was cancelled during its own run.
 */
public final class ScriptTask extends TimerTask {
    public QueuedTask callback;
    private final ModuleManager pool;
    private final boolean repeating;

    public ScriptTask(ModuleManager pool, QueuedTask callback, boolean repeating) {
        this.pool = pool;
        this.callback = callback;
        this.repeating = repeating;
    }

    public final void run() {
        // Read before cancel, which sets the callback to null.
        QueuedTask task = callback;
        if (!repeating) {
            // A one-shot task cancels itself before running, so it leaves the pending list even if
            // the script throws.
            cancel();
        }
        // A repeating task cancelled during an earlier run can reach this point with a null
        // callback.
        if (StackInterpreter.canRun(task)) {
            StackInterpreter interpreter = pool.obtainInterpreter();
            try {
                interpreter.execute(task);
            } finally {
                // The interpreter goes back to the pool even when the script throws.
                pool.releaseInterpreter(interpreter);
            }
        }
    }

    public final boolean cancel() {
        TaskScheduler scheduler = Suite.instance.getScheduler();
        if (scheduler != null) {
            scheduler.cancelTask(this);
        }
        callback = null;
        return super.cancel();
    }
}
