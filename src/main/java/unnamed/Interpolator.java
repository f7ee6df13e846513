package unnamed;

/**
 * Moves an int value from startValue to targetValue over duration ms along a curve. Callers seed
 * startTime with the first frame time (0 means not started) and call advance on every frame.
 * Curves: 0 linear, 1 ease in, 2 ease out, 3 ease in and out, 4 the cubic Bezier of setBezier.
 */
public final class Interpolator {
	public int value;
	public int startValue;
	public int targetValue;
	public int startTime;
	public int duration;
	public int frameDelay;
	public byte mode;
	private float[] bezier;

	public Interpolator(final int duration) {
		this.duration = duration;
	}

	public final void start(final int from, final int to) {
		this.startValue = from;
		this.value = from;
		this.targetValue = to;
		// 0 marks the run as not started; the caller sets the start time for the new run.
		this.startTime = 0;
	}

	/**
	 * Animates from the current value to the target.
	 */
	public final void setTarget(final int target) {
		// Starting from the current value keeps a retarget in mid-run from jumping.
		start(this.value, target);
	}

	public final void retarget(final int target) {
		setTarget(target);
	}

	/**
	 * Jumps to the value with no animation.
	 */
	public final void setValue(final int v) {
		this.value = v;
		this.startValue = v;
		// Start, value and target are equal, so advance reports no motion.
		this.targetValue = v;
	}

	/**
	 * Stops the animation where it is: the current value becomes the target.
	 */
	public final void snapToTarget() {
		setValue(this.value);
	}

	/**
	 * Control points x1, y1, x2, y2 of a cubic Bezier from (0,0) to (1,1), as in CSS timing
	 * functions; selects curve 4.
	 */
	public final void setBezier(final float[] points) {
		this.bezier = points;
		this.mode = 4;
	}

	/**
	 * Sets value for the time now; returns true while the value is still on its way, false once it
	 * has reached the target.
	 */
	public final boolean advance(final int curve, final int now) {
		final int elapsed = now - this.startTime;
		if (this.value == this.targetValue) {
			return false;
		}
		if (this.duration <= 0 || elapsed >= this.duration) {
			this.value = this.targetValue;
			return false;
		}
		// A negative elapsed time, before the start, counts as t = 0.
		float t = elapsed <= 0 ? 0f : (float) elapsed / this.duration;
		switch (curve) {
		case 1:
			// At t = 0.5, ease in gives 0.25, ease out 0.75, and ease in and out 0.5.
			t = t * t;
			break;
		case 2:
			t = 1f - (1f - t) * (1f - t);
			break;
		case 3:
			t = t * t * (3f - 2f * t);
			break;
		case 4:
			// With fewer than four points, curve 4 runs linear.
			if (this.bezier != null && this.bezier.length >= 4) {
				t = bezierAt(this.bezier, t);
			}
			break;
		}
		// The cast truncates toward zero: 0 to 10 at t = 0.25 gives 2. The exact target comes only
		// from the finishing branch.
		this.value = this.startValue + (int) ((this.targetValue - this.startValue) * t);
		return true;
	}

	private static float cubic(final float p1, final float p2, final float s) {
		final float r = 1f - s;
		return 3f * r * r * s * p1 + 3f * r * s * s * p2 + s * s * s;
	}

	/**
	 * Finds the curve parameter whose x is t by bisection and returns its y.
	 */
	private static float bezierAt(final float[] p, final float t) {
		float lo = 0f;
		float hi = 1f;
		float s = t;
		// 20 halvings pin s to within about one millionth; this relies on x rising with s.
		for (int i = 0; i < 20; i++) {
			s = (lo + hi) / 2f;
			if (cubic(p[0], p[2], s) < t) {
				lo = s;
			} else {
				hi = s;
			}
		}
		return cubic(p[1], p[3], s);
	}
}
