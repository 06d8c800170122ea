/*
 * Describes one row of a Screen, whose type decides how value is read: types 0 and 1 are text, 2
 * is several lines, 3 is an Image, 4 is a cycling choice and 5 is a label with a count strip. An
 * optional header comes from image or headerIndex. Each constructor computes fontId first, then
 * textWidth and height, because both measurements depend on the font. setChecked and setId refresh
 * the cached sizes that Screen reads for layout, painting and tap tests.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget {

   public static final String[] TALLY_MARKS = new String[]{"", "II", "IIII", "IIIIII", "IIIIIIII"};
   public int action;
   public byte type;
   /**
    * Holds an object whose class depends on type: a String, a String[], an Image, or an int[] of
    * string indices or counts.
    */
   private Object value;
   /**
    * Holds either header text as a String or an Image. For type 5 the Image is a strip of three
    * frames.
    */
   private Object image;
   private int headerIndex = -1;
   private int stringIndex = -1;
   public int fontId;
   public int height;
   public int textWidth;
   private boolean visible = true;
   private boolean enabled = true;
   /**
    * Marks the selected position in a type-4 option array, and cycleOption wraps it at both ends.
    */
   public byte valueIndex = 0;
   public Screen target;
   /**
    * When set, this routes type-1 and type-2 text through the Util.drawText overload that takes no
    * font id.
    */
   public boolean inList = false;


   /**
    * kind is ignored and type is always 0. A negative stringIndex keeps -1, so with no value this
    * widget measures 0 by 0.
    */
   public Widget(byte kind, int stringIndex) {
      if(stringIndex >= 0) {
         this.stringIndex = stringIndex;
      }

      this.type = 0;
      this.fontId = this.computeFontId();
      this.textWidth = this.computeWidth();
      this.height = this.computeHeight();
   }

   /**
    * Takes the type from the caller. The value must match what computeHeight and paint cast it to
    * for that type, for example a String[] for type 2 or a String for type 1.
    */
   public Widget(byte type, Object value) {
      this.type = type;
      this.value = value;
      this.fontId = this.computeFontId();
      this.textWidth = this.computeWidth();
      this.height = this.computeHeight();
   }

   /**
    * The kind argument is not read. The first entry of value selects the strip frame, and
    * stringIndex must be valid, because type 5 always measures and draws that string.
    */
   public Widget(byte kind, int stringIndex, Image image, int[] value) {
      this.stringIndex = stringIndex;
      this.image = image;
      this.type = 5;
      this.value = value;
      this.fontId = this.computeFontId();
      this.textWidth = this.computeWidth();
      this.height = this.computeHeight();
   }

   public final void setId(int headerIndex) {
      this.headerIndex = headerIndex;
      // A nonnegative headerIndex adds a header line, so the height changes; the width does not.
      this.height = this.computeHeight();
   }

   /**
    * Types 0, 4 and 5 use font 1, and every other type uses font 0.
    */
   private int computeFontId() {
      switch(this.type) {
      case 0:
      case 4:
         return 1;
      case 1:
      case 2:
         return 0;
      case 3:
      default:
         return 0;
      case 5:
         return 1;
      }
   }

   /**
    * Hidden widgets measure 0 so layout gives them no space. A header (image set, or headerIndex
    * >= 0) adds an Image's height or one font-1 line minus 2. Type 5 never adds it.
    */
   final int computeHeight() {
      if(!this.visible) {
         return 0;
      } else {
         int labelHeight = 0;
         if(this.image != null || this.headerIndex >= 0) {
            if(this.image instanceof Image) {
               labelHeight = ((Image)this.image).getHeight();
            } else {
               labelHeight = Util.lineSpacing(1) - 2;
            }
         }

         switch(this.type) {
         case 0:
            // Type 0 counts one line for a string index or a String value, one line per entry for
            // a String[], and 0 for anything else.
            if(!(this.value instanceof String) && this.stringIndex < 0) {
               if(this.value instanceof String[]) {
                  return labelHeight + ((String[])this.value).length * Util.lineHeight(this.fontId);
               }
            } else {
               return labelHeight + Util.lineHeight(this.fontId);
            }
            break;
         case 1:
            return labelHeight + Util.lineHeight(this.fontId);
         case 2:
            return labelHeight + ((String[])this.value).length * Util.lineHeight(this.fontId);
         case 3:
            if(this.value != null) {
               return labelHeight + ((Image)this.value).getHeight();
            }
            break;
         case 4:
            return labelHeight + Util.lineHeight(this.fontId);
         case 5:
            return Util.lineHeight(this.fontId);
         }

         return 0;
      }
   }

   /**
    * Returns 0 for hidden widgets. Types 0 and 4 prefer stringIndex over a String value, while
    * type 2 and unknown types measure 0.
    */
   private int computeWidth() {
      if(!this.visible) {
         return 0;
      } else {
         switch(this.type) {
         case 0:
         case 4:
            if(this.stringIndex >= 0) {
               return Util.getStringWidth(this.fontId, GameCanvas.strings[this.stringIndex]);
            } else {
               if(this.value instanceof String) {
                  return Util.getStringWidth(this.fontId, (String)this.value);
               }
               return 0;
            }
         case 3:
            if(this.value != null) {
               return ((Image)this.value).getWidth();
            }
            return 0;
         case 1:
            return Util.getStringWidth(this.fontId, (String)this.value);
         case 2:
         default:
            return 0;
         case 5:
            break;
         }

         // Only type 5 reaches this point. It adds one frame, a third of the strip width, to the
         // label width.
         int result = Util.getStringWidth(this.fontId, GameCanvas.strings[this.stringIndex]);
         if(this.image != null) {
            result += ((Image)this.image).getWidth() / 3;
         }

         return result;
      }
   }

   /**
    * Draws header text first and moves the body down by one font-1 line minus 2. A String image
    * takes precedence over headerIndex, and an Image in that field draws no header here.
    */
   public final void paint(Graphics graphics, int x, int y, int anchor) {
      if(this.visible) {
         if(this.image != null) {
            if(this.image instanceof String) {
               Util.drawText(this.fontId, (String)this.image, x, y, anchor);
               y += Util.lineSpacing(1) - 2;
            }
         } else if(this.headerIndex >= 0) {
            Util.drawText(this.fontId, GameCanvas.strings[this.headerIndex], x, y, anchor);
            y += Util.lineSpacing(1) - 2;
         }

         switch(this.type) {
         case 0:
            // A type-0 row without a string index draws value as a String.
            if(this.stringIndex >= 0) {
               Util.drawText(this.fontId, GameCanvas.strings[this.stringIndex], x, y, anchor);
            } else {
               Util.drawText(this.fontId, (String)this.value, x, y, anchor);
            }
            break;
         case 1:
            if(this.inList) {
               // Rows built by Screen.add(byte, Object) set inList and go through the styled text path.
               Util.setFont(0, 1);
               Util.drawText((String)this.value, x, y, anchor);
            } else {
               Util.drawText(this.fontId, (String)this.value, x, y, anchor);
            }
            break;
         case 2:
            String[] lines = (String[])this.value;
            int lineY = y;
            // Advances each line by the spacing of this widget's font, even when inList draws the
            // line without that font.
            int lineSpacing = Util.lineSpacing(this.fontId);

            for(int i = 0; i < lines.length; ++i) {
               if(!this.inList) {
                  Util.drawText(this.fontId, lines[i], x, lineY, anchor);
               } else {
                  Util.drawText(lines[i], x, lineY, anchor);
               }

               lineY += lineSpacing;
            }
            break;
         case 3:
            Image picture;
            if((picture = (Image)this.value) != null) {
               graphics.drawImage(picture, x, y, anchor);
            }
            break;
         case 4:
            if(this.value instanceof String[]) {
               // Draws the option chosen by valueIndex, where an int[] holds indices into
               // GameCanvas.strings.
               Util.drawText(this.fontId, ((String[])this.value)[this.valueIndex], x, y, anchor);
            } else if(this.value instanceof int[]) {
               Util.drawText(this.fontId, GameCanvas.strings[((int[])this.value)[this.valueIndex]], x, y, anchor);
            }
            break;
         case 5:
            Util.drawText(this.fontId, GameCanvas.strings[this.stringIndex], x, y, anchor);
            int[] counts = (int[])this.value;
            // Draws no strip for a count of 0 or less. For example, a strip width of 60 and
            // counts[0] of 2 give frameWidth 20 and source x 20, drawn at a fixed x of 173 with
            // anchor 24 (RIGHT | TOP).
            if(this.image != null && counts != null && counts[0] > 0) {
               // The image is a strip of three frames; draw the one for the current count.
               Image strip;
               int frameWidth = (strip = (Image)this.image).getWidth() / 3;
               graphics.drawRegion(strip, (counts[0] - 1) * frameWidth, 0, frameWidth, strip.getHeight(), 0, 173, y + 3, 24);
            }
         }
      }

   }

   /**
    * Sets visibility and then recomputes both cached sizes, so a hidden widget measures 0 by 0
    * until it is shown again.
    */
   public final void setChecked(boolean visible) {
      this.visible = visible;
      this.height = this.computeHeight();
      this.textWidth = this.computeWidth();
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   /**
    * Drops only the value reference, leaving type, valueIndex and the cached sizes as they were.
    */
   public final void clearValue() {
      this.value = null;
   }

   /**
    * Only type 4 reacts: 16384 steps forward and 4096 steps back, wrapping at both ends. For
    * example, with three options, index 2 forward gives 0 and index 0 back gives 2. Other
    * directions or value classes change nothing.
    */
   public final void cycleOption(int direction) {
      if(this.type == 4) {
         if(direction == 16384) {
            if(this.value instanceof String[]) {
               String[] options = (String[])this.value;
               ++this.valueIndex;
               if(this.valueIndex > options.length - 1) {
                  this.valueIndex = 0;
               }

               return;
            }

            if(this.value instanceof int[]) {
               int[] options = (int[])this.value;
               ++this.valueIndex;
               if(this.valueIndex > options.length - 1) {
                  this.valueIndex = 0;
               }
            }
         } else if(direction == 4096) {
            if(this.value instanceof String[]) {
               String[] options = (String[])this.value;
               --this.valueIndex;
               if(this.valueIndex < 0) {
                  this.valueIndex = (byte)(options.length - 1);
               }

               return;
            }

            if(this.value instanceof int[]) {
               int[] options = (int[])this.value;
               --this.valueIndex;
               if(this.valueIndex < 0) {
                  this.valueIndex = (byte)(options.length - 1);
               }
            }
         }
      }

   }
}
