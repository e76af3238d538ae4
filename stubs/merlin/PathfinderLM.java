/*
 * Stand-in for the desktop application's licence manager merlin.PathfinderLM and its licence
 * server. It ALWAYS refuses: no key, setting, property or file makes it start or authorise.
 */
package merlin;

import thunderheadeng.util.TeciProps;

/**
 * Licence-manager client that never grants a licence.
 */
public class PathfinderLM {

	/**
	 * An unstarted client.
	 */
	public PathfinderLM() {
	}

	/**
	 * Tries to start from the stored settings; this stand-in always refuses.
	 *
	 * @return always false
	 */
	public boolean startFromPrefs(TeciProps prefs, String licenseDirKey, String licenseServerKey) {
		return false;
	}

	/**
	 * Text describing the licence state.
	 */
	public String getDescription() {
		return "Stand-in licence manager: it always refuses, no licence is available.";
	}

	/**
	 * Whether a valid licence is held; never.
	 *
	 * @return always false
	 */
	public boolean isAuthorized() {
		return false;
	}

	/**
	 * Releases the licence; there is none, so it does nothing.
	 */
	public void closeLM() {
	}
}
