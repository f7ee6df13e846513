/*
 * Suite service that tracks the current Displayable on the suite's display and shows the splash
 * screen at startup. Its lifecycle callbacks do nothing, and supports answers only "Background",
 * through allowsBackground. show and hide throw here, so showOverlay fails unless a subclass
 * overrides show.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ScreenController implements SuiteService {

    private boolean initialized = false;
    public Display display;
    public Displayable currentScreen;
    public StateListener listener;
    public boolean active = true;

    public ScreenController() {
        this.display = Suite.instance.getDisplay();
    }

    public final void onCreate(Suite suite) {
    }

    public final void onStart(Suite suite) {
    }

    public final void onFinish(Suite suite) {
    }

    public final void onUpdate(Suite suite) {
    }

    public final boolean supports(String service) {
        if (MiscUtils.equalsIgnoreCase("Background", service)) {
            return allowsBackground();
        }
        return false;
    }

    public final void setListener(StateListener listener) {
        this.listener = listener;
    }

    public boolean allowsBackground() {
        return false;
    }

    public boolean isActive() {
        return this.active;
    }

    public final Displayable getCurrentScreen() {
        return this.currentScreen;
    }

    /**
     * Skips the display call when there is no display or the screen is already current, so
     * repeated calls do not reset it.
     */
    public final void setCurrentScreen(Displayable d) {
        if (this.display != null) {
            if (d != this.currentScreen) {
                this.display.setCurrent(d);
                this.currentScreen = d;
            }
        }
    }

    /**
     * The client first opens its start URL or sends its startup ping; the splash is shown unless
     * the start URL was opened with start_url_nosplash "true". The fade thread starts only when a
     * splash image exists.
     */
    public final void showStartScreen() {
        if (!Suite.instance.getClient().processStartUrl()) {
            final SplashCanvas splash = new SplashCanvas(true);
            setCurrentScreen(splash);
            if (splash.fade && splash.splash != null) {
                // The fade buffer holds one int per splash pixel, e.g. 240 by 320 gives 76800
                // entries. startTime is set before the thread starts, so the fade is timed from
                // this moment.
                final int w = splash.splash.getWidth(), h = splash.splash.getHeight();
                splash.fadeBuffer = new int[w * h];
                splash.startTime = System.currentTimeMillis();
                new Thread(splash).start();
            }
        }
    }

    public final void showOverlay() {
        show(new SplashCanvas(false));
    }

    public void show(Displayable d) {
        throw new RuntimeException("Not supported");
    }

    public void hide() {
        throw new RuntimeException("Not supported");
    }

}
