/*
 * Base behaviour for map characters whose kind is the inherited state value. It chooses a sprite
 * to load or share, moves with collision rollback, and runs millisecond timers for sight, stun and
 * attack readiness. It draws a shadow, the sprite and markers with screen shake, and can place a
 * Pickup into MainCanvas.pickups. Screen position is map position minus camera scroll; draw
 * recomputes both axes, while walk and stepBy refresh only screenX. Subclasses supply targeting,
 * AI and attacks, and one Random is shared by every instance.
 */
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import game.engine.res.GameState;
import game.engine.res.SpriteSheet;

public abstract class Character extends Hero {
    protected short moveSpeed;
    protected short sightDelay; // delay before canSee resets
    protected long lastSeenTime;
    protected boolean canSee = true;
    protected boolean attackReady = true; // attack is available
    protected short attackCooldown; // time between attacks
    protected long attackTime; // last attack time
    protected boolean stunned; // currently stunned
    protected boolean stunStarted = false; // stun effect started
    protected short stunDuration = 400; // stun duration in ms
    protected long stunStartTime; // when stun started
    /**
     * Static, so all characters draw from one sequence, and spawnDrop makes two draws per call.
     */
    static Random random = new Random();
    static boolean paused;
    byte facing = 1;
    /** item types that can drop, per state */
    static short[][] dropTypes = {
        {},             // 0
        {},             // 1
        {},             // 2
        {0, 3},         // 3
        {1, 4},         // 4
        {},             // 5
        {},             // 6
        {},             // 7
        {},             // 8
        {},             // 9
        {10, 11, 12, 20, 13}, // 10
        {0},            // 11
        {0},            // 12
        {0},            // 13
        {0},            // 14
        {10, 11, 12},   // 15
        {10, 11, 12},   // 16
        {20, 13},       // 17
        {0},            // 18
        {0},            // 19
    };
    /** drop chance per entry of dropTypes, rolled against 0-49 */
    static short[][] dropWeights = {
        {},                 // 0
        {},                 // 1
        {},                 // 2
        {50, 50},           // 3
        {50, 50},           // 4
        {},                 // 5
        {},                 // 6
        {},                 // 7
        {},                 // 8
        {},                 // 9
        {40, 40, 5, 40, 5}, // 10
        {0},                // 11
        {0},                // 12
        {0},                // 13
        {0},                // 14
        {50, 50, 10},       // 15
        {50, 50, 10},       // 16
        {50, 10},           // 17
        {0},                // 18
        {0},                // 19
        {2, 2, 1},          // 20
        {10, 10, 10, 10, 20, 20}, // 21
        {},                 // 22
        {5, 2, 2},          // 23
        {2, 2},             // 24
        {5, 2, 1},          // 25
        {2, 2, 2},          // 26
        {2, 2, 2},          // 27
        {2, 2, 2},          // 28
        {5, 5, 5, 5, 10, 10}, // 29
        {5, 5, 5}           // 30
    };
    /**
     * Distance in pixels used by moveForward and moveBackward; walk and stepBy use stepSize or an
     * explicit step instead.
     */
    protected byte moveStep = 4;
    public int hitPoints = 100;
    public boolean dying = false;

