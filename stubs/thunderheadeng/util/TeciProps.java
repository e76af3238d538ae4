/*
 * Stand-in for the maker's utility library class thunderheadeng.util.TeciProps (the
 * application's stored preferences): a small replacement with only the members this project
 * calls. It holds no settings.
 */
package thunderheadeng.util;

import java.io.Serializable;

/**
 * The application's stored preferences, handed to the engine for licence start-up.
 */
public class TeciProps implements Serializable {
	private static final long serialVersionUID = 1L;
}
