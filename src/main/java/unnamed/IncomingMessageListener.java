/*
 * Receives incoming-message callbacks and hands them to the owning SmsManager as queued three-slot
 * tasks. clearListener tears down a listener.
 */
package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

final class IncomingMessageListener implements MessageListener {
    int  port;
    MessageConnection connection;
    QueuedTask listener;

    private final SmsManager owner;

    IncomingMessageListener(SmsManager owner) {
        this.owner = owner;
    }

    public final void notifyIncomingMessage(MessageConnection connection) {
        // Slots hold the receive tag, the connection and the callback.
        Object[] task = new Object[3];
        task[0] = SmsManager.receiveTag();
        task[1] = connection;
        task[2] = listener;
        SmsManager.enqueueOn(owner, task);
    }

    static void clearListener(IncomingMessageListener l) {
        // The callback is cleared first. A failure to detach is ignored, so the connection is
        // still closed.
        l.listener = null;
        try {
            l.connection.setMessageListener(null);
        }
        catch(Exception e) {}
        MiscUtils.closeQuietly(l.connection);
    }

}
