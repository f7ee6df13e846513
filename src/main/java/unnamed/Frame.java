package unnamed;

/**
 Script error carrying a message, the source name, line and ip where it happened, the native
 number, an optional cause chain and an optional error callback that it reports itself to.
 */
public final class Frame extends RuntimeException {

    /** Name of the module or source the exception originated in. */
    String source = null;

    /** Source line number where the exception originated. */
    int line = 0;

    /** Instruction pointer where the exception originated. */
    int ip;

    /** Number of the native that failed, or 0. */
    int nativeNumber = 0;

    /** Optional cause Frame for exception chaining. */
    Frame cause;

    /** Optional Java root cause. */
    Throwable rootCause;

    /** Script callback to notify on error. Null = no callback. */
    private QueuedTask listener = null;

    /** 
     Constructs a Frame exception with the given source, position, native number and listener.
     * @param message the Java exception message
     * @param sourceName the module or source name
     * @param pc the instruction pointer
     * @param lineNumber the source line number
     * @param nativeId the number of the failed native, or 0
     * @param handler the script error listener callback
     */
    public Frame(final String message, final String sourceName, final int pc, final int lineNumber,
                 final int nativeId, final QueuedTask handler) {
        // Note the argument order: the ip comes before the line, and the native number after it.
        super(message);

        source = sourceName;
        line = lineNumber;
        nativeNumber = nativeId;
        ip = pc;
        listener = handler;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Add a nesting level for a "caused by" chained exception
    // -----------------------------------------------------------------------------------------------------------------

    /** Sets the cause frame, enabling nested exception chaining. */
    public final void setCause(final Frame cause) {
        this.cause = cause;
    }

    /**
     Sets the root Java exception. If this frame has none, {@link #reportToListener} takes it over from the cause frame.
     * @param cause the root Throwable
     */
    public final void setRootCause(final Throwable cause) {
        rootCause = cause;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Send the exception to the registered listener
    // -----------------------------------------------------------------------------------------------------------------

    /**
     Notifies the error listener of this exception (and its chain). The cause frame reports first and its root cause
     is taken over if this frame has none; the listener then receives the root cause string.
     * @return true if any notified listener reported the error as handled
     */
    public final boolean reportToListener() {
        // Each frame in the chain notifies its own listener, innermost cause first; calling this
        // twice notifies them all again.
        boolean handled = false;

        // notify the cause first if there is one
        if (cause != null) {
            // The cause's root cause is final after its own report, so it can be taken over here.
            handled |= cause.reportToListener();

            // An own root cause wins over the one inherited from the cause.
            if (rootCause == null) {
                rootCause = cause.rootCause;
            }
        }

        QueuedTask task = listener;
        // A frame without a runnable listener still passes on the result of its cause.
        if (StackInterpreter.canRun(task)) {
            ModuleManager manager = Suite.instance.getModuleManager();
            StackInterpreter interpreter = manager.obtainInterpreter();
            try {
                // The listener gets the root cause as text in slot 1, or an empty string when
                // there is none.
                interpreter.setObject(1, (rootCause != null) ? rootCause.toString() : "");
                interpreter.execute(task);

                // The listener marks the error handled by setting slot 0.
                handled = handled | interpreter.isSet(0);
            } finally {
                // The interpreter goes back to the pool even if the listener throws.
                manager.releaseInterpreter(interpreter);
            }
        }

        return handled;
    }
}
