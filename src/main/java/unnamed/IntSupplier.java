/*
 * Declares a supplier with one no-argument method returning an int.
 */
package unnamed;

public interface IntSupplier {
  int getAsInt();
}
