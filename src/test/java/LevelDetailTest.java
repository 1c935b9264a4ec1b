/*
 * Checks level details through the running game: lamp markers, the arena countdown, the foreground
 * layer and where spawnEntity places characters. Each test calls Game.level, which resets the
 * shared state and loads the level, then drives ticks and paints and reads pixels from the painted
 * image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelDetailTest {

    /**
     * The yellow of the HUD triangles.
     */
    static final int ARROW = 0xffff00;

    /** Sets the player on the ground at x, runs a tick and paints with tickCount at 3. */
    static Image playerAt(int x) {
        MainCanvas.player.posX = (short) x;
        // The ground y where the lamp stands on level 7.
        MainCanvas.player.posY = 355;
        Game.canvas.tick();
        // Set after the tick, because tick advances tickCount.
        MainCanvas.tickCount = 3;
        return Game.paint();
    }

    @Test
    public void lampsMarkThePlayerBesideThemAndTheCityLampBobs() throws Exception {
        Game.level(7);
        Character lamp = Game.character(1); // state 32 at (168, 355), 32 px high
        // 30 px left of the lamp at 168, inside the 32 px reach; 198 is 30 px right, 260 is 92 px
        // right and out of reach.
        Image frame = playerAt(138); // on its left
        // 6 px below the top of the 32 px lamp, where the triangles sit.
        int x = lamp.screenX, y = lamp.screenY - 32 + 6;
        assertTrue(lamp.markerLeft && !lamp.markerRight);
        assertEquals(ARROW, Game.pixel(frame, x - 3, y));
        assertTrue(Game.pixel(frame, x - 3, y - 3) != ARROW); // not the city's lamp: no bob
        frame = playerAt(198); // on its right
        x = lamp.screenX;
        assertTrue(lamp.markerRight && !lamp.markerLeft);
        assertEquals(ARROW, Game.pixel(frame, x + 3, y));
        assertTrue(Game.pixel(frame, x - 3, y) != ARROW);
        MainCanvas.cityIndex = 1;
        frame = playerAt(138);
        // With cityIndex 1 and tickCount 3 the marker is drawn 3 px higher.
        assertEquals(ARROW, Game.pixel(frame, lamp.screenX - 3, y - 3)); // moves up with tickCount
        frame = playerAt(260); // out of reach
        assertFalse(lamp.markerLeft || lamp.markerRight);
        assertTrue(Game.pixel(frame, lamp.screenX + 3, y) != ARROW);
    }

    static boolean countdownShown() {
        Image frame = Game.paint();
        for (int y = 45; y < 75; y++) {
            for (int x = 60; x < 116; x++) {
                // Masking off blue accepts any pixel with full red and no green.
                if ((Game.pixel(frame, x, y) & 0xffff00) == 0xff0000) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void arenaCountdownShowsWhileRunningAndNotQueued() throws Exception {
        Game.level(11);
        assertFalse(countdownShown());
        // A running busyTimer shows the countdown on level 11; arenaQueued hides it; on level 0 it
        // never shows.
        MainCanvas.busyTimer = 5;
        assertTrue(countdownShown());
        MainCanvas.arenaQueued = true;
        assertFalse(countdownShown());
        Game.level(0);
        MainCanvas.busyTimer = 5;
        assertFalse(countdownShown());
    }

    @Test
    public void foregroundLayerOnlyAboveLevelFour() throws Exception {
        Game.level(0);
        int x = 60 - MainCanvas.camera.scrollX, y = 330 - MainCanvas.camera.scrollY;
        assertTrue(Game.pixel(Game.paint(), x, y) != 0x303030);
        // The level number changes without loadLevel, so only the check on the level number
        // differs.
        LevelScreen.level = 5; // level 0's layers stay loaded
        assertEquals(0x303030, Game.pixel(Game.paint(), x, y));
    }

    @Test
    public void spawnEntityPlacesByPixelOrTileAndFixesFacing() throws Exception {
        Game.level(5);
        LevelScreen camera = MainCanvas.camera;
        camera.spawnEntity(100, 200, 10, 1, (byte) 0x0a);
        Character spawned = (Character) MainCanvas.characters.lastElement();
        assertEquals(100, spawned.posX);
        assertEquals(200, spawned.posY);
        assertSame(Game.character(3).sprite.frames, spawned.sprite.frames); // its kind's sheet
        assertEquals(0x0a, LevelScreen.lastSpawnType);
        // Type 1 takes tile units: column 5 gives 5*16+8 = 88, row 10 gives 10*16+19 = 179.
        camera.spawnEntity(5, 10, 0x0b, 1, (byte) 1);
        spawned = (Character) MainCanvas.characters.lastElement();
        assertEquals(5 * 16 + 8, spawned.posX);
        assertEquals(10 * 16 + 19, spawned.posY);
        assertEquals(3, spawned.facing); // state 0x0b on levels 5-6
        assertEquals(1, LevelScreen.lastSpawnType);
        Game.level(8);
        // On level 8 the same spawn keeps facing 1.
        camera.spawnEntity(5, 10, 0x0b, 1, (byte) 1);
        assertEquals(1, ((Character) MainCanvas.characters.lastElement()).facing);
    }
}
