package unnamed;

/**
 * Plain holder of layout values. The constructor ignores its argument and leaves every field at
 * zero.
 */
public final class Dimensions {
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int borderWidth;
    public float weight;
    public int flags;
    public int colorIndex;
    public int alignment;

    public Dimensions(Gesture gesture) {
    }
}
