package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends and receives SMS messages through WMA and listens for incoming messages on ports.
 */
public class SmsManager implements SuiteService, MessageService, Runnable {

    private static final Integer TASK_SEND = new Integer(1);

    private static final Integer TASK_RECEIVE = new Integer(2);

    private ModuleManager dispatcher;

    private Thread worker = null;

    private RingList pendingTasks;

    private RingList listeners;

    public SmsManager() {
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("WMA not supported");
        }
    }

    public final void onCreate(Suite suite) {
        this.dispatcher = suite.getModuleManager();
    }

    public final void onStart(Suite suite) {
        /* nothing */
    }

    public final void onFinish(Suite suite) {
        synchronized (this) {
            if (pendingTasks != null) {
                for (int i = 0; i < pendingTasks.size; i++) {
                    Object[] task = (Object[])pendingTasks.get(i);
                    if (task[0] == TASK_RECEIVE && task.length > 3) {
                        MiscUtils.closeQuietly((MessageConnection)task[3]);
                    }
                }
                pendingTasks.clear();
            }
            worker = null;
            if (this.listeners != null) {
                while (this.listeners.size > 0) {
                    IncomingMessageListener listener = (IncomingMessageListener)listeners.removeAt(0);
                    IncomingMessageListener.clearListener(listener);
                }
            }
            // Wakes the worker so it sees worker == null and exits.
            notifyAll(); // signal all threads to stop
        }
    }

    public final boolean supports(String protocol) {
        return "sms".equals(protocol);
    }

    public final void onUpdate(Suite suite) {
        /* nothing */
    }
    
    
    /**
     * Queues a text message for sending.
     * 
     * @param num
     * @param addrPort
     * @param cbObject
     */
    public final void sendMessage(String num, int addrPort, String data, QueuedTask cbObject) {
        StringBuffer connURL = new StringBuffer("sms://");
        connURL.append(num);
        if (addrPort >= 0) {
            connURL.append(":");
            connURL.append(addrPort);
        }
        enqueue(new Object[] {TASK_SEND, connURL.toString(), data, cbObject});
    }

    public final void receiveMessage(String destination, QueuedTask cbObject) {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection)Connector.open(destination);
            // The connection is opened on the caller's thread; only the blocking receive runs on
            // the worker, which closes the connection given fourth once received.
            enqueue(new Object[] {TASK_RECEIVE, conn, cbObject, conn});
        } catch (Exception e) {
            // If open fails the callback still runs, with result -1 and no sender or contents.
            MiscUtils.closeQuietly(conn);
            notifyResult(cbObject, -1, null, 0L, null);
        }
    }

    public final boolean listen(int port, QueuedTask cbObject) {
        if (listeners == null) {
            listeners = new RingList(4);
        }
        try {
            IncomingMessageListener listener = new IncomingMessageListener(this);
            listener.listener = cbObject;
            // The port is kept so stopListening can find this listener again.
            listener.port = port;
            listener.connection = (MessageConnection)Connector.open("sms://:" + port);
            listener.connection.setMessageListener(listener);
            listeners.add(listener);
            return true;
        } catch (Exception e) {
            Logger.logError("sms.listen:" + e.getMessage(), e);
            return false;
        }
    }

    public final void stopListening(int port) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size; i++) {
                IncomingMessageListener listener = (IncomingMessageListener)listeners.get(i);
                // Only the first listener on the given port is removed and cleared.
                if (listener.port == port) {
                    listeners.removeAt(i);
                    IncomingMessageListener.clearListener(listener);
                    return;
                }
            }
        }
    }

    /**
     * Add a new task to pendingTasks Queue.
     * If thread dispatcher is not running, starts a new one.
     * 
     * @param task (Object[]{taskType, parameter1, parameter2, parameter3})
     */
    private synchronized void enqueue(Object[] task) {
        // The queue is created lazily because tasks may arrive before any other setup.
        if (pendingTasks == null) {
            pendingTasks = new RingList(4);
        }
        pendingTasks.add(task);
        // A null worker means no thread is running, either never started or exited after idling.
        if (worker == null) {
            // new Thread needed or the old one timed out
            this.worker = new Thread(this);
            worker.start();
        } else {
            // Thread is already running
            notifyAll();
        }
    }

    public void run() {
        try {
            long timeStamp = System.currentTimeMillis();

            while (true) {
                Object[] task; // local reference to current task
                synchronized (this) {
                    // let's check if we weren't interrupted
                    if (worker == null || worker != Thread.currentThread()) {
                        break;
                    }
    
                    // do we have a task?
                    if (pendingTasks.isEmpty()) {

                        // Let's check if there was no task in the last 30 seconds
                        if (System.currentTimeMillis() - timeStamp > 30000L) {
                            worker = null;
                            break;
                        }

                        // OK let's sleep some more
                        try {
                            // Waiting releases the monitor so enqueue can add tasks and notify.
                            wait(30000L);
                        } catch (InterruptedException e) {
                            /* do nothing */
                        }
                        // After waking, the loop rechecks the worker and the queue.
                        continue;
                    }

                    // let's take a new task
                    task = (Object[])pendingTasks.removeAt(0);

                    // update time stamp
                    timeStamp = System.currentTimeMillis();
                }

                // now, handle current task
                if (task[0] == TASK_RECEIVE) {
                    doReceive((MessageConnection)task[1], (QueuedTask)task[2]);
                    // A listener's notice (IncomingMessageListener) has no fourth entry: its
                    // connection stays open.
                    if (task.length > 3) {
                        MiscUtils.closeQuietly((MessageConnection)task[3]);
                    }
                } else if (task[0] == TASK_SEND) {
                    doSend((String)task[1], (String)task[2], (QueuedTask)task[3]);
                } else {
                    Logger.logLine("sms: unknown task");
                }
            }
        } catch (Throwable t) {
            // Any failure ends the thread, and the next enqueue starts a fresh one.
            worker = null;
            Logger.logInfo("sms.thread:" + t.getMessage());
        }
    }

    /**
     * @param dst
     * @param contents
     * @param cbObject
     */
    private void doSend(String dst, String contents, QueuedTask cbObject) {
        boolean result = true;
        MessageConnection conn = null;
        try {
            // Open connection:
            conn = (MessageConnection)Connector.open(dst);
            // Send a message
            TextMessage mess = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
            mess.setPayloadText(contents);
            conn.send(mess);
        } catch (Throwable t) {
            result = false;
            Logger.logLine("Message sending failed: " + t);
        } finally {
            // Close connection
            MiscUtils.closeQuietly(conn);
        }
        // The callback gets slot 1 set to true on success and false on failure.
        if (StackInterpreter.canRun(cbObject)) {
            StackInterpreter interpreter = dispatcher.obtainInterpreter();
            try {
                interpreter.setBoolean(1, result);
                interpreter.execute(cbObject);
            } finally {
                // The interpreter is always returned to the dispatcher, even if execute throws.
                dispatcher.releaseInterpreter(interpreter);
            }
        }
    }

    /**
     * Blocks execution of dispatcher thread.
     * 
     * @param conn
     * @param cbObject
     */
    private void doReceive(MessageConnection conn, QueuedTask cbObject) {
        int result = 0;
        String from = null;
        long timestamp = 0;
        String contents = null;
        try {
            // receive a message
            Message msg = conn.receive();

            from = msg.getAddress();
            timestamp = msg.getTimestamp().getTime();
            // Result codes are 1 for text, 2 for binary with hex payload, -2 for other types and
            // -1 for errors.
            if (msg instanceof TextMessage) { // text
                result = 1;
                contents = ((TextMessage)msg).getPayloadText();
            } else if (msg instanceof BinaryMessage) { // binary
                result = 2;
                contents = MiscUtils.bytesToHex(((BinaryMessage)msg).getPayloadData());
            } else {
                result = -2;
            }
        } catch (Exception e) {
            Logger.logError("sms.receive", e);
            result = -1;
        }
        // The connection is left open here, and the callback runs even on failure.
        notifyResult(cbObject, result, from, timestamp, contents);
    }

    private void notifyResult(QueuedTask cbObject, int result, String from, long timestamp, String contents) {
        if (StackInterpreter.canRun(cbObject)) {
            StackInterpreter interpreter = dispatcher.obtainInterpreter();
            try {
                interpreter.setInt(1, result);
                interpreter.setObject(2, from);
                interpreter.setLong(3, timestamp);
                interpreter.setObject(4, contents);
                interpreter.execute(cbObject);
            } catch (Exception e) {
                Logger.logError("sms callback", e);
            } finally {
                dispatcher.releaseInterpreter(interpreter);
            }
        }
    }

    /**
     * Clears the callbacks that belong to the given module, both in the
     * listeners and in the pending tasks.
     * 
     * @param module being stopped
     */
    public final void cancelCallbacks(ScriptModule module) {
        synchronized (this) {
            if (this.listeners != null) {
                for (int i = 0; i < this.listeners.size; i++) {
                    IncomingMessageListener listener = (IncomingMessageListener)listeners.get(i);
                    QueuedTask task = listener.listener;
                    // Fields are cleared rather than removed, so queued tasks stay but refer to no
                    // callback.
                    if (task != null && task.module == module) {
                        task.clearFields();
                    }
                }
            }
            if (this.pendingTasks != null) {
                for (int i = 0; i < this.pendingTasks.size; i++) {
                    Object[] task = (Object[])pendingTasks.get(i);
                    QueuedTask cb = null;
                    // The callback sits at index 2 for receive tasks and index 3 for send tasks,
                    // matching the array layouts built in receiveMessage and sendMessage.
                    if (task[0] == TASK_RECEIVE) {
                        cb = (QueuedTask)task[2];
                    } else if (task[0] == TASK_SEND) {
                        cb = (QueuedTask)task[3];
                    }
                    if (cb != null && cb.module == module) {
                        cb.clearFields();
                    }
                }
            }
        }
    }

    static Integer receiveTag() {
        return TASK_RECEIVE;
    }

    static void enqueueOn(SmsManager sms, Object[] task) {
        sms.enqueue(task);
    }
}
