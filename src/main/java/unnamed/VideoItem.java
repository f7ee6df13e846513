/*
 * UI component holding a media player; it accepts only a player that reports video and repaints at
 * once when a different player is attached, but not when cleared to null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class VideoItem extends UiComponent {
	private MediaPlayer player;

	public VideoItem (Style style) {
		super (style);
	}

	protected final String getTypeName() { return "Video"; }

	public final MediaPlayer getPlayer() {
		return this.player;
	}

	public final void setPlayer (MediaPlayer player) {
		if (player == this.player) return;
		if (player != null && !player.isVideo()) throw new IllegalArgumentException ("Not a video player");
		this.player = player;
		if (this.player != null) {
			repaintNow();
		}
	}

	public final void paintContent (Graphics graphics, Screen screen, Style style, int width, int height) {
		if (this.player != null) return;
	}
}
