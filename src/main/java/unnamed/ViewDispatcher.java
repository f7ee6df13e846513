/*
 * Answers UI queries and animation ticks by running script handlers on pooled interpreters.
 * collectHandlers builds an ordered chain for one event kind: the component's own handler, then
 * each ancestor's, then a dispatcher-level task, then the policy's global handler. Each query
 * walks that chain and stops at the first handler that leaves a result in interpreter slot 0, so
 * inner components take precedence.
 */
package unnamed;

public final class ViewDispatcher implements IntTransform, Resolver {

	private ModuleManager context;

	private Shell rootNode;

	private ModuleLoader policy;

	protected QueuedTask keyHandlers;

	protected QueuedTask itemHandlers;

	protected QueuedTask focusHandlers;

	protected QueuedTask traverseHandlers;

	protected Interpolator state;

	public ViewDispatcher(ModuleManager context, Shell rootNode, ModuleLoader policy) {
		this.context = context;
		this.rootNode = rootNode;
		this.policy = policy;
	}

	/**
	 * Returns null rather than an empty list when the policy has not started or nothing in the
	 * chain can run, so callers need only a null check.
	 */
	private RingList collectHandlers(final UiComponent item, final QueuedTask extra, final int handlerIdx) {
		if (!policy.isStarted()) {
			return null;
		}

		RingList handlers = new RingList();
		for (UiComponent iter = item; iter != null; iter = iter.parent) {
			QueuedTask handler = null;
			// Event kinds map to attribute slots: 3 to 0, 5 to 1, 6 to 2, 4 to 3.
			switch (handlerIdx) {
				case 5:
					handler = iter.getAttribute(1);
					break;
				case 3:
					handler = iter.getAttribute(0);
					break;
				case 6:
					handler = iter.getAttribute(2);
					break;
				case 4:
					handler = iter.getAttribute(3);
					break;
			}
			if (StackInterpreter.canRun(handler)) {
				handlers.add(handler);
			}
		}
		if (StackInterpreter.canRun(extra)) {
			handlers.add(extra);
		}
		final QueuedTask handler = policy.getHandler(handlerIdx);
		if (StackInterpreter.canRun(handler)) {
			handlers.add(handler);
		}
		return (handlers.size > 0) ? handlers : null;
	}

	public final boolean matches(Object key) {
		return policy == key;
	}

	public final boolean isAllowed(UiComponent component, int key) {
		RingList queue = collectHandlers(component, keyHandlers, 3);
		if (queue != null) {
			for (int i = 0, L = queue.size; i < L; ++i) {
				QueuedTask h = (QueuedTask) queue.get(i);
				// Every interpreter taken here is handed back by releaseInterpreter in the finally block,
				// even on an early return.
				final StackInterpreter interp = context.obtainInterpreter();
				try {
					interp.setObject(1, rootNode);
					interp.setObject(2, component);
					interp.setInt(3, key);
					interp.execute(h);
					// A set slot 0 means the key is accepted, and later handlers are not tried.
					if (interp.isSet(0)) {
						return true;
					}
				} finally {
					context.releaseInterpreter(interp);
				}
			}
		}
		return false;
	}

	public final Menu lookup(UiComponent component) {
		RingList queue = collectHandlers(component, focusHandlers, 6);
		if (queue != null) {
			for (int i = 0, L = queue.size; i < L; ++i) {
				QueuedTask h = (QueuedTask) queue.get(i);
				final StackInterpreter interp = context.obtainInterpreter();
				try {
					interp.setObject(1, rootNode);
					interp.setObject(2, component);
					interp.execute(h);
					final Menu obj;
					// A non-null Menu in slot 0 ends the search; null passes on to the next
					// handler.
					if ((obj = (Menu) interp.getObject(0)) != null) return obj;
				} finally {
					context.releaseInterpreter(interp);
				}
			}
		}
		return null;
	}

	public final LabelItem findItem(UiComponent component, int id) {
		RingList queue = collectHandlers(component, itemHandlers, 5);
		if (queue != null) {
			for (int i = 0, L = queue.size; i < L; ++i) {
				QueuedTask h = (QueuedTask) queue.get(i);
				final StackInterpreter interp = context.obtainInterpreter();
				try {
					interp.setObject(1, rootNode);
					interp.setObject(2, component);
					interp.setInt(3, id);
					interp.execute(h);
					final LabelItem obj;
					if ((obj = (LabelItem) interp.getObject(0)) != null) return obj;
				} finally {
					context.releaseInterpreter(interp);
				}
			}
		}
		return null;
	}

	public final boolean handleKeyEvent(UiComponent component, int type, int keyCode) {
		// Handlers come from the original component, so a null one yields only the dispatcher and
		// policy handlers; rootNode stands in only as the argument.
		RingList queue = collectHandlers(component, traverseHandlers, 4);
		if (component == null) component = rootNode;
		if (queue != null) {
			for (int i = 0, L = queue.size; i < L; ++i) {
				QueuedTask h = (QueuedTask) queue.get(i);
				final StackInterpreter interp = context.obtainInterpreter();
				try {
					interp.setObject(1, component);
					interp.setInt(2, type);
					interp.setInt(3, keyCode);
					interp.execute(h);
					if (interp.isSet(0)) {
						return true;
					}
				} finally {
					context.releaseInterpreter(interp);
				}
			}
		}
		return false;
	}

	/**
	 * Steps state with keyHandlers as its per-frame callback and returns frameDelay once advance
	 * reports saturation, otherwise 0.
	 */
	public final int transform(int frameStamp) {
		if (StackInterpreter.canRun(keyHandlers)) {
			Interpolator params;
			// A startTime of 0 means not yet started, so the first tick's frameStamp becomes the
			// origin.
			if ((params = state).startTime == 0) {
				params.startTime = frameStamp;
			}
			if (params.mode != -1) {
				boolean saturated = params.advance(params.mode, frameStamp);

				final StackInterpreter req = context.obtainInterpreter();
				try {
					// The interpolator still advances before the policy starts; only the script
					// callback is skipped.
					if (policy.isStarted()) {
						req.setObject(1, params);
						req.setInt(2, frameStamp);
						req.setInt(3, params.value);
						req.execute(keyHandlers);
					}
					return saturated ? params.frameDelay : 0;
				} finally {
					context.releaseInterpreter(req);
				}
			}
		}
		return 0;
	}

}
