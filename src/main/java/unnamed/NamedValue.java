/*
 * Mutable pair of a name string and an int value.
 */
package unnamed;

final class NamedValue {
 String name;
 int value;
 public NamedValue(String name, int value) {
 	this.name = name;
 	this.value = value;
 }
}
