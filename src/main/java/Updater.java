/**
 * For one index, bumps its tick and frame counters and fires satisfied Game triggers. It then
 * writes snapshot values back through Game.setValue and may call Game.advance.
 */
final class Updater implements Runnable 
{
    private final int index;
    private final StateSnapshot snapshot;
    private final Game state;
    
    Updater(Game state, int index, StateSnapshot snapshot) 
    {
        this.state = state;
        this.index = index;
        this.snapshot = snapshot;
    }
    
    public final void run() 
    {
        ++state.tickCounts[index];
        ++state.frameCounts[index];
        for (int i = 0; i < Game.getTriggers(state).length; ++i) 
        {
            if (Game.getTriggers(state)[i].isSatisfiedFor(index) && Game.fire(state, i, false)) 
            {
                // ++i runs next, so the scan restarts at 1 after a fire.
                i = 0;
            }
        }
        for (int i = 0; i < state.orderCount; ++i) 
        {
            byte slot = state.order[i];
            int value = snapshot.stateC[Game.indexOf(slot)];
            // Offsets apply only for indices 0 to 2.
            if (index < 3) 
            {
                value += state.offsets[index];
            }
            Game.setValue(state, slot, value);
        }
        // advance runs only when special with phase 1 and index 3, or phase 4 and index 7.
        if (!Game.isSpecial(state) || Game.getPhase(state) != 1 || index != 3) 
        {
            if (!Game.isSpecial(state) || Game.getPhase(state) != 4 || index != 7) 
            {
                return;
            }
        }
        Game.advance(state);
    }
}
