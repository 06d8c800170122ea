/*
 * Contract for sprite data: advance an indicator's animation, draw a frame with flip, variant,
 * offset and part, release a use, read per-frame attributes.
 */
import javax.microedition.lcdui.Graphics;

public interface SpriteLayer {
    void updateAnimation(Indicator indicator, int frameSet, int frameIdx);

    void drawTile(Graphics g, int x, int y, int state, int frame, byte flip, byte variant, byte offset, byte part);

    void release(byte state, byte anim);

    short getShortAttribute(int state, int frame, int index);

    int getIntAttribute(int state, int frame);
}
