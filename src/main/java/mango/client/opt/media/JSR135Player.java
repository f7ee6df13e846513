package mango.client.opt.media;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import unnamed.MediaPlayer;

/**
 * MediaPlayer over a JSR-135 Player. Commands answer 1 when the player took them and -1 when it
 * refused; getters answer what the player and its controls report, -1 or 0 without the control.
 */
public class JSR135Player extends MediaPlayer {
	private Player player;
	private String locator;

	protected void init(InputStream stream, String mimeType) throws Exception {
		// A null player becomes a MediaException, so callers see one kind of failure.
		player = Manager.createPlayer(stream, mimeType);
		if (player == null) {
			throw new MediaException("No player for " + mimeType);
		}
	}

	/**
	 * A locator the platform cannot play itself is read through the connection framework and
	 * played from its stream, typed as the connection reports it.
	 */
	protected void init(String locator) throws Exception {
		// Kept so getSupportedTypes can take the protocol from it. Stream players leave it null.
		this.locator = locator;
		player = Manager.createPlayer(locator);
		if (player == null) {
			InputConnection conn = (InputConnection) Connector.open(locator, Connector.READ);
			try {
				// Only a ContentConnection reports a type. For any other connection the type
				// passed is null.
				String type = conn instanceof ContentConnection ? ((ContentConnection) conn).getType() : null;
				player = Manager.createPlayer(conn.openInputStream(), type);
			} finally {
				// Runs whether or not a player was created from the stream.
				conn.close();
			}
		}
		if (player == null) {
			throw new MediaException("No player for " + locator);
		}
	}

	/**
	 * A missing control or a failed lookup gives null, and each getter below turns that into its
	 * default.
	 */
	private Control control(String name) {
		try {
			return player.getControl(name);
		} catch (Exception e) {
			return null;
		}
	}

	private VolumeControl volume() {
		return (VolumeControl) control("VolumeControl");
	}

	private VideoControl video() {
		return (VideoControl) control("VideoControl");
	}

	public boolean isVideo() {
		return video() != null;
	}

	public int getState() {
		return player.getState();
	}

	public long getMediaTime() {
		return player.getMediaTime();
	}

	/** Seeks; answers the media time the player set, or -1 when it refused. */
	public long setMediaTime(long time) {
		try {
			return player.setMediaTime(time);
		} catch (Exception e) {
			return -1;
		}
	}

	public long getDuration() {
		return player.getDuration();
	}

	/** Nothing sets a loop count, so the player plays once, JSR-135's default. */
	public int getLoopCount() {
		return 1;
	}

	public boolean isMuted() {
		VolumeControl v = volume();
		return v != null && v.isMuted();
	}

	public int getVideoWidth() {
		VideoControl v = video();
		return v != null ? v.getSourceWidth() : 0;
	}

	public int getVideoHeight() {
		VideoControl v = video();
		return v != null ? v.getSourceHeight() : 0;
	}

	public String getContentType() {
		return player.getContentType();
	}

	/** The types the platform plays over this player's protocol (all types for data players). */
	public String[] getSupportedTypes() {
		String protocol = null;
		// indexOf > 0 requires a non-empty scheme. A stream player has a null locator, so it
		// passes a null protocol.
		if (locator != null && locator.indexOf(':') > 0) {
			protocol = locator.substring(0, locator.indexOf(':'));
		}
		return Manager.getSupportedContentTypes(protocol);
	}

	public int getVolume() {
		VolumeControl v = volume();
		return v != null ? v.getLevel() : -1;
	}

	/** Sets the level on VolumeControl's 0-100 scale; answers the level set, -1 without the control. */
	public int setVolume(int level) {
		VolumeControl v = volume();
		// VolumeControl clamps the level, so the answer can differ from the level asked for.
		return v != null ? v.setLevel(level) : -1;
	}

	public int start() {
		try {
			player.start();
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Stops and rewinds, so the next start plays from the beginning. */
	public int stop() {
		try {
			// If the stop fails, the answer is -1 and nothing is rewound. Otherwise the answer is
			// reset's.
			player.stop();
		} catch (Exception e) {
			return -1;
		}
		return reset();
	}

	public int pause() {
		try {
			// Pause is a stop without the rewind, so resume continues from the same media time.
			player.stop();
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	public int resume() {
		return start();
	}

	public int reset() {
		try {
			player.setMediaTime(0);
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	public int realize() {
		try {
			player.realize();
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	public int prefetch() {
		try {
			player.prefetch();
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	public int deallocate() {
		try {
			player.deallocate();
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Prefetching loads the media, so a prefetched or started player holds all of it. */
	public int getBufferLevel() {
		return player.getState() >= Player.PREFETCHED ? 100 : 0;
	}

	public String getTitle() {
		MetaDataControl m = (MetaDataControl) control("MetaDataControl");
		return m != null ? m.getKeyValue(MetaDataControl.TITLE_KEY) : null;
	}

	public Hashtable getMetadata() {
		MetaDataControl m = (MetaDataControl) control("MetaDataControl");
		if (m == null) {
			return null;
		}
		Hashtable table = new Hashtable();
		String[] keys = m.getKeys();
		// A null key array gives an empty table, and keys with no value are left out.
		for (int i = 0; keys != null && i < keys.length; i++) {
			String value = m.getKeyValue(keys[i]);
			if (value != null) {
				table.put(keys[i], value);
			}
		}
		return table;
	}

	/** JSR-135 gives no cover image. */
	public byte[] getPoster() {
		return null;
	}

	public long getPosition() {
		FramePositioningControl f = (FramePositioningControl) control("FramePositioningControl");
		// The frame number at the current media time.
		return f != null ? f.mapTimeToFrame(player.getMediaTime()) : -1;
	}

	public int getDisplayX() {
		VideoControl v = video();
		return v != null ? v.getDisplayX() : 0;
	}

	public int getDisplayY() {
		VideoControl v = video();
		return v != null ? v.getDisplayY() : 0;
	}

	public int getDisplayWidth() {
		VideoControl v = video();
		return v != null ? v.getDisplayWidth() : 0;
	}

	public int getDisplayHeight() {
		VideoControl v = video();
		return v != null ? v.getDisplayHeight() : 0;
	}
}