    /** attempt to spawn a drop based on weighted tables */
    protected void spawnDrop() {
        // States 12 to 14 leave before any roll, so onAfterSpawn is not called for them either.
        switch (state) {
            case 12:
            case 13:
            case 14:
                return;
        }
        // The remainder of nextInt by 50 lies in -49..49, so the absolute value gives a roll of 0
        // to 49.
        int roll = Math.abs(random.nextInt() % 50);
        // Entry count for this state; the index into dropTypes is also used for dropWeights,
        // so both rows must have the same length for every state that can reach here.
        int count = dropTypes[state].length;
        // count is the modulus, so the dropTypes row for the current state must be non-empty; the
        // index then lies in 0..count-1.
        int index = Math.abs(random.nextInt() % count);

        // event flags force a successful roll
        if (MainCanvas.handleEvent(22)) {
            // A forced roll of 5 passes every weight of 5 or more but fails a weight of 0, so the
            // event path still depends on the picked entry.
            roll = 5;
        } else if (MainCanvas.flags[23] == 2) {
            roll = 5;
        } else if (MainCanvas.flags[24] == 2) {
            roll = 5;
        }

        // Check if drop succeeds
        if (roll <= dropWeights[state][index]) {
            // Worked example: in state 10 the entry at index 2 has weight 5, so rolls 0 to 5
            // succeed, 6 of 50. In state 3 every weight is 50, above the highest roll of 49, so a
            // drop always passes this test. A weight of 0 passes only on roll 0.
            short drop = dropTypes[state][index];
            // override drops with event flags
            if (MainCanvas.handleEvent(22)) {
                // The first matching event replaces the table item, in the same order of priority
                // as the roll override above.
                drop = 20;
            } else if (MainCanvas.flags[23] == 2) {
                drop = 21;
            } else if (MainCanvas.flags[24] == 2) {
                drop = 22;
            }
            // Some item types need an event condition; a return here drops nothing and also skips
            // onAfterSpawn, while any other type passes straight through.
            switch (drop) {
                case 10:
                    if (!MainCanvas.handleEvent(6)) return;
                    break;
                case 11:
                    if (!MainCanvas.handleEvent(7)
                            && !MainCanvas.handleEvent(8)) return;
                    break;
                case 20:
                    // Item 20 is placed only while event 22 holds, and it then also sets
                    // MainCanvas.solo; items 21 and 22 follow the same pattern with events 23 and
                    // 24.
                    if (MainCanvas.handleEvent(22)) MainCanvas.solo = true;
                    else return;
                    break;
                case 21:
                    if (MainCanvas.handleEvent(23)) MainCanvas.solo = true;
                    else return;
                    break;
                case 22:
                    if (MainCanvas.handleEvent(24)) MainCanvas.solo = true;
                    else return;
                    break;
            }
            // The pickup appears at this character's map position, posX and posY.
            Pickup pickup = new Pickup(posX, posY, drop);
            // Added to the shared list that Pickup.drawItem later removes it from.
            MainCanvas.pickups.addElement(pickup);
        }
        // Runs after a failed roll as well as after a placed pickup, but not after any of the
        // early returns above.
        onAfterSpawn();
    }

    /** hook called after item spawn */
    protected void onAfterSpawn() {
    }

    /**
     * Converts map position to screen position; the short cast keeps only the low 16 bits of a
     * large difference.
     */
    private void updateScreenPos() {
        int scrollX = MainCanvas.camera.getScrollX();
        int scrollY = MainCanvas.camera.getScrollY();
        screenX = (short)(posX - scrollX);
        screenY = (short)(posY - scrollY);
    }

    public void init(byte facing, byte state, GameState loader) {
        // Related kinds share one resource. For example, state 4 opens "/npc2", and state 33 opens
        // "/npc30". Only the parameter is changed here; the character's own state is untouched.
        if(state >= 2 && state <= 5) {
            state = 2;
        } else if(state >= 30) {
            state = 30;
        }
        // The resource is opened before the search and closed on both exits, the reuse return and
        // the fresh load.
        loader.openResource("/npc" + state);
        Enumeration enumeration = MainCanvas.characters.elements();
        Character other;
        while(enumeration.hasMoreElements()) {
            other = (Character)enumeration.nextElement();
            // reuse the sprite of an already loaded npc of the same kind
            if(state == other.getState()
                    || state == 2
                            && other.getState() >= 2
                            && other.getState() <= 5
                    || state == 30
                            && other.getState() >= 30) {
                // Copies sprite data from an already loaded character whose state falls in the
                // same group, so its image is not loaded a second time.
                this.sprite = new SpriteSheet(other.sprite);
                this.sprite.loadFrom(other.sprite);
                loader.closeResource();
                return;
            }
        }

        // No match was found, so frames are built from the open resource and the image comes from
        // its entry 6.
        this.sprite = new SpriteSheet(loader, 0);
        this.sprite.setImage(loader.loadImage(6));
        loader.closeResource();
    }

    protected void setState(byte newState) {
        this.state = newState;
    }

    protected byte getState() {
        return this.state;
    }

    protected short getSpeed() {
        return this.moveSpeed;
    }

    /**
     * Moves first and tests afterwards: if the new spot is blocked in any of the three ways, the
     * step is undone and posX is unchanged.
     */
    public void moveForward() {
        this.posX += moveStep;
        if(this.isBlocked((byte) 10) || this.getBlockState() == 1
                || this.isBlockedAhead()) {
            this.posX -= moveStep;
        }

    }

    /**
     * Mirror of moveForward, with the same three checks and the same rollback.
     */
    protected void moveBackward() {
        this.posX -= moveStep;
        if(this.isBlocked((byte) 10) || this.getBlockState() == 1
                || this.isBlockedAhead()) {
            this.posX += moveStep;
        }

    }

