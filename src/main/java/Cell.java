public final class Cell extends Indicator {

    public int cellX;
    public int cellY;
    public byte savedA;
    public byte savedB;
    public int index;
    public short kind;
    public byte startFrame = -1;
    public byte lastFrame = -1;

    public Cell(int index) {
        super(index);
        this.index = index;
        // Game.current.cells must exist. A cell built over an occupied slot keeps savedA and
        // savedB of the cell it replaces.
        if (Game.current.cells[index] != null) {
            Cell existing = Game.current.cells[index];
            savedA = existing.savedA;
            savedB = existing.savedB;
        }
    }
}
