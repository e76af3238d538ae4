/*
 * Stand-in for the desktop application's preference keys merlin.MerlinPrefs: a small working
 * replacement with only the members this project calls.
 */
package merlin;

/**
 * Preference keys of the desktop application.
 */
public final class MerlinPrefs {

	/** Preference key of the licence directory. */
	public static final String KEY_LICENSEDIR_PROP = "license.dir";
	/** Preference key of the licence server. */
	public static final String KEY_LICENSEDSERVER_PROP = "license.server";

	private MerlinPrefs() {
	}
}