    protected void walk() {
        // In state 10, with action at 2 or 3 and animFrame outside 1 to 4, the character
        // does not walk at all.
        if(this.state == 10 && (this.animFrame > 4
                || this.animFrame < 1)
                && (this.action == 2 || this.action == 3)) {
            return;
        }
        // The step goes in the facing direction. Block state 1 or isBlocked(10) undoes it, and
        // isBlockedAhead is tested only for state 11, after the first rollback has already run.
        if(this.facingRight) {
            // walking right
            this.posX += this.stepSize;
            if(this.getBlockState() == 1
                    || this.isBlocked((byte) 10)) {
                this.posX -= this.stepSize;
            }

            if(this.isBlockedAhead() && this.state == 11) {
                this.posX -= this.stepSize;
            }

            // lastScrollX holds the camera scroll, and its value is overwritten on every walk.
            this.lastScrollX = MainCanvas.camera.getScrollX();
            this.screenX = (short) (this.posX
                    - this.lastScrollX);
            return;
        }
        // walking left
        this.posX -= this.stepSize;
        if(this.getBlockState() == 1
                || this.isBlocked((byte) 10)) {
            this.posX += this.stepSize;
        }

        if(this.isBlockedAhead() && this.state == 11) {
            this.posX += this.stepSize;
        }

        this.lastScrollX = MainCanvas.camera.getScrollX();
        this.screenX = (short) (this.posX
                - this.lastScrollX);
    }

    /**
     * Moves against the facing direction. For example, facingRight with step 6 lowers posX by 6,
     * under the same rollback checks as walk.
     */
    protected void stepBy(int step) {
        if (facingRight) {
            // facing right
            this.posX -= step;
            if(this.getBlockState() == 1
                    || this.isBlocked((byte) 10)) {
                this.posX += step;
            }
            if(this.isBlockedAhead() && this.state == 11) {
                this.posX += step;
            }

            this.lastScrollX = MainCanvas.camera.getScrollX();
            this.screenX = (short) (this.posX
                    - this.lastScrollX);
        } else {
            // facing left
            this.posX += step;
            if(this.getBlockState() == 1
                    || this.isBlocked((byte) 10)) {
                this.posX -= step;
            }

            if(this.isBlockedAhead() && this.state == 11) {
                this.posX -= step;
            }

            this.lastScrollX = MainCanvas.camera.getScrollX();
            this.screenX = (short) (this.posX
                    - this.lastScrollX);
        }
    }

    protected boolean isGroundNpc() {
        // The listed action values count as not on the ground; any other value returns true.
        if (action == 20 || action == 21
                || action == 10 || action == 11
                || action == 66 || action == 67
                || action == 43 || action == 64 || action == 65
                || action == 44 || action == 45
                || action == 38 || action == 39
                || action == 4 || action == 5
                || action == 40 || action == 41 || action == 42) {
            return false;
        }
        return true;
    }

    /**
     * The target is not consulted. Example: with sightDelay 500 and lastSeenTime 1000, a call at
     * 1600 finds 600 > 500 and sets the flag; this method only ever sets it to true.
     */
    protected boolean canSee(Character target) {
        if(System.currentTimeMillis() - this.lastSeenTime
                > this.sightDelay) {
            this.canSee = true;
        }
        return this.canSee;
    }

    protected void setStunned(boolean value) {
        this.stunned = value;
    }

    protected boolean isStunned() {
        return this.stunned;
    }

    protected boolean updateStun() {
        if(this.stunned) {
            // The first call while stunned starts the clock, so the stun lasts stunDuration from
            // that call, not from setStunned.
            if(!this.stunStarted) {
                // start stun effect
                this.stunStarted = true;
                this.stunStartTime = System.currentTimeMillis();
            } else if(System.currentTimeMillis() - this.stunStartTime
                    > this.stunDuration) {
                // end stun effect
                this.stunned = false;
                this.stunStarted = false;
            }
            // True for every call while stunned, including the one that ends the stun. Example:
            // started at 1000, a call at 1401 sees 401 > 400, clears the flags and still returns
            // true; the next call returns false.
            return true;
        }
        return false;
    }

