/*
 * Window with an optional icon, optional text and a progress bar, answering up to three soft-key
 * items on behalf of a listener. The constructor builds the content and the Shell once, and show
 * and hide push and pop that shell on the Screen. As the shell's navigator, findItem maps soft
 * keys to the items. isAllowed forwards any command matching one of their action keys to the
 * listener and then hides the window.
 */
package unnamed;

public final class ProgressWindow implements Resolver {

    private FlowContainer window;
    private Shell shell;
    private LabelItem primaryItem;
    private LabelItem secondaryItem;
    private LabelItem tertiaryItem;
    protected ViewDispatcher listener;
    private StyleSheet resources;

    public ProgressWindow(StyleSheet resources, Picture icon, String text, LabelItem primaryItem, LabelItem tertiaryItem, ViewDispatcher listener) {
        this(resources, icon, text, primaryItem, null, tertiaryItem, listener);
    }
    
    /**
     * A null icon or text leaves that part out; the progress bar is added later by getProgress.
     */
    public ProgressWindow(StyleSheet resources, Picture icon, String text, LabelItem primaryItem, LabelItem secondaryItem, LabelItem tertiaryItem, ViewDispatcher listener) {
        this.resources = resources;
        this.primaryItem = primaryItem;
        this.secondaryItem = secondaryItem;
        this.tertiaryItem = tertiaryItem;
        this.listener = listener;
        window = new FlowContainer(StyleSheet.getDefault(), 0, 0);

        UiComponent component;

        if (icon != null) {
            (component = new PictureItem(resources.getStyle("s40cp.window.icon"), icon)).setWidth(-100);
            component.flags = 10;
            window.appendChild(component);
        }

        if (text != null) {
            (component = new TextBlock(resources.getStyle("s40cp.window.text"), text)).setWidth(-100);
            component.flags = 10;
            window.appendChild(component);
        }

        shell = Shell.createWindow(window, this.resources);
        shell.setNavigator(this);
        shell.flags |= 0x20;
    }

    /**
     * Adds a bar only when the last child is not already one, so repeated calls return the same
     * bar.
     */
    public final ProgressBar getProgress() {
        if (!(window.getLastChild() instanceof ProgressBar)) {
            ProgressBar progressBar;
            (progressBar = new ProgressBar(resources.getStyle("s40cp.window.progress"), -100, 0)).flags = 10;
            window.appendChild(progressBar);
        }

        return (ProgressBar) window.getLastChild();
    }

    public final boolean matches(Object o) {
        return listener.matches(o);
    }

    /**
     * The action is queued rather than called, and the window is popped right after; commands that
     * match no item stay unhandled.
     */
    public final boolean isAllowed(UiComponent item, int command) {

        boolean allowed = false;

        if (
            (primaryItem != null && command == primaryItem.actionKey) ||
            (secondaryItem != null && command == secondaryItem.actionKey) ||
            (tertiaryItem != null && command == tertiaryItem.actionKey)
        ) {
            Screen.getInstance().queueAction(listener, item, command);
            hide();
            allowed = true;
        }

        return allowed;
    }

    public final Menu lookup(UiComponent item) {
        return null;
    }

    /**
     * Soft key 1 maps to the primary item, 3 to the secondary and 2 to the tertiary; any other id,
     * or an absent item, gives null.
     */
    public final LabelItem findItem(UiComponent item, int softKeyId) {
        if (softKeyId == 1) return primaryItem;
        if (softKeyId == 3) return secondaryItem;
        if (softKeyId == 2) return tertiaryItem;
        return null;
    }

    public final boolean handleKeyEvent(UiComponent item, int type, int code) {
        return false;
    }

    public final void show() {
        Screen.getInstance().pushItem(shell, true);
    }

    public final void hide() {
        if (shell != null) {
            Screen.getInstance().popItem(shell, true);
        }
    }
}
