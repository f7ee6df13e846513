/*
 * Launches the application. The constructor builds a Suite and registers the MIDlet, the Display,
 * a Logger and a screen controller in it; startApp then registers the remaining modules and runs
 * the suite on its own thread. processStartUrl either opens a configured start URL instead of the
 * normal start or sends a startup ping. The start URL comes from the "@startdata" record store or,
 * failing that, from application properties with token substitution. The URL, its expiry and the
 * ping time are static state shared with loadSettings and saveSettings. An opened URL can be
 * deferred until the suite has stopped, when onFinish launches it.
 */
package mango.client;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Base64;
import unnamed.HttpRequest;
import unnamed.Logger;
import unnamed.MiscUtils;
import unnamed.RequestLogTask;
import unnamed.RmsStore;
import unnamed.ScreenController;
import unnamed.Sha1Digest;
import unnamed.SuiteService;
import unnamed.Suite;
import unnamed.Value;

public class Client
extends MIDlet
implements SuiteService {

    /**
     * Absolute expiry in milliseconds since the epoch; the start URL is opened only while the
     * current time is below it, so the default 0 keeps it disabled.
     */
    private static long startUrlExpire = 0;
    /**
     * Ping threshold in milliseconds; 0 allows the startup ping on every launch that does not open
     * the start URL.
     */
    private static long startupPingTime = 0;
    private static String startUrl = null;

    /**
     * Each getter receives the current field value as its default, so keys absent from the list
     * leave the field unchanged, and each record store is written only when its keys are present.
     */
    public static void loadSettings(Value list) {

        startUrlExpire = MiscUtils.getLongOrDefault(list, "start_url_expire", startUrlExpire);
        startUrl = MiscUtils.getStringOrDefault(list, "start_url", startUrl);
        startupPingTime = MiscUtils.getLongOrDefault(list, "startup_ping_time", startupPingTime);

        // persist the start data when it was part of the settings
        if (list != null &&
                (list.indexOfKey("start_url_expire") != -1
                || list.indexOfKey("start_url") != -1)) {
            saveStartData();
        }

        if (list != null
                && list.indexOfKey("startup_ping_time") != -1) {
            // Stored under "@preurl" so that processStartUrl can restore the ping time on the next
            // launch.
            Value pingTime = Value.fromLong(startupPingTime);
            Logger.logMessage("saving pre " + pingTime);
            RmsStore rms = RmsStore.getInstance("@preurl", true);
            rms.store("preurl", pingTime);
            rms.close();
        }
    }

    private static void saveStartData() {

        Value startData;
        startData = Value.fromValues(new Value[]{
            Value.fromString(startUrl),
            Value.fromLong(startUrlExpire)});

        Logger.logMessage("saving start " + startData);
        RmsStore rms = RmsStore.getInstance("@startdata", true);
        rms.store("startdata", startData);
        rms.close();
    }

    /**
     * Appends under the same keys that loadSettings reads, so the list can be fed back to it
     * later.
     */
    public static void saveSettings(Value list) {
        list.append(Value.pairWith(
                "start_url_expire",
                Value.fromLong(startUrlExpire)));
        list.append(Value.pairWith(
                "start_url",
                Value.fromString(startUrl)));
        list.append(Value.pairWith(
                "startup_ping_time",
                Value.fromLong(startupPingTime)));
    }

    private Suite suite;
    private ScreenController screenController;

    public Client() {
        super();

        this.suite = new Suite();
        this.suite.addObject(2, this);
        this.suite.addObject(2,
                Display.getDisplay(this));

        Logger logger = new Logger();
        Logger.initFromMidlet(suite);
        this.suite.addObject(2, logger);

        if (screenController == null) {
            // The presence of this property makes class 7 the first choice, and class 6 is tried
            // when it is absent or fails to load; catching Throwable lets a missing class or a
            // failing constructor fall through to the next option.
            boolean isSeries40 = getAppProperty(
                    "Nokia-MIDlet-bg-memory-size") != null;
            if (isSeries40) {
                try {
                    screenController = (ScreenController) Suite.loadClass(
                            7).newInstance();
                } catch (Throwable tw) {
                    Logger.logInfo("S40 DisplayManager init failed: " + tw);
                }
            }
            if (screenController == null) {
                try {
                    screenController = (ScreenController) Suite.loadClass(
                            6).newInstance();
                } catch (Throwable tw) {
                    Logger.logLine("DisplayManager init failed: " + tw);
                }
            }

            if (screenController != null) {
                suite.addObject(2, screenController);
            }
        }

        // screenController is dereferenced here without a null check, so construction throws if both
        // controllers failed to load.
        if (screenController.isActive()) {
            screenController.showStartScreen();
        }

    }

    /**
     * Returns true only when the start URL was opened and "start_url_nosplash" is exactly "true".
     */
    public final boolean processStartUrl() {

        // if startdata was set use that
        if (RmsStore.exists("@startdata")) {
            RmsStore rms = RmsStore.getInstance("@startdata", true);
            Value startData = rms.readJson("startdata");
            rms.close();
            // The record is used only when it has exactly two items of the types saveStartData
            // writes; otherwise the fields keep their values.
            if (startData != null
                    && startData.getType() == 5
                    && startData.size() == 2) {
                Value url = startData.getAt(0);
                Value expire = startData.getAt(1);
                if (url.getType() == 4
                        && expire.getType() == 2) {
                    startUrl = url.toString().trim();
                    startUrlExpire = expire.asLong();
                }
            }
        } else {
            // otherwise read it from the application properties
            String tmpUrl = getAppProperty("start_url");
            if (tmpUrl != null && tmpUrl.trim().length() > 0) {
                tmpUrl = tmpUrl.trim();

                // replace #ua# with user agent
                int pos = tmpUrl.indexOf("#UA#");
                if (pos != -1) {
                    String ua = HttpRequest.getUserAgent();
                    if (ua == null || ua.length() == 0) {
                        ua = Logger.platform;
                    }
                    if (ua != null && ua.length() > 0) {
                        ua = MiscUtils.urlEncode(ua);
                        tmpUrl = tmpUrl.substring(0, pos)
                                + ua
                                + tmpUrl.substring(pos + 4);
                    }
                }

                // replace #imei# with sha1(imei)
                pos = tmpUrl.indexOf("#IMEI#");

                if (pos != -1) {
                    // The identifier is not put in the URL directly: its UTF-8 bytes are SHA-1
                    // hashed, Base64-encoded and URL-encoded, and pos + 6 skips "#IMEI#".
                    String imei = System.getProperty("com.nokia.mid.imei");
                    if (imei != null && imei.length() > 0) {
                        byte[] data = MiscUtils.stringToBytes(imei, "UTF-8");
                        Sha1Digest digest = new Sha1Digest();
                        digest.update(data);
                        imei = MiscUtils.bytesToString(
                                Base64.encode(digest.getDigest(), false),
                                "UTF-8");
                        imei = MiscUtils.urlEncode(imei);
                        tmpUrl = tmpUrl.substring(0, pos)
                                + imei
                                + tmpUrl.substring(pos + 6);
                    }
                }

                // replace #version# with midlet version
                pos = tmpUrl.indexOf("#VERSION#");

                if (pos != -1) {
                    String ver = getAppProperty("MIDlet-Version");
                    if (ver != null && ver.length() > 0) {
                        ver = MiscUtils.urlEncode(ver);
                        tmpUrl = tmpUrl.substring(0, pos)
                                + ver
                                + tmpUrl.substring(pos + 9);
                    }
                }

                startUrl = tmpUrl;

                // get expiration datetime
                startUrlExpire = 0;
                tmpUrl = getAppProperty("start_url_expire");
                if (tmpUrl != null
                        && tmpUrl.trim().length() > 0) {
                    try {
                        startUrlExpire = Long.parseLong(tmpUrl);
                    } catch (Exception ex) {
                        // use default if something fails
                    }

                    // or just get duration since first run
                } else {
                    tmpUrl = getAppProperty("start_url_duration");
                    if (tmpUrl != null
                            && tmpUrl.trim().length() > 0) {
                        long dur = 0;
                        try {
                            dur = Long.parseLong(tmpUrl);
                        } catch (Exception ex) {
                            // use default if something fails
                        }
                        if (dur > 0) {
                            // Counted from this run and saved, so a duration of 86400000 keeps the
                            // URL active for one day after the first launch. An absolute expiry,
                            // by contrast, is not saved and is read from the properties again on
                            // each launch.
                            startUrlExpire = System.currentTimeMillis() + dur;
                            saveStartData();
                        }
                    }
                }
            }
        }

        if (RmsStore.exists("@preurl")) {
            RmsStore rms = RmsStore.getInstance("@preurl", true);
            Value prev = rms.readJson("preurl");
            rms.close();
            if (prev != null
                    && prev.getType() == 2) {
                startupPingTime = prev.asLong();
            }
        }

        // An empty URL, or an expiry at or before now, falls through to the ping branch.
        if (startUrl != null
                && (startUrl.length() > 0)
                && System.currentTimeMillis() < startUrlExpire) {

            openUrl(startUrl);
            return "true".equals(getAppProperty("start_url_nosplash"));

        } else {
            String tmpUrl = getAppProperty("startup-ping-url");
            if (tmpUrl != null && tmpUrl.length() > 0
                    && (startupPingTime == 0
                    || System.currentTimeMillis() > startupPingTime)) {

                Logger.logMessage("sending " + tmpUrl);
                HttpRequest req = new HttpRequest("GET", tmpUrl);
                req.send(new RequestLogTask(this, tmpUrl, req));
            }
            return false;
        }

    }

    public final void openUrl(String url) {
        // Unless "Nokia-MIDlet-no-exit" is "true", the URL is deferred and the suite is moved to
        // state 0, so that onFinish launches it once the suite stops. Otherwise the URL is
        // requested at once and the screen controller is hidden.
        boolean doExit = !"true".equals(
                getAppProperty("Nokia-MIDlet-no-exit"));
        launchUrl(url, doExit);
        if (doExit) {
            suite.setState(0);
        } else {
            if (url != null) {
                suite.getScreenController().hide();
            }
        }
    }

    protected void startApp() {
        // While a deferred URL is pending, module registration is skipped and only the suite
        // thread is restarted.
        if (pendingUrl != null) {

            Thread thread = new Thread(suite);
            thread.start();

        } else {

            // register the application modules
            suite.addInstanceOfClass(2, 3);
            suite.addInstanceOfClass(2, 4);
            suite.addInstanceOfClass(2, 12);
            suite.addInstanceOfClass(2, 18);
            suite.addInstanceOfClass(2, 19);
            suite.addInstanceOfClass(2, 20);
            suite.addInstanceOfClass(2, 21);
            suite.addInstanceOfClass(2, 22);
            suite.addInstanceOfClass(5, 8);
            suite.addInstanceOfClass(2, 16);
            suite.addInstanceOfClass(2, 17);
            suite.addInstanceOfClass(2, 9);
            suite.addInstanceOfClass(5, 11);
            suite.addInstanceOfClass(5, 14);
            suite.addInstanceOfClass(5, 13);
            suite.addInstanceOfClass(2, 15);

            if (screenController.isActive()) {
                suite.setState(6);
            } else {
                suite.setState(3);
            }

            Thread thread = new Thread(suite);
            thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Blocks until the suite has reached state 0, so onFinish runs before the MIDlet is
        // destroyed. A suite already at state 0 is stopping on its own (its loop calls
        // notifyDestroyed, which may come back here), so there is nothing to wait for.
        if (suite.state != 0) {
            suite.setStateAndWait(0);
        }
    }

    /**
     * In lazy mode the URL only replaces pendingUrl. Otherwise a null URL is ignored, and a
     * ConnectionNotFoundException from platformRequest is swallowed, so a failed launch returns
     * without notice.
     */
    private void launchUrl(String url, boolean lazy) {
        if (lazy) {
            pendingUrl = url;
        } else {
            try {
                if (url != null) {
                    platformRequest(url);
                }
            } catch (ConnectionNotFoundException ex) {
            }
        }
    }

    private String pendingUrl;

    public final void onCreate(Suite suite) {
    }

    public final void onStart(Suite suite) {
    }

    public final void onUpdate(Suite suite) {
    }

    /**
     * Clearing pendingUrl first stops a repeated onFinish from launching the URL twice.
     */
    public final void onFinish(Suite suite) {
        if (pendingUrl != null) {
            // launch the deferred url now
            String url = pendingUrl;
            pendingUrl = null;
            launchUrl(url, false);
        }
    }

    public final boolean supports(String id) {
        return false;
    }

}
