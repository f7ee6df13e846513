package unnamed;

/**
 * Queries that resolve per-component permissions, menus, items and position validity.
 */
public interface Resolver {
    boolean isAllowed(UiComponent p1, int p2);

    boolean matches(Object p1);

    Menu lookup(UiComponent p1);

    LabelItem findItem(UiComponent p1, int p2);

    boolean isValidAt(UiComponent p1, int p2, int p3);
}
