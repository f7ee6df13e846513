/*
 * UI component that paints its content by running a script function, handing it this component,
 * the graphics context, the style and the content width and height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * <canvas>UI component.
 *
 */
public final class CanvasRenderer extends UiComponent {

    /** Script module */
    private ModuleManager host;
    /** Function to render canvas content */
    private QueuedTask renderer;

    /**
     * Create Canvas component.
     */
    public CanvasRenderer(final ModuleManager host, final Style style, final QueuedTask renderer) {
        super(style);
        this.host = host;
        this.renderer = renderer;
    }

    protected final String getTypeName() {
        return "Canvas";
    }

    protected final void paintContent(final Graphics graphics, final Screen screen,
                                      final Style style, final int w, final int h) {
        final QueuedTask renderer = this.renderer;
        // When the renderer function cannot run, nothing is drawn. Otherwise the five arguments go
        // into interpreter slots 1 to 5, and the interpreter goes back to the host even if the
        // script throws.
        if (StackInterpreter.canRun(renderer)) {
            final StackInterpreter interpreter = this.host.obtainInterpreter();
            try {
                interpreter.setObject(1, this);
                interpreter.setObject(2, graphics);
                interpreter.setObject(3, style);
                interpreter.setInt(4, w);
                interpreter.setInt(5, h);
                interpreter.execute(renderer);
            } finally {
                this.host.releaseInterpreter(interpreter);
            }
        }
    }

}
