/**
 * A map marker read by TileMap.loadRoom; each one seeds a plot. x and y are pixels.
 */
public final class Marker {
   /**
    * Shared by all markers; each instance keeps only its own x and y.
    */
   public static Marker[] markers;
   public int x;
   public int y;

   /**
    * Rotation, alignment, restore index and the hidden bit are read with the marker but no job
    * uses them.
    */
   public Marker(short x, short y, byte rotation, byte alignment, byte restoreIndex, boolean hidden) {
      // The shorts widen to int with their sign, so negative pixel positions stay negative.
      this.x = x;
      this.y = y;
   }
}
