import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu text on MIDP fonts. A font id picks the face in its low five bits (0 plain, 1 bold, 2 large
 * bold) and the color in the bits above: 32 is the focused row, 64 a highlighted figure; the
 * others draw in dark navy on the light panels.
 */
public final class Util {

   static Graphics graphics;
   // The font size of the chosen language; setFontSize takes it from "/li".
   private static int fontSize = Font.SIZE_MEDIUM;
   // setFont picks the two fonts of styled text: '~' switches between them.
   private static int baseFont;
   private static int markFont;

   /**
    * The language byte of "/li" is the MIDP font size its texts need (0 medium, 8 small, 16
    * large), so scripts with finer glyphs can ask for larger type.
    */
   static void setFontSize(byte size) {
      fontSize = size;
   }

   private static Font font(int fontId) {
      // Only the low five bits pick the face; any value from 2 to 31 gives large bold, which
      // ignores the language size.
      switch(fontId & 31) {
      case 0:
         return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
      case 1:
         return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
      default:
         return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      }
   }

   private static int color(int fontId) {
      // Bit 32 is tested first, so a focused row that also has bit 64 draws in the focus color.
      if((fontId & 32) != 0) {
         return 17014;
      }

      return (fontId & 64) != 0 ? 11546624 : 1056832;
   }

   static int getStringWidth(int fontId, String text) {
      return font(fontId).stringWidth(text);
   }

   /**
    * The height of a row: one line and a little room.
    */
   static int lineHeight(int fontId) {
      return font(fontId).getHeight() + 2;
   }

   /**
    * The step from one line of a text to the next.
    */
   static int lineSpacing(int fontId) {
      return font(fontId).getHeight();
   }

   static void setFont(int base, int mark) {
      baseFont = base;
      markFont = mark;
   }

   static void drawText(int fontId, String text, int x, int y, int anchor) {
      Font f = font(fontId);
      graphics.setFont(f);
      graphics.setColor(color(fontId));
      // Text takes no VCENTER in MIDP, so it is drawn from its top, half a line higher.
      if((anchor & Graphics.VCENTER) != 0) {
         y -= f.getHeight() / 2;
      }

      graphics.drawString(text, x, y, textAnchor(anchor));
   }

   /**
    * Draws text in the fonts of setFont: each '~' switches from one to the other, so "Cost ~12~"
    * shows the figure in the mark font. The anchor applies to the whole line.
    */
   static void drawText(String text, int x, int y, int anchor) {
      int width = 0;
      boolean mark = false;
      int start = 0;
      // First pass measures the line, so centred and right-aligned lines start at the right x.
      for(int i = 0; i <= text.length(); ++i) {
         // The check at i == length closes the last run, so text without '~' is a single run and a
         // trailing '~' adds an empty one.
         if(i == text.length() || text.charAt(i) == '~') {
            width += getStringWidth(mark ? markFont : baseFont, text.substring(start, i));
            mark = !mark;
            start = i + 1;
         }
      }

      if((anchor & Graphics.HCENTER) != 0) {
         x -= width / 2;
      } else if((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      }

      // x is now the left edge of the whole line, so every run is drawn left-aligned from it; the
      // vertical bits stay.
      anchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
      mark = false;
      start = 0;
      for(int i = 0; i <= text.length(); ++i) {
         if(i == text.length() || text.charAt(i) == '~') {
            String part = text.substring(start, i);
            int fontId = mark ? markFont : baseFont;
            drawText(fontId, part, x, y, anchor);
            // Each run advances x by its width in its own font, so the next run starts where this
            // one ended.
            x += getStringWidth(fontId, part);
            mark = !mark;
            start = i + 1;
         }
      }
   }

   private static int textAnchor(int anchor) {
      // MIDP drawString rejects VCENTER, and drawText has already moved y for it.
      anchor &= ~Graphics.VCENTER;
      // A missing vertical or horizontal bit defaults to TOP or LEFT.
      if((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
         anchor |= Graphics.TOP;
      }

      if((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
         anchor |= Graphics.LEFT;
      }

      return anchor;
   }

   /**
    * Splits text into lines no wider than width in the given font, breaking between words; "||"
    * starts a new line.
    */
   static String[] wrapText(String text, int width, int fontId) {
      Vector lines = new Vector();
      int start = 0;
      // The <= lets text ending in "||" yield a final empty line; empty text gives one empty line.
      while(start <= text.length()) {
         int end = text.indexOf("||", start);
         if(end < 0) {
            end = text.length();
         }

         StringBuffer line = new StringBuffer();
         int word = start;
         while(word < end) {
            int space = text.indexOf(' ', word);
            // A space past the "||" belongs to a later line, so the word stops at end.
            if(space < 0 || space > end) {
               space = end;
            }

            String next = text.substring(word, space);
            // Doubled spaces give empty words, which join as extra spaces.
            String joined = line.length() == 0 ? next : line + " " + next;
            // A first word wider than width is still placed alone on its line and never split.
            if(line.length() > 0 && getStringWidth(fontId, joined) > width) {
               lines.addElement(line.toString());
               line.setLength(0);
               line.append(next);
            } else {
               line.setLength(0);
               line.append(joined);
            }

            word = space + 1;
         }

         lines.addElement(line.toString());
         // This skips both bars of "||"; after the last line it passes length and ends the loop.
         start = end + 2;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
