package inferno.data2.ai;

import inferno.sim.KB;

/**
 * A progress record of an agent or occupant source, compared with the previous record to detect
 * a stuck simulation.
 */
public interface IProgressNote
{
    /** A note that always counts as progress. */
    static final IProgressNote PROGRESSING = (kb, sender, previous) -> true;
    /** A note that never counts as progress. */
    static final IProgressNote NOT_PROGRESSING = (kb, sender, previous) -> false;

    /**
     * @param sender the agent or source this note is about
     * @param previous the note taken at the previous check
     * @return true if progress was made since previous
     */
    boolean isMakingProgress(KB kb, Object sender, IProgressNote previous);
}
