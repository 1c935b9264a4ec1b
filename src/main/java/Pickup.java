/*
 * A dropped item that sits on the map and counts down its lifetime. Each drawItem call refreshes
 * screen position and bounds from the item sheet, then draws a shadow and the sprite, blinking
 * near the end. Once the lifetime has passed, the pickup removes itself from MainCanvas.pickups.
 * Every frame checkPickup lets it fall until ground blocks it and hands it to the inventory when
 * the player overlaps it in action 62 or 63. The item type selects the sprite, the inventory name
 * and the stacking rule.
 */
import javax.microedition.lcdui.Graphics;

public class Pickup extends Hero {
    /**
     * Used both as an offset into the item sheet and as an index into the inventory names.
     */
    private short itemType;
    /**
     * Base sheet entry; for example, item type 10 draws sheet entry 25.
     */
    private short spriteIndex = 15;
    /**
     * Counted in drawItem calls, not milliseconds.
     */
    private short lifetime = 100;
    private short age = 0;

    /**
     * Starts 10 pixels above the given y, and checkPickup then drops it 2 pixels per frame until
     * it lands.
     */
    public Pickup(short x, short y, short type) {
        this.setX(x);
        this.setY((short)(y - 10));
        this.itemType = type;
        this.age = 0;
    }

    /**
     * Overlap test of the two bounding boxes in screen coordinates, so both screen positions must
     * be current.
     */
    boolean collidesWith(Player player) {
        return this.overlaps(this.screenX + this.boundsLeft,
                this.screenY + this.boundsTop,
                this.screenX + this.boundsRight,
                this.screenY + this.boundsBottom,
                player.screenX + player.boundsLeft,
                player.screenY + player.boundsTop,
                player.screenX + player.boundsRight,
                player.screenY + player.boundsBottom);
    }

    protected void updatePos() {
        int scrollX = MainCanvas.camera.getScrollX();
        int scrollY = MainCanvas.camera.getScrollY();
        this.screenX = (short)(this.posX - scrollX);
        this.screenY = (short)(this.posY - scrollY);
    }

    /**
     * Must run every frame, since aging, falling and collection all happen here.
     */
    public void drawItem(Graphics g) {
        this.updatePos();
        this.updateBounds();

        // Every item type takes the default branch.
        switch(this.itemType) {
        default:
            this.placeShadow();
            g.setClip(0, 0, MainCanvas.screenWidth,
                    MainCanvas.screenHeight);
            g.setColor(0);
            g.fillArc(
                    this.screenX - 8 + LevelScreen.shakeX,
                    this.shadowY + LevelScreen.shakeY + 1,
                    16, 8, 0, 360);
            // With lifetime 100, the pickup blinks on even ages 92 to 100 and is removed at age
            // 101.
            if(this.age > this.lifetime) {
                if(MainCanvas.isBusy && MainCanvas.busyTimer == 6) {
                    LevelScreen.outOfBounds = false;
                    MainCanvas.busyTimer = 8;
                }

                // Removal does not stop this frame: checkPickup and the age increment still run
                // below.
                MainCanvas.pickups.removeElement(this);
            } else if(this.age > this.lifetime - 10) {
                // blink shortly before expiring
                if(this.age % 2 == 0) {
                    MainCanvas.itemSheet.draw(
                            this.screenX + LevelScreen.shakeX,
                            this.screenY + LevelScreen.shakeY,
                            this.spriteIndex + this.itemType, 0, 0, g);
                }
            } else {
                MainCanvas.itemSheet.draw(
                        this.screenX + LevelScreen.shakeX,
                        this.screenY + LevelScreen.shakeY,
                        this.spriteIndex + this.itemType, 0, 0, g);
            }

            this.checkPickup();
            ++this.age;
        }
    }

    /**
     * Bounds come from frame 0 of the item's sheet entry. For example, bounds -8, -16, 8, 0 give a
     * width and height of 16.
     */
    public void updateBounds() {
        int[] bounds = new int[4];
        int frameId = MainCanvas.itemSheet.getFrameId(
                this.spriteIndex + this.itemType, 0);
        MainCanvas.itemSheet.getBounds(bounds,
                frameId, 1, super.transform);
        this.boundsLeft = bounds[0];
        this.boundsTop = bounds[1];
        this.boundsRight = bounds[2];
        this.boundsBottom = bounds[3];
        super.width = this.boundsRight - this.boundsLeft;
        super.height = this.boundsBottom - this.boundsTop;
    }

    public void checkPickup() {
        // Falls 2 pixels and steps back if block state 1, 2 or 3 is hit, so it rests on top of
        // those tiles.
        this.posY += 2;
        if(this.getBlockState() == 1
                || this.getBlockState() == 2
                || this.getBlockState() == 3) {
            this.posY -= 2;
        }

        if(this.collidesWith(MainCanvas.player)) {
            // Runs only while busyTimer is 6 and the player is in action 0 to 3. It clamps the
            // player's posX to 180..212, shows dialog 11 and advances busyTimer to 7, so it fires
            // once.
            if(MainCanvas.isBusy
                    && MainCanvas.busyTimer == 6
                    && (MainCanvas.player.action == 0
                            || MainCanvas.player.action == 1
                            || MainCanvas.player.action == 3
                            || MainCanvas.player.action == 2)) {
                if(MainCanvas.player.posX < 180) {
                    MainCanvas.player.posX = 180;
                } else if(MainCanvas.player.posX > 212) {
                    MainCanvas.player.posX = 212;
                }

                MainCanvas.player.startFlash((byte) 0);
                MainCanvas.showDialog((byte) 1, (byte) 11, null);
                ++MainCanvas.busyTimer;
            }

            // Collection needs the player in action 62 or 63; plain contact does nothing.
            if(MainCanvas.player.action == 62
                    || MainCanvas.player.action == 63) {
                // Refused only when the item cannot join an existing entry and the inventory is at
                // capacity. The pickup then stays on the map, and the dialog is skipped while an
                // overlay is open.
                if(!this.inventoryHasType()
                        && MainCanvas.inventory.items.size()
                                >= MainCanvas.inventory.capacity) {
                    if(!MainCanvas.overlayOpen) {
                        MainCanvas.showDialog((byte) 0, (byte) 1,
                                null);
                    }
                    return;
                }

                MainCanvas.showDialog((byte) 0, (byte) 20,
                        "获得:" + MainCanvas.inventory.names[this.itemType]);
                MainCanvas.inventory.addItem(this.itemType, 1);
                MainCanvas.pickups.removeElement(this);
            }
        }
    }

    /**
     * Types below 6 join any entry of the same type. Type 10 joins a type-10 entry below level 5,
     * and type 11 a type-11 entry below level 10. Any other type never matches, so it always needs
     * free capacity.
     */
    private boolean inventoryHasType() {
        for(int index = 0; index < MainCanvas.inventory.items.size(); ++index) {
            byte type = ((Board.InventoryItem)MainCanvas.inventory.items
                    .elementAt(index)).type;
            byte level = ((Board.InventoryItem)MainCanvas.inventory.items
                    .elementAt(index)).level;
            if(this.itemType < 6) {
                if(this.itemType == type) {
                    return true;
                }
            } else if(this.itemType == 10) {
                if(type == 10 && level < 5) {
                    return true;
                }
            } else if(this.itemType == 11
                    && level < 10
                    && type == 11) {
                return true;
            }
        }

        return false;
    }

    protected void onCollect() {
    }

    protected boolean isSolid() {
        return false;
    }
}
