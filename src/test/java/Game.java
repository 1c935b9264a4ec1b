import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game once per JVM in the headless host, stops its loop and drives the canvas. */
class Game {

    static MainCanvas canvas;

    static MainCanvas boot() throws InterruptedException {
        if (canvas == null) {
            // With the system class loader the MIDlet shares the test's classes, so the cast below
            // works and the static fields the tests read are the game's own.
            Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
            // startApp has run and the loop is going; the display shows the canvas a little later
            GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            // Stops the loop thread, so only the tests call tick and no two ticks run at once.
            midlet.pauseApp();
            // Waits up to 100 × 20 ms = 2 s for the display to take the canvas.
            for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
                Thread.sleep(20);
            }
            canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
            canvas.serviceRepaints(); // the host paints what the loop asked for before tests draw
        }
        return canvas;
    }

    /** Boots, clears the event state, the bag and the keys, loads the level and runs a few ticks. */
    static MainCanvas level(int level) throws InterruptedException {
        boot();
        // Static fields outlive each test, so every one starts from this state.
        MainCanvas.flags = new byte[32];
        MainCanvas.isBusy = MainCanvas.overlayOpen = MainCanvas.arenaQueued = false;
        MainCanvas.busyTimer = MainCanvas.heldKeys = MainCanvas.cityIndex = MainCanvas.tickCount = 0;
        MainCanvas.inventory = new Board();
        LevelScreen.level = (byte) level;
        canvas.loadLevel();
        for (int i = 0; i < 12; i++) { // the camera comes down to the player
            canvas.tick();
        }
        return canvas;
    }

    static void hold(int gameAction) {
        // The key code is taken from the game action, so keyPressed maps it back to the same bit.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    static Character character(int index) {
        return (Character) MainCanvas.characters.elementAt(index);
    }

    static Image paint() {
        // Paints into an off-screen image of screen size so that pixels can be read back.
        Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so that plain RGB values compare.
        return rgb[0] & 0xffffff;
    }
}
