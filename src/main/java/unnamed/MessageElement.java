/*
 * Holds one message element: a type code, an array type, a name, numeric and text values, and
 * optionally the reader it came from; -1 marks an unset type.
 */
package unnamed;

public final class MessageElement {
 public byte type;
 public byte arrayType;
 public String name;
 public long number;
 public String text;
 public BigEndianReader reader;
 
 MessageElement() {
 	this.type = -1;
  this.arrayType = -1;
  this.name = null;
  this.number = 0L;
  this.text = null;
  this.reader = null;
 }
 
 MessageElement(BigEndianReader reader) {
 	this.type = -1;
  this.arrayType = -1;
  this.name = null;
  this.number = 0L;
  this.text = null;
 	this.reader = reader;
 }
 
 public static boolean isValidType(byte type) {
 	return type == 16 || type == 15 || type == 14;
 }
 
 /**
  * Changing the type also clears the array type back to -1.
  */
 public final void setType(byte type) {
 	this.type = type;
 	this.arrayType = -1;
 }
 
 /**
  * Throws a checked Exception without declaring it; the message names the element and gives both
  * type codes.
  */
 public final void checkType(byte type) {
 	if (this.type != type) {
 		// the checked exception is thrown without being declared
 		throw sneakyThrow(new Exception("[Element.checkType] '" + this.name + "'[type=" + type + "] expected, got " + "[type=" + this.type + "]"));
 	}
 }
 
 /**
  * A null text on this object skips the text comparison, so the check is not symmetric when only one
  * side has a text.
  */
 public final boolean equals(Object object) {
 	if (object == this) {
 		return true;
 	} else if (object != null && object instanceof MessageElement) {
 		MessageElement other = (MessageElement)object;
 		if (this.name == null ? other.name != null : !this.name.equals(other.name)) {
 			return false;
 		} else if (this.type != other.type) {
 			return false;
 		} else {
 			// Text is compared only when this element has one; after that the numbers must match.
 			return this.text != null && !this.text.equals(other.text) ? false : (this.number != other.number ? false : true);
 		}
 	} else {
 		return false;
 	}
 }

 /**
  * The cast to T is unchecked and erased, so any Throwable escapes without a throws clause; the
  * RuntimeException return type only lets callers write throw.
  */
 private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
 	throw (T) thrown;
 }
}