    protected boolean canAttack() {
        // Consumes readiness and stamps the time, so two calls in a row cannot both return true.
        if(this.attackReady) {
            this.attackReady = false;
            this.attackTime = System.currentTimeMillis();
            return true;
        }
        // Readiness comes back only on a later call. With attackCooldown 300 and an attack at
        // 1000, a call at 1350 re-arms and returns false, and the following call returns true.
        if(System.currentTimeMillis() - this.attackTime
                > this.attackCooldown) {
            this.attackReady = true;
        }
        return false;
    }

    protected boolean isOnScreen(int padding) {
        // Screen coordinates are compared with the camera map width and height widened by padding
        // on every side; draw passes 30.
        if(this.screenX >= -padding
                && this.screenX <= MainCanvas.camera.getMapWidth() + padding
                && this.screenY >= -padding
                && this.screenY <= MainCanvas.camera.getMapHeight()
                        + padding) {
            return true;
        }
        return false;
    }

    public void draw(Graphics graphics) {
        this.updateScreenPos();
        this.updateAnimation();
        // frameCount is read once, from the animation index current at the first draw.
        if(!this.spriteLoaded) {
            this.frameCount = (byte) this.sprite.frames[this.animIndex].length;
            this.spriteLoaded = true;
        }

        if(this.isOnScreen(30)) {
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // States 10 and up, except 14 and 31, get a fixed shadow ellipse 30 wide and 10 high,
            // centred on screenX. States 14, 31, 0, 2, 4 and 7 use placeShadow, and all other
            // states get no shadow.
            if(this.state >= 10 && this.state != 14
                    && this.state != 31) {
                // Vertical shadow offset from screenY: -3 by default, 1 for states 16 and 18, -5
                // for 19, and 0 for 37.
                int shadowOffset = -3;
                if(this.state == 16) {
                    shadowOffset = 1;
                } else if(this.state == 18) {
                    shadowOffset = 1;
                } else if(this.state == 19) {
                    shadowOffset = -5;
                } else if(this.state == 37) {
                    shadowOffset = 0;
                }

                graphics.setClip(0, 0, MainCanvas.screenWidth,
                        MainCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillArc(
                        this.screenX + LevelScreen.shakeX - 15,
                        this.screenY + LevelScreen.shakeY + shadowOffset, 30, 10, 0, 360);
            } else if(this.state == 14 || this.state == 31
                    || this.state == 0 || this.state == 2
                    || this.state == 4
                    || this.state == 7) {
                // These states draw their shadow at shadowY instead of screenY.
                this.placeShadow();
                graphics.setClip(0, 0, MainCanvas.screenWidth,
                        MainCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillArc(
                        this.screenX + LevelScreen.shakeX - 15,
                        this.shadowY + LevelScreen.shakeY, 30, 10, 0, 360);
            }

            // The sprite, like the shadow, is drawn only while isOnScreen passes.
            this.sprite.draw(this.screenX + LevelScreen.shakeX,
                    this.screenY + LevelScreen.shakeY,
                    this.animIndex, this.animFrame, this.transform, graphics);
        }

        // Called outside the on-screen test, so markers are attempted even when the body is
        // culled.
        this.drawEffect();
    }

    protected void drawEffect() {
        // Markers exist only for states 31 to 36 and sit 6 pixels below the top of the sprite
        // height.
        if(this.state >= 31 && this.state <= 36) {
            // The state matching the current city bobs, raised by tickCount. For example,
            // cityIndex 2 selects state 33, and the other states draw their markers still.
            if(this.state == MainCanvas.cityIndex + 31) {
                if(this.markerLeft) {
                    MainCanvas.drawHudLeft(
                            this.screenX + LevelScreen.shakeX,
                            this.screenY + LevelScreen.shakeY
                                    - this.height + 6
                    - MainCanvas.tickCount);
                }

                if(this.markerRight) {
                    MainCanvas.drawHudRight(
                            this.screenX + LevelScreen.shakeX,
                            this.screenY + LevelScreen.shakeY
                                    - this.height + 6
                    - MainCanvas.tickCount);
                }
            } else {
                if(this.markerLeft) {
                    MainCanvas.drawHudLeft(
                            this.screenX + LevelScreen.shakeX,
                            this.screenY + LevelScreen.shakeY
                                    - this.height + 6);
                }

                if(this.markerRight) {
                    MainCanvas.drawHudRight(
                            this.screenX + LevelScreen.shakeX,
                            this.screenY + LevelScreen.shakeY
                                    - this.height + 6);
                }
            }
        }
    }

    protected abstract boolean checkTarget();

    protected abstract void updateAi();

    protected abstract void attackPlayer();
}
