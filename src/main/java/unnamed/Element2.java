package unnamed;

public final class Element2 {
 public byte type;
 public byte pendingType;
 public String name;
 public long serial;
 public String tag;
 public BigEndianReader renderer;
 
 Element2() {
 	this.type = -1;
  this.pendingType = -1;
  this.name = null;
  this.serial = 0L;
  this.tag = null;
  this.renderer = null;
 }
 
 Element2(BigEndianReader s) {
 	this.type = -1;
  this.pendingType = -1;
  this.name = null;
  this.serial = 0L;
  this.tag = null;
  this.renderer = null;
 	this.renderer = s;
 }
 
 public static boolean isValidType(byte type) {
 	return type == 16 || type == 15 || type == 14;
 }
 
 public final void setType(byte type) {
 	this.type = type;
 	this.pendingType = -1;
 }
 
 /**
  * Throws, without declaring it, when the stored type differs from the expected one.
  */
 public final void checkType(byte type) {
 	if (this.type != type) {
 		// the checked exception is thrown without being declared
 		throw sneakyThrow(new Exception("[Element.checkType] '" + this.name + "'[type=" + type + "] expected, got " + "[type=" + this.type + "]"));
 	}
 }
 
 /**
  * A null tag on this object skips the tag comparison, so the check is not symmetric when only one
  * side has a tag.
  */
 public final boolean equals(Object object) {
 	if (object == this) {
 		return true;
 	} else if (object != null && object instanceof Element2) {
 		Element2 o2 = (Element2)object;
 		if (this.name == null ? o2.name != null : !this.name.equals(o2.name)) {
 			return false;
 		} else if (this.type != o2.type) {
 			return false;
 		} else {
 			return this.tag != null && !this.tag.equals(o2.tag) ? false : (this.serial != o2.serial ? false : true);
 		}
 	} else {
 		return false;
 	}
 }

 /**
  * Generic cast trick: the compiler treats the checked exception as unchecked, and the method
  * never actually returns.
  */
 private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
 	throw (T) thrown;
 }
}
