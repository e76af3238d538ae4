package inferno.data2;

import java.util.function.Supplier;

/**
 * The built-in tags the simulator sets itself.
 */
public enum PredefTag {
	/** Set when an agent exits the model. */
	EXITED("EXITED", "Exited the model"),
	/** Set when an agent reaches a refuge that counts as completion. */
	REPORT_REFUGE_REACHED("REPORT_REFUGE_REACHED", "Reached a refuge");

	/** Makes this pre-defined tag. */
	public final Supplier<Tag> newTag;

	private PredefTag(String name, String desc) {
		// Each call builds a new Tag, so every holder gets its own tagged set and per-agent
		// records.
		newTag = () -> new Tag(name, desc, true);
	}
}
