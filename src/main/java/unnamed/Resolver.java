package unnamed;

/**
 * A shell's navigator: handles actions and keys for a component, and gives its menu and soft-key
 * items.
 */
public interface Resolver {
    boolean isAllowed(UiComponent component, int action);

    boolean matches(Object node);

    Menu lookup(UiComponent component);

    LabelItem findItem(UiComponent component, int softKeyId);

    boolean handleKeyEvent(UiComponent component, int type, int keyCode);
}
