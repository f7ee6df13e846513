package unnamed;

import com.nokia.mid.ui.CanvasGraphicsItem;

import javax.microedition.lcdui.Graphics;

/**
 * Painting runs locked on the Screen instance, so it cannot overlap other screen work; owner is
 * cleared after each paint.
 */
final class CanvasPainter extends CanvasGraphicsItem {
 private final ItemView job;
 CanvasPainter(ItemView job, int n, int n2) {
  super(n, n2);
  this.job = job;
 }
 
 public final void paint(Graphics graphics) {
 	synchronized(Screen.getInstance()) {
  	this.job.paintTarget.paintWithStyle(graphics, this.job.owner, false);
    this.job.owner = null;
  }
 }
}
