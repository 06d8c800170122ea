/**
 * Holds a code, flags and a data array; TILES is a static array of tiles.
 */
public final class Tile {
    public static Tile[] TILES;
    public short code;
    public short flags;
    public byte[] data;

    public Tile(short code, short flags, short extra, byte[] data) {
        this.code = code;
        this.flags = flags;
        this.data = data;
    }
}
