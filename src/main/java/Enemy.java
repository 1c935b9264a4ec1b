/** A character that a level spawns: lamps, blocks and the enemies that hunt the player. */
public class Enemy extends Character {

    /**
     * Death is checked before the stun, so a stunned character with no hit points still dies this
     * update.
     */
    protected void updateAi() {
        if (hitPoints <= 0) {
            dying = true;
            // Only states that have a non-empty row in dropTypes leave a pickup. The length test
            // keeps states past the end of the table from indexing out of range.
            if (state < dropTypes.length && dropTypes[state].length > 0) {
                spawnDrop();
            }
            // MainCanvas.tick walks a copy of this list, so removing here does not skip another
            // character's update.
            MainCanvas.characters.removeElement(this);
            return;
        }
        if (updateStun()) {
            return;
        }
        Player player = MainCanvas.player;
        if (state >= 31 && state <= 36) {
            updateBounds(); // drawEffect places the markers by the lamp's height
            // markers while the player stands within 32 px on the lamp's left or right
            markerLeft = player.posX <= posX && player.posX >= posX - 32;
            markerRight = player.posX > posX && player.posX <= posX + 32;
            return;
        }
        if (state == 37) {
            return;
        }
        if (checkTarget()) {
            facingRight = player.posX > posX;
            // Walks while more than 24 px away and strikes within 24 px.
            if (Math.abs(player.posX - posX) > 24) {
                setAction(2);
                walk();
            } else {
                attackPlayer();
            }
        } else {
            setAction(0);
        }
    }

    /**
     * In sight, within 96 px across and within 32 px up or down.
     */
    protected boolean checkTarget() {
        Player player = MainCanvas.player;
        return canSee(player) && Math.abs(player.posX - posX) <= 96
                && Math.abs(player.posY - posY) <= 32;
    }

    protected void attackPlayer() {
        if (canAttack()) {
            MainCanvas.player.startFlash((byte) 10);
            MainCanvas.camera.startShake();
        }
    }
}
