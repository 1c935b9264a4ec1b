package game.engine.res;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Modules (rectangles of the image), frames (modules placed around an anchor) and animations
 * (lists of frame ids), read from one entry of a pack.
 */
public class SpriteSheet {

    /** x, y, w, h of each module in the image */
    private short[][] modules;

    /** module, dx, dy of each part of each frame */
    private short[][] frameParts;

    /** per animation its frame ids */
    public short[][] frames;

    private Image image;

    public SpriteSheet(GameState game, int entry) {
        DataInputStream in = game.readEntry(entry);
        try {
            // A module count, then 4 shorts for each module.
            modules = new short[in.readShort()][4];
            for (int i = 0; i < modules.length; i++) {
                for (int j = 0; j < 4; j++) {
                    modules[i][j] = in.readShort();
                }
            }
            frameParts = new short[in.readShort()][];
            for (int i = 0; i < frameParts.length; i++) {
                // The part count is an unsigned byte (0-255), and each part is 3 shorts.
                frameParts[i] = new short[in.readUnsignedByte() * 3];
                for (int j = 0; j < frameParts[i].length; j++) {
                    frameParts[i][j] = in.readShort();
                }
            }
            frames = new short[in.readShort()][];
            for (int i = 0; i < frames.length; i++) {
                // Frame ids per animation are counted by an unsigned byte as well.
                frames[i] = new short[in.readUnsignedByte()];
                for (int j = 0; j < frames[i].length; j++) {
                    frames[i][j] = in.readShort();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("sheet " + entry + ": " + e);
        }
    }

    /** Shares the other sheet's definitions; its image comes with loadFrom. */
    public SpriteSheet(SpriteSheet other) {
        modules = other.modules;
        frameParts = other.frameParts;
        frames = other.frames;
    }

    public void loadFrom(SpriteSheet other) {
        // Takes the other sheet's image as it is now. A later setImage on the other sheet is not
        // seen here.
        image = other.image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /** Draws frame frames[anim][frame] at its anchor (x, y), mirrored when transform is not 0. */
    public void draw(int x, int y, int anim, int frame, int transform, Graphics g) {
        short[] parts = frameParts[frames[anim][frame]];
        for (int i = 0; i < parts.length; i += 3) {
            short[] module = modules[parts[i]];
            // Mirroring flips each part around the anchor: a part at dx 2 that is 10 wide covers
            // 2..12, and mirrored it covers -12..-2.
            int dx = transform == 0 ? parts[i + 1] : -parts[i + 1] - module[2];
            g.drawRegion(image, module[0], module[1], module[2], module[3],
                    transform == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR,
                    x + dx, y + parts[i + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    public int getFrameId(int anim, int frame) {
        return frames[anim][frame];
    }

    /** Fills left, top, right, bottom of the frame around its anchor, widened by margin. */
    public void getBounds(int[] bounds, int frameId, int margin, int transform) {
        short[] parts = frameParts[frameId];
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < parts.length; i += 3) {
            short[] module = modules[parts[i]];
            left = Math.min(left, parts[i + 1]);
            top = Math.min(top, parts[i + 2]);
            right = Math.max(right, parts[i + 1] + module[2]);
            bottom = Math.max(bottom, parts[i + 2] + module[3]);
        }
        // Mirrored bounds swap and negate the sides: left 2 and right 12 become -12 and -2. The
        // margin widens all four sides outward.
        bounds[0] = (transform == 0 ? left : -right) - margin;
        bounds[1] = top - margin;
        bounds[2] = (transform == 0 ? right : -left) + margin;
        bounds[3] = bottom + margin;
    }
}
