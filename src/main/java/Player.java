/*
 * Turns held keys into one action per tick, in priority order: LEFT/RIGHT walk, DOWN the pick-up
 * pose, FIRE a strike, otherwise standing. A strike looks for a target with checkTarget and hits
 * it with attackPlayer. flash counts down each tick, and draw skips odd counts, so the player
 * blinks.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The character that the keys move. */
public class Player extends Character {

    /**
     * Set only by checkTarget; attackPlayer needs a true checkTarget first.
     */
    private Character target;
    byte flash;

    protected void updateAi() {
        if (flash > 0) {
            flash--;
        }
        updateBounds();
        int keys = MainCanvas.heldKeys;
        if ((keys & (1 << Canvas.LEFT | 1 << Canvas.RIGHT)) != 0) {
            // With both held, RIGHT wins.
            facingRight = (keys & 1 << Canvas.RIGHT) != 0;
            setAction(2);
            walk();
        } else if ((keys & 1 << Canvas.DOWN) != 0) {
            setAction(62);
        } else if ((keys & 1 << Canvas.FIRE) != 0) {
            setAction(6);
            if (checkTarget() && canAttack()) {
                attackPlayer();
            }
        } else {
            setAction(0);
        }
    }

    /** Finds the first character within reach in front. */
    protected boolean checkTarget() {
        Enumeration characters = MainCanvas.characters.elements();
        while (characters.hasMoreElements()) {
            Character other = (Character) characters.nextElement();
            // Positive when the other is in front; facing left at x 100, one at x 80 is 20 ahead,
            // within reach.
            int ahead = facingRight ? other.posX - posX : posX - other.posX;
            if (!other.dying && ahead >= 0 && ahead <= 32
                    && Math.abs(other.posY - posY) <= 32) {
                target = other;
                return true;
            }
        }
        return false;
    }

    /** Takes 25 hit points from the target, stuns it and knocks it away. */
    protected void attackPlayer() {
        target.hitPoints -= 25;
        target.setStunned(true);
        target.stepBy(target.facingRight == facingRight ? -8 : 8);
    }

    /** Blinks for that many ticks; 0 stops. */
    public void startFlash(byte ticks) {
        flash = ticks;
    }

    public void draw(Graphics graphics) {
        // flash drops before drawing, so 10 gives hidden at 9, shown at 8, and so on; 0 always
        // draws.
        if (flash % 2 == 0) {
            super.draw(graphics);
        }
    }
}
