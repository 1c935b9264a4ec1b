/*
 * Boots the game and checks that it opens on level 0 with its grid, two characters at fixed
 * positions and the player on ground, then ticks until the camera settles and samples two painted
 * pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsLevelZero() throws Exception {
        Game.boot();
        assertEquals(0, LevelScreen.level);
        assertEquals(24, MainCanvas.camera.collisionMap.length);
        assertEquals(2, MainCanvas.characters.size());
        assertEquals(184, Game.character(0).posX);
        assertEquals(195, Game.character(0).posY);
        assertEquals(584, Game.character(1).posX);
        assertEquals(275, Game.character(1).posY);
        assertEquals(24, MainCanvas.player.posX);
        assertEquals(2, MainCanvas.player.getBlockState());
        for (int i = 0; i < 12; i++) { // the camera comes down to the player
            Game.canvas.tick();
        }
        assertEquals(24, MainCanvas.player.posX);
        javax.microedition.lcdui.Image frame = Game.paint();
        assertEquals(0xcdfaf9, Game.pixel(frame, 100, 2));
        // layer 6 shows the ground row of the grid
        assertEquals(0x3a7a2a, Game.pixel(frame, 100, 17 * 16 + 4 - MainCanvas.camera.scrollY));
    }
}
