package unnamed;

/**
 * Queued script work item. Tasks are linked through next, and clearFields drops the references so
 * a finished task does not keep its module alive.
 */
public class QueuedTask implements Runnable {

    public ScriptModule module;
    public String url;
    public int retries;
    public int timeout;
    public QueuedTask next;

    public QueuedTask(ScriptModule mvm,
            String url,
            int retries,
            int timeout) {

        this.module = mvm;
        this.url = url;
        this.retries = retries;
        this.timeout = timeout;

    }

    public void clearFields() {
        module = null;
        url = null;
        next = null;
    }

    public NodeChain makeEvent(int command, int itemIndex) {
        return new NodeChain(module, command, itemIndex, null);
    }

    /**
     * The interpreter taken from storage is always returned in the finally block, even if execute
     * throws. Any failure, including failing to get one, ends the task silently.
     */
    public void run() {
        try {
            QueuedTask task = this;
            if (!StackInterpreter.canRun(task)) {
                return;
            }

            ModuleManager storage = Suite.instance.getStorage();
            StackInterpreter mvm = storage.getScreen();
            try {
                mvm.execute(task);
            } finally {
                storage.pushScreen(mvm);
            }
        } catch (Throwable ex) {
            // errors are ignored
        }
    }

}
