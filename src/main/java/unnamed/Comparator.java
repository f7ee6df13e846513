package unnamed;

/**
 * Order of two elements for MiscUtils.sortList: negative, zero or positive.
 */
public interface Comparator {
    int compare(Object a, Object b);
}
