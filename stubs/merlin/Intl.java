/*
 * Stand-in for the desktop application's translation class merlin.Intl: a small working
 * replacement with only the members this project calls. No translations are held.
 */
package merlin;

/**
 * Looks up translated user-facing text. With no translation the text itself is returned.
 */
public final class Intl {

	private Intl() {
	}

	/**
	 * The translated text; here always the text itself (printf specifiers are kept).
	 */
	public static String intl(String text) {
		return text;
	}
}
