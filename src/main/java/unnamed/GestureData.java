package unnamed;

/**
 * Plain holder of one gesture's values, refilled by GestureHandler for each gesture. The
 * constructor ignores its argument and leaves every field at zero.
 */
public final class GestureData {
    public int type;
    public int startX;
    public int startY;
    public int dragX;
    public int dragY;
    public float flickDirection;
    public int flickSpeed;
    public int flickSpeedX;
    public int flickSpeedY;

    public GestureData(Gesture gesture) {
    }
}
