package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Picture loaded from a URL, kept in PictureManager's RMS folder. Screen drives the states after
 * each paint: 0 new, 1 idle, 2 wanted (painted on screen), 3 load started, 4 request sent, 5
 * loaded, 6 failed. Until loaded the given placeholder shows.
 */
public final class RemoteImageItem extends PictureItem implements Runnable {
	int state;
	Picture image;
	final String url;
	int lastUsed;
	private final Picture placeholder;
	private HttpRequest request;

	public RemoteImageItem(final Style style, final Picture placeholder, final String url) {
		super(style, placeholder);
		this.placeholder = placeholder;
		this.url = url;
	}

	public final Picture getPicture() {
		final Picture loaded = this.image;
		return (loaded != null) ? loaded : this.placeholder;
	}

	public final String getUrl() {
		return this.url;
	}

	/**
	 * Painting marks the picture as wanted; Screen starts the load after the paint pass.
	 */
	public final void paintContent(final Graphics g, final Screen screen, final Style style, final int w, final int h) {
		final PictureManager pm = PictureManager.instance;
		if (pm != null) {
			// State and cache-list changes here share the PictureManager lock with register and
			// loaded.
			synchronized (pm) {
				// lastUsed decides which item register evicts.
				this.lastUsed = Screen.getElapsedMillis();
				// An item in state 0 is not on the cache list; the first paint adds it, evicting
				// another when the list is full.
				if (this.state == 0) {
					register(pm);
				}
				// Only states 0 and 1 become wanted. A loading, loaded or failed item keeps its
				// state, so paint never retries a failure.
				if (this.state <= 1) {
					this.state = 2;
				}
			}
		}
		super.paintContent(g, screen, style, w, h);
	}

	/**
	 * Adds this item to the cache list; over maxCached the least recently used item that is not
	 * loading leaves the list and drops its image.
	 */
	private void register(final PictureManager pm) {
		final RingList cache = pm.cache;
		// When every listed item is loading (3 or 4), none is evicted and the list grows past
		// maxCached.
		if (cache.size >= pm.maxCached) {
			RemoteImageItem oldest = null;
			for (int i = 0; i < cache.size; i++) {
				final RemoteImageItem item = (RemoteImageItem) cache.get(i);
				if (item.state != 3 && item.state != 4 && (oldest == null || item.lastUsed < oldest.lastUsed)) {
					oldest = item;
				}
			}
			if (oldest != null) {
				cache.removeObject(oldest);
				// Back in state 0, an evicted item registers again and reloads when it is next
				// painted.
				oldest.state = 0;
				oldest.image = null;
			}
		}
		cache.add(this);
		this.state = 1;
	}

	public final void cancelRequest() {
		final HttpRequest r = this.request;
		// The field is cleared first, so a completion arriving later finds no request and ends in
		// state 6.
		this.request = null;
		if (r != null) {
			r.cancel();
		}
	}

	/**
	 * In state 3 (the loader thread) the stored copy is used or the request sent; in state 4 (the
	 * request's completion) the answer is decoded and stored.
	 */
	public final void run() {
		final PictureManager pm = PictureManager.instance;
		if (pm == null) {
			return;
		}
		try {
			if (this.state == 3) {
				byte[] data = null;
				synchronized (pm) {
					// Directory access stays under the lock, while the decode in loaded runs
					// outside it.
					pm.refreshDirectory();
					if (pm.picsDirectory.hasKey(this.url)) {
						data = pm.picsDirectory.getBytes(this.url);
					}
				}
				if (data != null) {
					pm.log("CACHED", this.url);
					loaded(pm, data);
					return;
				}
				pm.log("LOAD", this.url);
				final HttpRequest r = new HttpRequest("GET", this.url);
				this.request = r;
				// State 4 is set before send, so the completion running this object again takes
				// the second branch.
				this.state = 4;
				r.send(this);
			} else if (this.state == 4) {
				final HttpRequest r = this.request;
				this.request = null;
				// Only code 200 counts. Any other code, a missing request or a missing body ends
				// in state 6.
				final byte[] data = (r != null && r.getResultCode() == 200) ? r.getResponseBody() : null;
				if (data == null) {
					pm.log("FAILED", this.url);
					this.state = 6;
					return;
				}
				synchronized (pm) {
					pm.refreshDirectory();
					// The body is stored under its URL, so a later load of the same URL, even
					// after eviction, is read back in state 3.
					pm.picsDirectory.store(this.url, data);
				}
				loaded(pm, data);
			}
		} catch (Throwable t) {
			Logger.logError("RemoteImageItem", t);
			// Any error, a failing decode included, ends in state 6.
			this.state = 6;
		}
	}

	private void loaded(final PictureManager pm, final byte[] data) {
		// Only publishing the image and state 5 is locked; decoding runs outside the lock.
		final Picture pic = Picture.fromBytes(data);
		synchronized (pm) {
			this.image = pic;
			this.state = 5;
		}
		requestRedrawRoot();
		Screen.getInstance().requestRepaint();
	}
}
