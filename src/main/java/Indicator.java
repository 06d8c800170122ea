/*
 * Wraps a SpriteLayer taken from SpriteSheet.acquire and adds per-instance animation state and a
 * position offset. Drawing adds x and y to a caller's origin, then passes frame, subFrame, alpha,
 * flip and rotation to renderer.drawTile. setFrameLooping starts playback, and update forwards to
 * renderer.updateAnimation only while playing with a frame of 0 or more. The colour getters and
 * collidesWith unpack bytes of renderer.getIntAttribute.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Drawable sprite with animation state.
 */
public class Indicator {

    private SpriteLayer renderer;
    public int frame;
    public int subFrame;
    public boolean isPlaying;
    public int x;
    public int y;
    public boolean isVisible = true;
    public byte frameTick;
    public byte loopCount;
    public byte alpha = 8;
    
    private byte anchor;
    
    private byte flipMode;
    private byte rotation;
    private byte alignment = 0;
    private boolean isInitialized;
    public Object tag;
    public int offsetX;
    public int offsetY;

    public Indicator(int index) {
        this(index, 0, 0);
    }

    /**
     * Only index is used, as the sheet to acquire. frame and subFrame start at -1, so update does
     * nothing until a frame is chosen.
     */
    private Indicator(int index, int objectType, int layerCount) {
        this.anchor = 0;
        this.renderer = SpriteSheet.acquire(index, 0, 0);
        this.flipMode = 0;
        this.rotation = 0;
        this.frame = (this.subFrame = -1);
        this.isPlaying = false;
    }

    /**
     * Zeroes subFrame, frameTick and loopCount and sets isPlaying, so each later update advances
     * this frame through the renderer.
     */
    public final void setFrameLooping(int newState) {
        this.frame = newState;
        this.subFrame = 0;
        this.frameTick = (this.loopCount = 0);
        this.isPlaying = true;
    }

    /**
     * Clears isPlaying, so update leaves the chosen subFrame in place.
     */
    public final void setFrameOnce(int newState, int newSubState) {
        this.frame = newState;
        this.subFrame = newSubState;
        this.frameTick = (this.loopCount = 0);
        this.isPlaying = false;
    }

    public final void update() {
        if (this.frame >= 0 && this.isPlaying) {
            renderer.updateAnimation(this, this.frame, this.subFrame);
        }
    }

    /**
     * Same as paint but always draws to the shared GameCanvas.graphics.
     */
    public final void moveTo(int xx, int yy) {
        if(!isVisible)
            return;

        renderer.drawTile(GameCanvas.graphics, xx + this.x, yy + this.y, this.frame, this.subFrame, this.alpha, this.flipMode, this.rotation, (byte)0);
    }
    
    public final void paint(Graphics g, int xx, int yy) {
        if(!isVisible)
            return;
   
        renderer.drawTile(g, xx + this.x, yy + this.y, this.frame, this.subFrame, this.alpha, this.flipMode, this.rotation, (byte) 0);
    }

    /**
     * Only the first call passes anchor and flipMode to renderer.release; later calls do nothing.
     */
    public final void initialize() {
        if (!this.isInitialized) {
            this.renderer.release(this.anchor, this.flipMode);
            this.isInitialized = true;
        }
    }

    /**
     * x and y are ignored; the attribute is always read at (0, 0).
     */
    public final short getValue(int x, int y, int index) {
        return this.renderer.getShortAttribute(0, 0, index);
    }
    
    public final byte getAlpha() {
        return (byte) ((this.renderer.getIntAttribute(this.frame, this.subFrame) & 0xFF000000) >> 24);
    }
    
    /**
     * The byte cast makes values above 127 negative, e.g. 200 becomes -56; getGreen and getBlue
     * return 0 to 255 instead.
     */
    public final byte getRed() {
        return (byte) ((this.renderer.getIntAttribute(this.frame, this.subFrame) >> 16) & 0xFF);
    }

    public final int getGreen() {
        return (this.renderer.getIntAttribute(this.frame, this.subFrame) >> 8) & 0xFF;
    }

    public final int getBlue() {
        return this.renderer.getIntAttribute(this.frame, this.subFrame) & 0xFF;
    }

    public final int getColor() {
        return this.renderer.getIntAttribute(this.frame, this.subFrame);
    }
    
    /**
     * x and y are unused. Attribute (0, 0) packs a signed x offset in the top byte, a signed y
     * offset in the next byte, then width and height. On x the box overlaps when it starts at or
     * left of qx and reaches past it, or starts right of qx within qw - 1; e.g. qx 10, qw 5: a box
     * start of 14 gives collx 4 and passes, 15 fails.
     */
    public final boolean collidesWith(int x, int y, int qx, int qy, int qw, int qh){

        int data         = this.renderer.getIntAttribute(0, 0);
        int owidth       = (data >> 8) & 0x000000FF;
        int oheight      = data & 0x000000FF;
        int ofxpoint     = data >> 24;
        int ofypoint     = (byte) ((data >> 16) & 0x000000FF);

        int collx = (this.x + ofxpoint) - qx;
        if(!((collx <= 0 && collx + owidth > 0) || (collx > 0 && collx - (qw - 1) <= 0)))
            return false;
        
        // Same test on y with oheight and qh; true only when both axes overlap.
        int colly = (this.y + ofypoint) - qy;
        return (((colly <= 0 && colly + oheight > 0) || 
                (colly > 0 && colly - (qh - 1) <= 0))); 
    }
}
