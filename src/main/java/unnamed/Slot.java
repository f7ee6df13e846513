/*
 * Plain package-visible record of an index, state, listener and payload.
 */
package unnamed;

public class Slot {

    int index;
    int state;
    Resolver listener;
    Object payload;

    Slot(int index) {
        this.index = index;
    }
}
