package unnamed;

import java.util.TimerTask;

/**
 * Timer task that runs a script callback on an interpreter from the pool. A one-shot task leaves
 * the scheduler's pending list when it fires; a cancelled task leaves it at once and drops its
 * callback, since a timer may still run a repeating task that was cancelled during its own run.
 */
public final class ScriptTask extends TimerTask {
    public QueuedTask script;
    private final ModuleManager pool;
    private final boolean repeating;

    public ScriptTask(ModuleManager pool, QueuedTask script, boolean repeating) {
        this.pool = pool;
        this.script = script;
        this.repeating = repeating;
    }

    public final void run() {
        QueuedTask task = script;
        if (!repeating) {
            cancel();
        }
        if (StackInterpreter.canRun(task)) {
            StackInterpreter s = pool.obtainInterpreter();
            try {
                s.execute(task);
            } finally {
                pool.releaseInterpreter(s);
            }
        }
    }

    public final boolean cancel() {
        TaskScheduler scheduler = Suite.instance.getScheduler();
        if (scheduler != null) {
            scheduler.cancelTask(this);
        }
        script = null;
        return super.cancel();
    }
}
