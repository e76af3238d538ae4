/*
 * Stand-in for the debug OpenGL renderer window inferno.vis.GLWindow: a plain java.awt.Frame,
 * not a renderer, that only shows how many items it was asked to draw.
 */
package inferno.vis;

import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import inferno.sim.Engine;

/**
 * Debug window of a running engine; it shows the count of the items of the last render call.
 */
public class GLWindow extends Frame {
	private static final long serialVersionUID = 1L;

	private final transient Engine d_engine;
	private final Label d_label;

	/**
	 * Opens the window for the engine; closing it disposes it (so windowClosed fires).
	 */
	public GLWindow(String title, Engine engine) {
		super(title);
		d_engine = engine;
		d_label = new Label("Items to draw: 0");
		add(d_label);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		setSize(320, 120);
		setVisible(true);
	}

	/**
	 * Shows the count of the given items (called on the AWT event thread).
	 */
	public void render(List<?> items) {
		d_label.setText("Items to draw: " + items.size());
	}
}
