/*
 * Holds an ordered list of Widget rows, optional left and right soft-key widgets and a header
 * image, and turns key or tap input into focus moves, option changes and screen switches reported
 * to a GameCanvas listener. layout must run after rows are added. It finds the first visible row,
 * sums the row heights and sizes the visible window, which paint and moveFocus then share through
 * firstVisible, lastVisible and focusIndex. Mode 1 pages a whole window at a time, mode 2 draws
 * every row and scrolls by a pixel offset, and any other mode steps focus one row at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Screen {

   public Vector items = new Vector();
   /**
    * A value of -1 means no row has focus. Outside mode 2, layout sets it to the first visible
    * row, or to -1 for an empty list.
    */
   public int focusIndex = -1;
   /**
    * Marks the first row of the inclusive window that paint draws. updateVisibleRange extends the
    * window from one end to fill the available height.
    */
   private int firstVisible = 0;
   private int lastVisible = 0;
   /**
    * Gives the Graphics anchor used for rows. The default 17 is HCENTER | TOP.
    */
   public int anchor = 17;
   int imageIndex = -1;
   /**
    * Types 2, 5, 6 and 8 make rows selectable in paint, which means they are shifted left,
    * highlighted when focused and hit-tested for taps.
    */
   public byte type = -1;
   private int width;
   public int height;
   private int x;
   private int y;
   private int centerOffset;
   /**
    * Used in mode 2 as a zero or negative pixel shift of all rows, kept within [-maxScroll, 0] by
    * moveFocus and clampScroll.
    */
   public int scrollOffset;
   /**
    * Holds the tallest soft-key height seen by layout. It only ever grows and is stored as a byte.
    */
   private byte bottomPadding = 0;
   public int contentHeight;
   public boolean wraps = true;
   public byte mode = 0;
   public Widget leftWidget;
   public Widget rightWidget;
   public GameCanvas listener;
   /**
    * Set only by layout in mode 2, yet the down-arrow test and clampScroll read it in every mode.
    */
   private int contentSize;


   public Screen(int x, int y, int width, int height, int imageIndex) {
      this.width = width;
      this.height = height;
      this.x = x;
      this.y = y;
      // The anchor field still holds its default 17 here, so only the first test passes and rows
      // are anchored at half the width.
      if((this.anchor & 1) != 0) {
         this.centerOffset = width >> 1;
      }

      if((this.anchor & 4) != 0) {
         this.centerOffset = 0;
      }

      this.imageIndex = imageIndex;
   }

   public final void add(Widget widget) {
      this.items.addElement(widget);
   }

   /**
    * The kind argument is not read, and options must be a String[]. Each entry becomes a type-1
    * row flagged inList, and the screen switches to paged mode 1.
    */
   public final void add(byte kind, Object options) {
      this.mode = 1;

      for(int i = 0; i < ((String[])options).length; ++i) {
         Widget widget;
         (widget = new Widget((byte)1, ((String[])options)[i])).inList = true;
         this.add(widget);
      }

   }

   public final void layout() {
      this.firstVisible = 0;
      this.contentHeight = 0;
      if(this.mode != 2) {
         if(!this.items.isEmpty()) {
            // Skips leading hidden rows so that focus and the window both start at the first
            // visible one.
            for(; !((Widget)this.items.elementAt(this.firstVisible)).isVisible(); ++this.firstVisible) {
               ;
            }

            this.focusIndex = this.firstVisible;
            this.lastVisible = this.firstVisible;

            for(int i = 0; i < this.items.size(); ++i) {
               Widget widget;
               if((widget = (Widget)this.items.elementAt(i)).isVisible()) {
                  // Calls computeHeight fresh instead of using the cached height. Hidden rows
                  // would measure 0 either way.
                  this.contentHeight += widget.computeHeight();
               }
            }
         } else {
            this.focusIndex = -1;
         }
      } else {
         this.focusIndex = this.firstVisible;
         this.lastVisible = this.items.size() - 1;
         this.contentSize = 0;

         for(int i = 0; i < this.items.size(); ++i) {
            this.contentSize += ((Widget)this.items.elementAt(i)).computeHeight();
         }

         // Keeps every row in the window in mode 2 and pads the total by 20 pixels, and this sum
         // is what the scroll limits are measured against.
         this.contentSize += 20;
         this.contentHeight = this.contentSize;
      }

      if(this.leftWidget != null && this.leftWidget.height > this.bottomPadding) {
         this.bottomPadding = (byte)this.leftWidget.height;
      }

      if(this.rightWidget != null && this.rightWidget.height > this.bottomPadding) {
         this.bottomPadding = (byte)this.rightWidget.height;
      }

      // Fills lastVisible forward from firstVisible. In mode 2 this does nothing, because the
      // window already spans the whole list.
      this.updateVisibleRange(false);
   }

   private boolean hasImage() {
      if(this.imageIndex >= 0 && GameCanvas.images[this.imageIndex] != null) {
         return true;
      }

      return false;
   }

   public final void paint(Graphics graphics) {
      int left = this.x;
      int top = this.y;
      if(this.hasImage()) {
         // Centers the header image at the top, and rows then begin 10 pixels below it, or 10
         // pixels below y when there is no image.
         graphics.drawImage(GameCanvas.images[this.imageIndex], left + (this.width >> 1), top, 17);
         top += GameCanvas.images[this.imageIndex].getHeight() + 10;
      } else {
         top += 10;
      }

      if(this.leftWidget != null && this.leftWidget.isVisible()) {
         // Places the soft keys 6 pixels above the bottom edge and 8 pixels in from each side,
         // anchored LEFT | BOTTOM (36) and RIGHT | BOTTOM (40).
         this.leftWidget.paint(graphics, this.x + 8, this.y + this.height - 6, 36);
      }

      if(this.rightWidget != null && this.rightWidget.isVisible()) {
         this.rightWidget.paint(graphics, this.x + this.width - 8, this.y + this.height - 6, 40);
      }

      byte showDownArrow;
      // Shows the up arrow when a visible row sits just above the window, or when mode 2 content
      // has been scrolled.
      boolean showUpArrow = this.firstVisible > 0 && ((Widget)this.items.elementAt(this.firstVisible - 1)).isVisible() || this.mode == 2 && this.scrollOffset < 0;
      // Shows the down arrow when a visible row sits just below the window, or otherwise when the
      // unscrolled part of contentSize still extends past the padded height, counting the image
      // height when there is one.
      if(this.lastVisible < this.items.size() - 1 && ((Widget)this.items.elementAt(this.lastVisible + 1)).isVisible()) {
         showDownArrow = 1;
      } else if(this.hasImage()) {
         if(-this.scrollOffset < this.contentSize - this.height + this.bottomPadding + GameCanvas.images[this.imageIndex].getHeight()) {
            showDownArrow = 1;
         } else {
            showDownArrow = 0;
         }
      } else if(-this.scrollOffset < this.contentSize - this.height + this.bottomPadding) {
         showDownArrow = 1;
      } else {
         showDownArrow = 0;
      }

      // Both arrows reuse one shared sprite by setting its frame and position, and paint does not
      // draw that sprite itself.
      if(showUpArrow) {
         Indicator arrow;
         (arrow = GameCanvas.instance.leftArrowSprite).setFrameLooping(2);
         arrow.moveTo(113, 306);
      }

      if(showDownArrow != 0) {
         Indicator arrow;
         (arrow = GameCanvas.instance.leftArrowSprite).setFrameLooping(3);
         arrow.moveTo(113, 315);
      }

      int highlightShift = -2;
      int itemX = left + this.centerOffset;
      top += this.scrollOffset;
      // Shifts selectable rows left of center. For example, x 0 and width 240 give itemX = 120 -
      // 102 = 18. Type 6 then moves itemX to 80 and adds the -62 it had reached to the base -2,
      // giving highlightShift -64 for the highlight bar.
      boolean selectable = this.type == 2 || this.type == 8 || this.type == 5 || this.type == 6;
      if(selectable) {
         itemX -= this.width / 2 - 16 - 2;
         if(this.type == 6) {
            itemX -= this.width / 3;
            highlightShift += itemX;
            itemX = this.width / 3;
         }
      }

      if(this.mode == 2) {
         if(this.hasImage()) {
            int imageHeight = GameCanvas.images[this.imageIndex].getHeight();
            // Clips rows in mode 2 away from the image and the soft-key band, and the clip is
            // reset to the full 240 by 320 screen after the loop.
            graphics.setClip(this.x, this.y + imageHeight + 2, this.width, this.height - this.y - (this.bottomPadding << 1) - imageHeight);
         } else {
            graphics.setClip(this.x, this.y, this.width, this.height - this.y - this.bottomPadding);
         }

         Util.setFont(0, 0);
      }

      if(!this.items.isEmpty()) {
         for(int index = this.firstVisible; index <= this.lastVisible; ++index) {
            Widget widget;
            // Gives focus styling only to text, option and counter rows, which are types 0, 4 and
            // 5.
            if((widget = (Widget)this.items.elementAt(index)).type == 0 || widget.type == 4 || widget.type == 5) {
               if(this.focusIndex == index) {
                  if(selectable) {
                     // Draws the white bar in a translated, row-clipped context, and restores both
                     // the clip and the translation before the row text is drawn.
                     graphics.translate(highlightShift, 0);
                     Game.graphics = graphics;
                     graphics.setClip(itemX - 12, top + 1, 240, widget.height);
                     if(this.type == 8) {
                        Game.fillRect(itemX - 12 - 20, top + 1, (this.width << 1) / 3 + 35, widget.height - 1, 16777215);
                     } else {
                        Game.fillRect(itemX - 12 - 20, top + 1, (this.width << 1) / 3 + 28, widget.height - 1, 16777215);
                     }

                     // Gives a focused option row arrow frames 1 and 0 at the left and right ends
                     // of its bar.
                     if(widget.type == 4) {
                        int arrowY = top + widget.height / 2 + 8;
                        int arrowX = itemX - 12 + 6;
                        Indicator arrow;
                        (arrow = GameCanvas.instance.leftArrowSprite).setFrameLooping(1);
                        arrow.paint(graphics, arrowX, arrowY);
                        arrow.setFrameLooping(0);
                        arrow.paint(graphics, arrowX + (this.width << 1) / 3 - 15, arrowY);
                     }

                     graphics.setClip(0, 0, 240, 320);
                     graphics.translate(-highlightShift, 0);
                  }

                  // Draws the focused row in font 33 and then puts its own font back, so the
                  // change does not outlive this call.
                  int savedFontId = widget.fontId;
                  widget.fontId = 33;
                  widget.paint(graphics, itemX, top, this.anchor);
                  widget.fontId = savedFontId;
               } else {
                  widget.paint(graphics, itemX, top, this.anchor);
               }
            } else {
               widget.paint(graphics, itemX, top, this.anchor);
            }

            GameCanvas canvas;
            // Tests a pending tap against each drawn row in absolute coordinates. Type 6 uses a
            // box that starts 60 pixels further left and reaches 30 pixels further right. Tapping
            // the focused row sends key code 53 as a press, and tapping any other row only moves
            // focus. Clearing tapPending keeps later rows from also taking the tap.
            if(selectable && (canvas = GameCanvas.instance).tapPending) {
               boolean hit = GameCanvas.pointInRect(canvas.tapX, canvas.tapY, graphics.getTranslateX() + itemX, graphics.getTranslateY() + top, widget.textWidth + 30, widget.height);
               if(this.type == 6) {
                  hit = GameCanvas.pointInRect(canvas.tapX, canvas.tapY, graphics.getTranslateX() + itemX - 60, graphics.getTranslateY() + top, widget.textWidth + 120, widget.height);
               }

               if(hit) {
                  if(this.focusIndex == index) {
                     canvas.keyPressed(53);
                  } else {
                     this.focusIndex = index;
                  }

                  canvas.tapPending = false;
               }
            }

            // Stacks rows by their cached height, which setChecked and setId refresh.
            top += widget.height;
         }
      }

      if(this.mode == 2) {
         graphics.setClip(0, 0, 240, 320);
      }

   }

   /**
    * A keyMask of 2 or 8192, or an actionMask of 8, confirms, and keyMask 4 fires the right soft
    * key. Any other input moves focus and may then cycle the focused option.
    */
   public final void handleInput(int keyMask, int actionMask) {
      if(keyMask != 2 && keyMask != 8192 && actionMask != 8) {
         Widget widget;
         if(keyMask == 4) {
            if((widget = this.rightWidget) != null && widget.isVisible()) {
               // Notifies the listener here before switching screens, which is the reverse of the
               // left soft-key order further down.
               this.listener.onAction(this, widget);
               if(widget.target != null) {
                  this.listener.currentScreen = widget.target;
               }
            }

         } else {
            if(!this.items.isEmpty()) {
               // Repeats the move until the focused row is visible and enabled, so hidden or
               // disabled rows are passed over. When no move key is pressed, the body runs once
               // and changes nothing.
               do {
                  if(keyMask == 65536 || actionMask == 32) {
                     this.moveFocus(false);
                  } else if(keyMask == 1024 || actionMask == 16) {
                     this.moveFocus(true);
                  }
               } while(this.items.size() != 0 && (!((Widget)this.items.elementAt(this.focusIndex)).isVisible() || !((Widget)this.items.elementAt(this.focusIndex)).isEnabled()));
            }

            // Cycles the focused row's option for these keys and reports its valueIndex. A row
            // that is not type 4 keeps its index but is still reported.
            if(keyMask == 16384 || actionMask == 128) {
               if(this.items.size() > 0) {
                  (widget = (Widget)this.items.elementAt(this.focusIndex)).cycleOption(16384);
                  this.listener.onSliderChanged(widget, widget.valueIndex);
               }
            } else if((keyMask == 4096 || actionMask == 64) && this.items.size() > 0) {
               (widget = (Widget)this.items.elementAt(this.focusIndex)).cycleOption(4096);
               this.listener.onSliderChanged(widget, widget.valueIndex);
            }

         }
      } else if(this.leftWidget != null && this.leftWidget.isVisible() && this.leftWidget.target != null) {
         // A visible left soft key with a target takes priority over the focused row.
         this.listener.currentScreen = this.leftWidget.target;
         this.listener.onAction(this, this.leftWidget);
      } else if(this.focusIndex >= 0 && this.leftWidget != null) {
         Widget widget;
         if((widget = (Widget)this.items.elementAt(this.focusIndex)).target != null) {
            this.listener.currentScreen = widget.target;
            if(widget.target.type == 10) {
               // A submenu with type 10 gets countUnlocked run before it shows.
               this.listener.countUnlocked();
            }
         } else {
            this.listener.onAction(this, widget);
         }
      }

   }

   /**
    * Resets the offset to 0 when the content fits. For example, contentSize 400, height 300,
    * bottomPadding 20 and no image give 280 visible pixels and maxScroll 120, so -150 becomes -120
    * and any positive offset becomes 0.
    */
   public final void clampScroll() {
      int visibleHeight = this.height - this.bottomPadding;
      if(this.hasImage()) {
         visibleHeight -= GameCanvas.images[this.imageIndex].getHeight();
      }

      if(this.contentSize <= visibleHeight) {
         this.scrollOffset = 0;
      } else {
         int maxScroll = this.contentSize - this.height + this.bottomPadding;
         if(this.hasImage()) {
            maxScroll += GameCanvas.images[this.imageIndex].getHeight();
         }

         if(this.scrollOffset < -maxScroll) {
            this.scrollOffset = -maxScroll;
         } else if(this.scrollOffset > 0) {
            this.scrollOffset = 0;
         }

      }
   }

   /**
    * Moves toward index 0 when up is true. Mode 2 scrolls by 7 pixels within [-maxScroll, 0]. Mode
    * 1 jumps a whole window. Other modes step one row and slide the window when focus leaves it.
    * At either end of the list, wraps decides whether focus jumps to the opposite end.
    */
   final void moveFocus(boolean up) {
      int size = this.items.size();
      if(up) {
         if(this.focusIndex > 0 || this.mode == 2) {
            if(this.mode != 1) {
               if(this.mode == 2) {
                  if(this.scrollOffset < 0) {
                     this.scrollOffset += 7;
                     if(this.scrollOffset > 0) {
                        this.scrollOffset = 0;
                     }
                  }

               } else {
                  --this.focusIndex;
                  if(this.focusIndex < this.firstVisible) {
                     --this.lastVisible;
                     this.updateVisibleRange(up);
                  }

               }
            } else if(this.firstVisible - 1 >= 0) {
               this.lastVisible = this.firstVisible - 1;
               this.focusIndex = this.lastVisible;
               this.updateVisibleRange(up);
            }
         } else if(this.wraps) {
            this.focusIndex = size - 1;
            this.lastVisible = size - 1;
            this.updateVisibleRange(up);
         }
      } else if(this.focusIndex < size - 1 || this.mode == 2) {
         if(this.mode != 1) {
            if(this.mode == 2) {
               int maxScroll = this.contentSize - this.height + this.bottomPadding;
               if(this.hasImage()) {
                  maxScroll += GameCanvas.images[this.imageIndex].getHeight();
               }

               if(-this.scrollOffset < maxScroll) {
                  this.scrollOffset -= 7;
                  if(this.scrollOffset < -maxScroll) {
                     this.scrollOffset = -maxScroll;
                  }
               }

            } else {
               ++this.focusIndex;
               if(this.focusIndex > this.lastVisible) {
                  ++this.firstVisible;
                  this.updateVisibleRange(up);
               }

            }
         } else if(this.lastVisible + 1 < size) {
            // Pages down by making the row after the window the start of the new window and giving
            // it focus.
            this.firstVisible = this.lastVisible + 1;
            this.focusIndex = this.firstVisible;
            this.updateVisibleRange(up);
         }
      } else if(this.wraps) {
         // Wrapping to the top skips hidden leading rows for the window start, though focusIndex
         // is set to 0 itself.
         this.firstVisible = 0;

         for(; !((Widget)this.items.elementAt(this.firstVisible)).isVisible(); ++this.firstVisible) {
            ;
         }

         this.focusIndex = 0;
         this.lastVisible = 0;
         this.updateVisibleRange(up);
      }

   }

   /**
    * Walks from one end of the window while rows still fit in the height left after the image
    * (plus 10) and the soft-key band (padding plus 16). Going up, it walks back from lastVisible
    * and sets firstVisible, and going down it walks forward from firstVisible and sets
    * lastVisible. For example, 200 pixels and 60-pixel rows starting at firstVisible 2 give
    * lastVisible 4. If not even the first row fits, the far end keeps its old value.
    */
   private void updateVisibleRange(boolean up) {
      int size = this.items.size();
      Widget widget = null;
      int available = this.height;
      if(this.hasImage()) {
         available -= GameCanvas.images[this.imageIndex].getHeight() + 10;
      }

      if(this.bottomPadding > 0) {
         available -= this.bottomPadding + 6 + 10;
      }

      if(this.mode != 2) {
         if(up) {
            for(int index = this.lastVisible + 1; --index >= 0 && !(available - (widget = (Widget)this.items.elementAt(index)).height < 0); available -= widget.height) {
               this.firstVisible = index;
            }

         } else {
            int index;
            for(index = this.firstVisible; index < size && !(available - (widget = (Widget)this.items.elementAt(index)).height < 0); available -= widget.height) {
               this.lastVisible = index;
               ++index;
            }

         }
      }
   }

   /**
    * Drops every row's value and both soft keys. With an empty list the loop never runs, and the
    * soft keys stay set.
    */
   public final void close() {
      for(int i = 0; i < this.items.size(); ++i) {
         Widget widget;
         (widget = (Widget)this.items.elementAt(i)).clearValue();
         this.leftWidget = null;
         this.rightWidget = null;
      }
   }
}
