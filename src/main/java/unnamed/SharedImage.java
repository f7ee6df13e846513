/*
 * Wraps a platform shared image: construction fails unless the platform class exists, init creates
 * the image for a server connection at the given size, and draw and getUri use it until dispose
 * releases it; getUri needs init first.
 */
package unnamed;

import com.nokia.mid.s40.lcdui.SharedLocalProtocolImage;

import javax.microedition.lcdui.Graphics;

public class SharedImage extends SharedImageBase {
	private SharedLocalProtocolImage image;

	public SharedImage() {
		try {
			Class.forName("com.nokia.mid.s40.lcdui.SharedLocalProtocolImage");
		} catch (Throwable e) {
			throw new RuntimeException("SharedImage: No SharedLocalProtocolImage");
		}
	}

	public final String getUri() {
		return this.image.getURI();
	}

	protected final void init(ServerConnection serverConnection, int width, int height) {
		this.image = SharedLocalProtocolImage.create(serverConnection.getConnection(), width, height);
	}

	public final void draw(Graphics g, int x, int y, int anchor) {
		if (this.image != null) {
			this.image.drawImage(g, x, y, anchor);
		}
	}

	public final void dispose() {
		if (image != null) {
			this.image.dispose();
			// Clearing the field makes later draw or dispose calls do nothing.
			this.image = null;
		}
	}
}
