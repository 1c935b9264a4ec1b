import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * These tests share the game's static state. Each starts with Game.level, which resets it.
 */
public class CombatTest {

    /** A Random whose nextInt() is always value: the drop roll is value % 50, the entry value % n. */
    static Random fixed(final int value) {
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /** Spawns a character of the state at dx px from the player, as the game's scripts do. */
    static Enemy spawn(int state, int dx) {
        Player player = MainCanvas.player;
        // Spawn type 0 places the character at map pixels, as enemyInSightWalksUpAndStrikes shows.
        MainCanvas.camera.spawnEntity(player.posX + dx, player.posY, state, 1, (byte) 0);
        // spawnEntity appends, so the new character is the last element.
        return (Enemy) MainCanvas.characters.lastElement();
    }

    /** Kills a character of the state with the random fixed at value; returns the pickups left. */
    static int dropsOf(int state, int value) {
        MainCanvas.pickups.removeAllElements();
        Character.random = fixed(value);
        Enemy enemy = spawn(state, 60);
        enemy.hitPoints = 0;
        // With no hit points the first updateAi takes the death branch.
        enemy.updateAi();
        // A dying character leaves the list whether or not it drops anything.
        assertFalse(MainCanvas.characters.contains(enemy));
        return MainCanvas.pickups.size();
    }

    /** Puts a pickup of the type under the player, holds DOWN and draws; true when it was taken. */
    static boolean collect(int type) {
        Player player = MainCanvas.player;
        Pickup pickup = new Pickup(player.posX, player.posY, (short) type);
        MainCanvas.pickups.addElement(pickup);
        // The tick puts the player into its pick-up action; the pickup is taken during the paint
        // that follows.
        Game.hold(Canvas.DOWN);
        Game.canvas.tick();
        Game.paint();
        // Released so that later ticks do not keep picking up.
        Game.release(Canvas.DOWN);
        return !MainCanvas.pickups.contains(pickup);
    }

    @Test
    public void strikesKillACharacterThatDropsAPickup() throws Exception {
        MainCanvas canvas = Game.level(0);
        MainCanvas.characters.removeAllElements();
        // The seed makes the drop the same on every run.
        Character.random = new Random(7);
        Enemy enemy = spawn(3, 20); // state 3 always drops item 0 or 3
        Game.hold(Canvas.FIRE);
        assertEquals(100, enemy.hitPoints);
        canvas.tick();
        // One strike takes 25 of the 100 hit points.
        assertEquals(75, enemy.hitPoints);
        assertTrue(enemy.isStunned());
        // Spawned 20 px ahead, plus 8 px of knock-back.
        assertEquals(MainCanvas.player.posX + 28, enemy.posX); // knocked back
        // The stun ends by elapsed time, as the stun test shows, so the sleep lets it run out. The
        // loop is capped at 100 ticks.
        for (int i = 0; i < 100 && MainCanvas.characters.contains(enemy); i++) {
            canvas.tick();
            Thread.sleep(80);
        }
        assertTrue(enemy.dying);
        assertEquals(1, MainCanvas.pickups.size());
        assertEquals(enemy.posX, ((Pickup) MainCanvas.pickups.elementAt(0)).posX);
    }

    @Test
    public void stateWithoutDropsDiesWithoutOne() throws Exception {
        MainCanvas canvas = Game.level(0);
        Character plain = Game.character(1); // state 0: an empty row of dropTypes
        plain.hitPoints = 0;
        // Run through tick so that death is handled in the normal update pass.
        canvas.tick();
        assertFalse(MainCanvas.characters.contains(plain));
        assertEquals(0, MainCanvas.pickups.size());
    }

    @Test
    public void dropRulesFollowWeightsAndEvents() throws Exception {
        Game.level(1);
        // state 10 drops items 10, 11, 12, 20, 13 by entry, with weights 40, 40, 5, 40, 5
        assertEquals(0, dropsOf(10, 0)); // item 10 waits for event 6
        MainCanvas.flags[6] = 2;
        assertEquals(1, dropsOf(10, 0));
        assertEquals(0, dropsOf(10, 1)); // item 11 waits for event 7 or 8
        MainCanvas.flags[8] = 2;
        assertEquals(1, dropsOf(10, 1));
        assertEquals(0, dropsOf(10, 41)); // a roll of 41 misses weight 40
        assertEquals(0, dropsOf(10, 3)); // item 20 waits for event 22
        assertFalse(MainCanvas.solo);
        MainCanvas.flags[22] = 2; // forces the roll and item 20, and turns solo on
        assertEquals(1, dropsOf(10, 49));
        assertTrue(MainCanvas.solo);
        assertEquals(0, dropsOf(12, 0)); // states 12-14 never drop
    }

    @Test
    public void stunLastsItsDurationAndStopsTheCharacter() throws Exception {
        Game.level(0);
        Enemy enemy = spawn(3, 60);
        // The 150 ms sleep below outlasts this duration.
        enemy.stunDuration = 100;
        enemy.setStunned(true);
        short x = enemy.posX;
        enemy.updateAi(); // the first call starts the stun
        enemy.updateAi(); // a first stun does not end on the next call
        assertTrue(enemy.isStunned());
        assertEquals(x, enemy.posX);
        Thread.sleep(150);
        assertTrue(enemy.updateStun()); // ends, and this call still counts
        assertFalse(enemy.isStunned());
        enemy.updateAi();
        // Once the stun is over it takes one 4 px step toward the player on its left.
        assertEquals(x - 4, enemy.posX);
    }

    @Test
    public void enemyInSightWalksUpAndStrikes() throws Exception {
        Game.level(0);
        MainCanvas.characters.removeAllElements();
        Player player = MainCanvas.player;
        Enemy enemy = spawn(3, 120); // out of sight: stands
        assertEquals(player.posX + 120, enemy.posX);
        // At 60 px it is within the 96 px sight range but beyond the 24 px strike range, so it
        // walks.
        enemy.posX = (short) (player.posX + 60);
        enemy.updateAi();
        assertEquals(player.posX + 56, enemy.posX);
        // Action 2, plus 1 for facing left.
        assertEquals(3, enemy.action); // walks, facing left
        // At 20 px it is within 24 px, so it strikes.
        enemy.posX = (short) (player.posX + 20);
        enemy.updateAi();
        assertEquals(10, player.flash);
        assertTrue(MainCanvas.camera.shaking);
        Image frame = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Each render applies one offset pair. After five renders the shake is over at 0, 0.
        int[][] shake = {{-4, 2}, {0, -2}, {-2, 2}, {0, -2}, {0, 0}};
        for (int i = 0; i < shake.length; i++) {
            MainCanvas.camera.render(frame.getGraphics());
            assertEquals(shake[i][0], LevelScreen.shakeX);
            assertEquals(shake[i][1], LevelScreen.shakeY);
        }
        assertFalse(MainCanvas.camera.shaking);
    }

    @Test
    public void pickupFallsAndDownCollectsIt() throws Exception {
        Game.level(0);
        Player player = MainCanvas.player;
        Pickup pickup = new Pickup(player.posX, player.posY, (short) 3);
        MainCanvas.pickups.addElement(pickup);
        for (int i = 0; i < 6; i++) {
            Game.paint();
        }
        // The ground row starts at 17 * 16 = 272.
        assertEquals(271, pickup.posY); // on the ground row, which starts at 272
        assertTrue(MainCanvas.pickups.contains(pickup));
        Game.hold(Canvas.DOWN);
        Game.canvas.tick();
        Game.paint();
        assertFalse(MainCanvas.pickups.contains(pickup));
        // Herb is names[3].
        assertEquals("获得:Herb", MainCanvas.message);
        Board.InventoryItem item = (Board.InventoryItem) MainCanvas.inventory.items.elementAt(0);
        assertEquals(3, item.type);
        assertEquals(1, item.level);
    }

    @Test
    public void itemsStackByTypeAndAFullBagRefusesTheRest() throws Exception {
        Game.level(0);
        Board bag = MainCanvas.inventory;
        assertTrue(collect(3));
        assertTrue(collect(3));
        // A type-10 entry already at level 5, so the next type 10 opens a new entry.
        bag.addItem((short) 10, 5);
        assertTrue(collect(10)); // type 10 stacks only below level 5
        assertTrue(collect(7));
        assertTrue(collect(7)); // type 7 never stacks
        // The entries are 3 (level 2), 10 (level 5), 10, 7 and 7.
        assertEquals(5, bag.items.size());
        assertEquals(2, ((Board.InventoryItem) bag.items.elementAt(0)).level);
        // Three more entries reach the capacity of 8.
        for (int type = 12; type < 15; type++) {
            bag.addItem((short) type, 1);
        }
        assertFalse(collect(8)); // the bag is full
        assertEquals("背包已满", MainCanvas.message);
        MainCanvas.message = "-";
        // While the box is open, a refused pickup does not replace the message.
        Game.hold(Canvas.DOWN);
        Game.canvas.tick();
        MainCanvas.overlayOpen = true;
        Game.paint(); // shown once while the box is open
        assertEquals("-", MainCanvas.message);
        // The refused pickup is still on the level, so it is cleared before the next collect.
        MainCanvas.pickups.removeAllElements();
        assertTrue(collect(3)); // but what stacks still goes in
        assertEquals(3, ((Board.InventoryItem) bag.items.elementAt(0)).level);
        assertEquals(8, bag.items.size());
    }

    @Test
    public void pickupBlinksThenExpires() throws Exception {
        Game.level(0);
        MainCanvas.isBusy = true;
        MainCanvas.busyTimer = 5;
        Pickup pickup = new Pickup((short) 100, MainCanvas.player.posY, (short) 0);
        MainCanvas.pickups.addElement(pickup);
        // A point that the pickup's sprite covers in 0xff4040.
        int x = 100 - MainCanvas.camera.scrollX, y = 266 - MainCanvas.camera.scrollY;
        // Each paint ages the pickup by one. After age 90 it is shown only on even ages. The first
        // ages, while it falls, are not checked.
        for (int age = 0; age <= 100; age++) {
            boolean shown = Game.pixel(Game.paint(), x, y) == 0xff4040;
            if (age > 90) {
                assertEquals("age " + age, age % 2 == 0, shown);
            } else if (age > 5) {
                assertTrue(shown);
            }
        }
        MainCanvas.busyTimer = 6;
        Game.paint();
        assertFalse(MainCanvas.pickups.contains(pickup));
        assertEquals(8, MainCanvas.busyTimer); // the busy sequence does not wait for it
    }

    @Test
    public void busyPickupClampsThePlayerOnce() throws Exception {
        Game.level(0);
        MainCanvas.isBusy = true;
        MainCanvas.busyTimer = 6;
        Player player = MainCanvas.player;
        player.startFlash((byte) 10);
        MainCanvas.pickups.addElement(new Pickup(player.posX, player.posY, (short) 0));
        Game.paint();
        // One paint at timer 6 moves the player to x 180, clears its flash, shows the pick-up hint
        // and advances the timer.
        assertEquals(180, player.posX);
        assertEquals(0, player.flash);
        assertEquals("按下键拾取物品", MainCanvas.message);
        assertEquals(7, MainCanvas.busyTimer);
    }
}
