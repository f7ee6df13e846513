/*
 * Maps values and ranges through a scale; implementations define the arithmetic.
 */
package unnamed;

public interface Scaler {

    int scale(final int value);

    int scaleRange(final int range, final int scale, final boolean force);

}
