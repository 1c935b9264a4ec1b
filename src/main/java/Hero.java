import game.engine.res.SpriteSheet;

/** Base of everything placed on a level: map position, screen position, sprite and collision. */
public class Hero {
    /** map x and y of the feet */
    short posX, posY;
    short screenX, screenY;
    byte state;
    SpriteSheet sprite;
    boolean spriteLoaded;
    byte frameCount;
    byte animIndex;
    /** frame in the animation */
    byte animFrame;
    byte transform;
    /** current action: 0/1 stand, 2/3 walk, 6/7 strike, 62/63 pick up; even faces right */
    byte action;
    byte stepSize = 4;
    boolean facingRight = true;
    short lastScrollX;
    int shadowY;
    int boundsLeft, boundsTop, boundsRight, boundsBottom;
    int width, height;
    boolean markerLeft, markerRight;

    public void setX(short x) {
        posX = x;
    }

    public void setY(short y) {
        posY = y;
    }

    /** Sets the action for the facing direction and mirrors the sprite to match. */
    void setAction(int action) {
        // Odd action ids are the left-facing versions: setAction(2) while facing left sets 3.
        this.action = (byte) (facingRight ? action : action + 1);
        // SpriteSheet draws transform 1 mirrored.
        transform = (byte) (facingRight ? 0 : 1);
    }

    /** The grid cell at map pixel (x, y); outside the grid counts as wall. */
    static byte cellAt(int x, int y) {
        byte[][] grid = MainCanvas.camera.collisionMap;
        // Cells are 16 px square: pixel (40, 20) is row 1, col 2.
        int row = y >> 4, col = x >> 4;
        // Negative coordinates are tested on the pixel values, because -1 >> 4 is -1 and would
        // index out of range.
        if (x < 0 || y < 0 || row >= grid.length || col >= grid[row].length) {
            return 1;
        }
        return grid[row][col];
    }

    /** the grid cell under the feet */
    protected byte getBlockState() {
        return cellAt(posX, posY);
    }

    /** the cell h px above the feet is a wall */
    protected boolean isBlocked(byte h) {
        return cellAt(posX, posY - h) == 1;
    }

    /** no ground 8 px ahead in the facing direction */
    protected boolean isBlockedAhead() {
        // True when the cell ahead is air (0). This is an edge test, not a wall test.
        return cellAt(facingRight ? posX + 8 : posX - 8, posY) == 0;
    }

    protected void updateAnimation() {
        // Wraps to 0 after frameCount frames. A frameCount of 0 keeps it at 0.
        if (++animFrame >= frameCount) {
            animFrame = 0;
        }
    }

    /** Sets shadowY to the screen y of the first non-air cell at or below the feet. */
    protected void placeShadow() {
        // Rounds down to the top of the feet's cell: posY 355 gives 352.
        int y = posY & ~15;
        // The map height ends the search, so a column that is all air stops just below the map.
        while (y < MainCanvas.camera.getMapHeight() && cellAt(posX, y) == 0) {
            y += 16;
        }
        // Screen y, not map y; adding getScrollY gives the map y back.
        shadowY = y - MainCanvas.camera.getScrollY();
    }

    public void updateBounds() {
        int[] bounds = new int[4];
        sprite.getBounds(bounds, sprite.getFrameId(animIndex, animFrame), 0, transform);
        boundsLeft = bounds[0];
        boundsTop = bounds[1];
        boundsRight = bounds[2];
        boundsBottom = bounds[3];
        // Size of the current animation frame in the current facing.
        width = boundsRight - boundsLeft;
        height = boundsBottom - boundsTop;
    }

    protected boolean overlaps(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        // Edges that only touch do not overlap: a right edge equal to the other's left edge gives
        // false.
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }
}
