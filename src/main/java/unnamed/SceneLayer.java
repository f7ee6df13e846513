/*
 * Stores transform parameters for a UI component. create tries once to load a 3D layer subclass by
 * name and falls back to this plain class when that class is missing or cannot be instantiated.
 */
package unnamed;

public class SceneLayer {
 private static boolean initialized;
 private static Class layerClass;
 private UiComponent owner;
 public float scaleX;
 public float offsetX;
 public float offsetY;
 public float offsetZ;
 public float rotationX;
 public float rotationY;
 public float rotationZ;
 public float scaleY;
 public float scaleZ;
 public int width;
 public int height;
 public boolean visible;
 public float[] matrix;
 
 /**
  * Scales start at 1 and offsets and rotations at 0, an identity transform; size, visibility and
  * matrix keep Java defaults.
  */
 public SceneLayer() {
 	this.scaleX = 1.0f;
  this.offsetX = 0.0f;
  this.offsetY = 0.0f;
  this.offsetZ = 0.0f;
  this.rotationX = 0.0f;
  this.rotationY = 0.0f;
  this.rotationZ = 0.0f;
  this.scaleY = 1.0f;
  this.scaleZ = 1.0f;
 }
 
 public static SceneLayer create(UiComponent owner) {
 	if (!SceneLayer.initialized) {
 		try {
 			SceneLayer.initialized = true;
 			SceneLayer.layerClass = Class.forName("mango.client.opt.m3g.Layer3D");
 			// If forName succeeds but this throws, layerClass stays set and each later create
 			// falls back in the catch below.
 			SceneLayer.layerClass.newInstance();
 		} catch (Throwable t) {
 			Logger.logInfo(new StringBuffer().append("M3G not available: ").append(t).toString());
 		}
 	}
 	
 	SceneLayer layer;
 	if (SceneLayer.layerClass != null) {
 		try {
 			layer = (SceneLayer)SceneLayer.layerClass.newInstance();
 		} catch (Throwable t2) {
 			layer = new SceneLayer();
 		}
 	} else {
 		layer = new SceneLayer();
 	}
 	
 	layer.owner = owner;
 	return layer;
 }
}
