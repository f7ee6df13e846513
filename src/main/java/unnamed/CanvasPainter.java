/*
 * Canvas item that paints an ItemView's target under the Screen lock, using the view's owner for
 * one paint and then clearing it.
 */
package unnamed;

import com.nokia.mid.ui.CanvasGraphicsItem;

import javax.microedition.lcdui.Graphics;

final class CanvasPainter extends CanvasGraphicsItem {
 private final ItemView layer;
 CanvasPainter(ItemView layer, int width, int height) {
  super(width, height);
  this.layer = layer;
 }
 
 public final void paint(Graphics graphics) {
 	synchronized(Screen.getInstance()) {
  	this.layer.paintTarget.paintWithStyle(graphics, this.layer.owner, false);
    this.layer.owner = null;
  }
 }
}
