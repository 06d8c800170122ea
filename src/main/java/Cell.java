public final class Cell extends Indicator {

    public int cellX;
    public int cellY;
    public byte maxX;
    public byte maxY;
    public int index;
    public short kind;
    public byte firstX = -1;
    public byte firstY = -1;

    public Cell(int index) {
        super(index);
        this.index = index;
        // Game.current.cells must exist. A cell built over an occupied slot keeps maxX and
        // maxY of the cell it replaces.
        if (Game.current.cells[index] != null) {
            Cell existing = Game.current.cells[index];
            maxX = existing.maxX;
            maxY = existing.maxY;
        }
    }
}
