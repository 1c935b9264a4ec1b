/*
 * Checks level loading and movement through the static state that MainCanvas, LevelScreen and the
 * Game helpers share: every test first calls Game.level, then reads the collision grid, character
 * list, player and camera that the load left behind. Because the state is static, each test sets
 * it up again before asserting, and the walking test advances the game one canvas.tick at a time
 * while keys are held.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelTest {

    @Test
    public void everyLevelLoadsItsGridLayersAndCharacters() throws Exception {
        // Expected character counts indexed by level number, so entry 9 (16) is level 9's count
        // before the flag change further down.
        int[] characters = {2, 2, 3, 2, 4, 5, 4, 8, 2, 16, 14, 1, 10, 10, 13};
        for (int level = 0; level < 15; level++) {
            Game.level(level);
            assertEquals(24, MainCanvas.camera.collisionMap.length);
            assertEquals(characters[level], MainCanvas.characters.size());
            assertTrue(MainCanvas.player.getBlockState() > 1); // ground or platform
            // Expected colour at (100, 2) of a painted frame: levels 0 and 7 share one value, 5
            // and 6 another, 11 its own, and every other level zero.
            int background = level == 0 || level == 7 ? 0xcdfaf9
                    : level == 5 || level == 6 ? 0x4b5242 : level == 11 ? 0x72764f : 0;
            assertEquals("level " + level, background, Game.pixel(Game.paint(), 100, 2));
        }
        // level 9's state-7 record only while event 9 is under way
        Game.level(9);
        // With flag 9 at 2, reloading entities adds one record, so the count goes from 16 to 17
        // and the new character at index 16 is in state 7.
        MainCanvas.flags[9] = 2;
        MainCanvas.camera.loadEntities(new game.engine.res.GameState());
        assertEquals(17, MainCanvas.characters.size());
        assertEquals(7, Game.character(16).getState());
    }

    @Test
    public void levelWithoutMapLogsAndLeavesNoGrid() throws Exception {
        Game.level(0);
        // No map is loaded for level 15, so loadMap leaves collisionMap null.
        LevelScreen.level = 15;
        MainCanvas.camera.loadMap(new game.engine.res.GameState());
        assertNull(MainCanvas.camera.collisionMap);
    }

    @Test
    public void sameKindSharesSheet() throws Exception {
        Game.level(2);
        // assertSame checks identity, so level 2's two characters must hold the very same frames
        // array, while level 1's must hold different ones.
        assertSame(Game.character(0).sprite.frames, Game.character(1).sprite.frames);
        Game.level(1);
        assertNotSame(Game.character(0).sprite.frames, Game.character(1).sprite.frames);
    }

    @Test
    public void walkingStopsAtWallsCameraFollowsAndRightEndLoadsNextLevel() throws Exception {
        MainCanvas canvas = Game.level(0);
        Game.hold(Canvas.LEFT);
        for (int i = 0; i < 10; i++) {
            canvas.tick();
        }
        // After ten ticks holding left, the player stops at x 16 and goes no further.
        assertEquals(16, MainCanvas.player.posX);
        Game.release(Canvas.LEFT);
        Game.hold(Canvas.RIGHT);
        int maxScroll = MainCanvas.camera.getMapWidth() - MainCanvas.screenWidth;
        int ticks = 0;
        // The 200-tick bound makes a player who never reaches the right end fail the level
        // assertion instead of looping forever.
        while (LevelScreen.level == 0 && ticks++ < 200) {
            canvas.tick();
            assertTrue(MainCanvas.camera.scrollX >= 0 && MainCanvas.camera.scrollX <= maxScroll);
            // At x 400 the camera must have scrolled enough to keep the player strictly inside the
            // screen width.
            if (MainCanvas.player.posX == 400) {
                int onScreen = MainCanvas.player.posX - MainCanvas.camera.scrollX;
                assertTrue(onScreen > 0 && onScreen < MainCanvas.screenWidth);
            }
        }
        // Reaching the right end loads level 1 with the player back at x 24 and the camera reset
        // to scroll 0.
        assertEquals(1, LevelScreen.level);
        assertEquals(24, MainCanvas.player.posX);
        assertEquals(0, MainCanvas.camera.scrollX);
        // after the last level comes the first
        Game.level(14);
        // Placing the player 24 short of the map width puts them at the right end, so a single
        // tick is enough to move on.
        MainCanvas.player.posX = (short) (MainCanvas.camera.getMapWidth() - 24);
        canvas.tick();
        assertEquals(0, LevelScreen.level);
    }
}
