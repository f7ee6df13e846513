/*
 * Factory and base type for a platform text editor attached to an InputField. create looks up the
 * implementation class by reflection once, then builds a new instance on each call and binds it to
 * the field through init. A null result leaves InputField on its own key handling.
 */
package unnamed;

public abstract class TextInput {
	private static boolean implLoaded;
	private static Class implClass;
	public static TextInput instance;
	public InputField owner;

	public static TextInput create(InputField input, String style) {
		// implLoaded is set before the lookup, so a failed lookup is logged once and never
		// retried.
		if (!implLoaded) {
			try {
				implLoaded = true;
				implClass = Class.forName("unnamed.TextEditorItem");
				implClass.newInstance();
			} catch (Throwable t) {
				Logger.logInfo("TextInput not available: " + t);
			}
		}

		TextInput textEditor = null;
		if (implClass != null) {
			try {
				// Each call builds a fresh editor; if construction or init throws, the failure is
				// logged and null is returned.
				textEditor = (TextInput) implClass.newInstance();
				textEditor.init(input, style);
			} catch (Throwable e) {
				Logger.logInfo("TextInput creation failed: " + e);
				textEditor = null;
			}
		}

		return textEditor;
	}

	public static void hideActiveEditor() {
		if (instance != null) {
			// Deactivates the editor held in the static instance field, if one is set.
			instance.setActive(false);
		}

	}

	public void init(InputField owner, String hint) {
		if (owner == null) {
			throw new IllegalArgumentException("Null input component");
		}
		this.owner = owner;
	}

	public abstract void show();

	public abstract boolean handleKey(int event, int keyCode);

	public abstract void setActive(boolean active);
}
