/**
 * One checkpoint entry of the saved-game store: the level it belongs to (type), its position in
 * the list (index) and the saved state.
 */
final class SaveRecord {
   /**
    * Both fields are bytes, so type and index range from -128 to 127.
    */
   byte type;
   byte index;
   byte[] data;
}
