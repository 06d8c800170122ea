/**
 * Holds an array of tiles with a size, flag and offset; the constructor sets nothing.
 */
final class FrameData {
    Tile[] parts;
    short size;
    byte flag;
    int offset;

    FrameData(Game game) {
    }
}
