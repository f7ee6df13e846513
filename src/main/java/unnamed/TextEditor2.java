package unnamed;

/**
 * Base for the optional platform text editor, whose class is loaded by name.
 */
public abstract class TextEditor2 {
	private static boolean implLoaded;
	private static Class implClass;
	public static TextEditor2 instance;
	public InputField owner;

	public static TextEditor2 create(InputField input, String style) {
		// The class lookup is tried only once per run. After a failure, create always returns
		// null.
		if (!implLoaded) {
			try {
				implLoaded = true;
				implClass = Class.forName("unnamed.TextEditorItem");
				implClass.newInstance();
			} catch (Throwable t2) {
				Logger.logInfo("TextInput not available: " + t2);
			}
		}

		TextEditor2 textEditor = null;
		if (implClass != null) {
			try {
				textEditor = (TextEditor2) implClass.newInstance();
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
			instance.setActive(false);
		}

	}

	public void init(InputField instance, String hint) {
		if (instance == null) {
			throw new IllegalArgumentException("Null input component");
		}
		this.owner = instance;
	}

	public abstract void show();

	public abstract boolean handleKey(int event, int keyCode);

	public abstract void setActive(boolean active);
}
