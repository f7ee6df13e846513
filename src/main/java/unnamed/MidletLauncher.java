/*
 * Presents an installed MIDlet suite as a list item, taking label, vendor, class and icon from the
 * suite's JAD properties and file. Selecting it starts a background thread that hides an active,
 * background-capable screen, calls awaitSlot(3) and launches the MIDlet. The worker field, guarded
 * by this object's lock, keeps at most one launch thread running.
 */
package unnamed;

import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import com.nokia.mid.impl.jms.file.File;

import javax.microedition.lcdui.Image;

public final class MidletLauncher implements ItemInfo,  Runnable {
 private MIDletSuite suite;
 private Thread worker;
 public MidletLauncher(MIDletSuite suite) {
  this.suite = null;
  this.worker = null;
  if (suite == null) {
  	throw new NullPointerException();
  } else {
  	this.suite = suite;
  }
 }
  
 public final void run() {
 	ScreenController currentScreen;
  if ((currentScreen = Suite.instance.getScreenController()) != null && currentScreen.allowsBackground() && currentScreen.isActive()) {
  	currentScreen.hide();
    Suite.instance.awaitSlot(3);
  }
  
  try {
  	Launcher.getLauncher().launchMIDlet(this.suite.getMIDletId(), 0, null, null);
  } catch (Throwable t) {
  	Logger.logLine(new StringBuffer().append("Launch error: ").append(t).toString());
  }
  
  // Cleared under the same lock isSelectable uses, so a later selection can start a new launch
  // thread.
  synchronized (this) {
  	this.worker = null;
  }
 }
  
 /**
  * Always returns true; it starts a launch thread only if none is running.
  */
 public final synchronized boolean isSelectable() {
  if (this.worker == null) {
  	(this.worker = new Thread(this)).start();
  }
  
  return true;
 }
  
 public final boolean isChecked() {
  return this.suite.delete();
 }
  
 public final String resolveKey(String key) {
  if (this.suite != null && key != null && key.length() > 0) {
  	return this.suite.getJADProperty(key);
  }
  
  return null;
 }
  
 public final String getLabel() {
  return this.suite.getJADProperty("MIDlet-Name");
 }
  
 public final String getHint() {
  if (this.suite != null) {
  	return ((File)this.suite).getPath();
  }
  
  return null;
 }
  
 public final String getValue() {
  String jadProperty = this.suite.getJADProperty("MIDlet-1");
  if (jadProperty != null) {
  	// MIDlet-1 holds name, icon and class separated by commas: "Game, /i.png, a.Main" splits into
  	// three parts and yields "a.Main"; any other part count gives null.
  	final RingList v = MiscUtils.splitString(jadProperty, ",");
  	if (v.size == 3) {
    	return ((String)v.get(2)).trim();
    }
  }
  
  return null;
 }

 public final Image getIcon() {
 	byte[] data;
  if ((data = this.suite.getIcon()) != null) {
  	return Picture.fromBytes(this.suite.getIcon()).getImage();
  } else {
  	return this.suite.getDefaultIcon();
  }
 }

 public final String getTarget() {
 	return this.suite.getJADProperty("MIDlet-Vendor");
 }
}
