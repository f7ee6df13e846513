package unnamed;

/**
 * Queued script work item: an entry address and argument count in a script module. A call into
 * another module is linked to its resolved target, and clearFields drops the references so a
 * finished task does not keep its module alive.
 */
public class QueuedTask implements Runnable {

    public ScriptModule module;
    public String name;
    public int address;
    public int argCount;
    public QueuedTask target;

    public QueuedTask(ScriptModule module,
            String name,
            int address,
            int argCount) {

        this.module = module;
        this.name = name;
        this.address = address;
        this.argCount = argCount;

    }

    public void clearFields() {
        module = null;
        name = null;
        target = null;
    }

    public NodeChain makeEvent(int address, int argCount) {
        return new NodeChain(module, address, argCount, null);
    }

    /**
     * The interpreter taken from storage is always returned in the finally block, even if execute
     * throws. Any failure, including failing to get one, ends the task silently.
     */
    public void run() {
        try {
            if (!StackInterpreter.canRun(this)) {
                return;
            }

            ModuleManager manager = Suite.instance.getModuleManager();
            StackInterpreter interpreter = manager.obtainInterpreter();
            try {
                interpreter.execute(this);
            } finally {
                manager.releaseInterpreter(interpreter);
            }
        } catch (Throwable ex) {
            // errors are ignored
        }
    }

}
