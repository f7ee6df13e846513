package unnamed;

import mango.client.Client;

/**
 * Result of the startup ping: logs the answer, and a successful answer carrying a JSON settings
 * list goes to Client.loadSettings, so the server can set startup_ping_time for the next ping.
 */
public final class RequestLogTask implements Runnable {

    private Client client;
    private String url;
    private HttpRequest request;

    public RequestLogTask(Client client, String url, HttpRequest request) {
        this.client = client;
        this.url = url;
        this.request = request;
    }

    public final void run() {
        int code = request.getResultCode();
        Logger.logMessage("sent " + url + ": " + code + " " + request.getStatusText());
        // Any 2xx code counts as success.
        if (code >= 200 && code < 300) {
            Value settings = request.getBodyJson();
            // Only a body of type 5 reaches loadSettings; any other answer is just logged.
            if (settings != null && settings.getType() == 5) {
                Client.loadSettings(settings);
            }
        }
        // The references are dropped after the single run.
        request = null;
        client = null;
    }
}
