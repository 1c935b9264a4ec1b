/*
 * A game screen that runs its own loop thread: each pass calls tick, asks for a repaint, then
 * sleeps 80 ms. tick moves the player, then every other character over a snapshot of the list,
 * lets the camera follow, and advances the level at the map's right edge. Shared state lives in
 * static fields, so other classes reach the camera, player, lists, flags and held keys through
 * this class. Key events set and clear bits in heldKeys, which Player reads on each tick. The
 * constructor must read the item sheet and create the player and camera before loadLevel runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.engine.res.GameState;
import game.engine.res.SpriteSheet;

/** The game screen: its loop, the shared game state, the message box and the keys. */
public class MainCanvas extends Canvas implements Runnable {

    static int screenWidth, screenHeight;
    static LevelScreen camera;
    static Player player;
    static Vector pickups = new Vector();
    static Vector characters = new Vector();
    /** event progress; 2 = under way */
    static byte[] flags = new byte[32];
    static boolean solo, isBusy, arenaQueued, overlayOpen;
    static int busyTimer;
    static int cityIndex;
    /** cycles 0-3 */
    static int tickCount;
    static SpriteSheet itemSheet;
    static Board inventory = new Board();
    /** a bit per held game action */
    static int heldKeys;

    /**
     * The Graphics of the paint in progress; it is set at the start of paint, so the HUD helpers
     * draw into the current frame only while paint runs.
     */
    private static Graphics frameGraphics;
    static String message;
    /**
     * Text by id for showDialog; only ids 1 and 11 are set.
     */
    private static final String[] messages = new String[12];
    static {
        messages[1] = "背包已满";
        messages[11] = "按下键拾取物品";
    }

    private final GameState game = new GameState();
    private Thread thread;
    private volatile boolean running;

    public MainCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The pack stays open until the sheet (entry 0) and its image (entry 6) are read;
        // closeResource then drops its entries.
        game.openResource("/item");
        itemSheet = new SpriteSheet(game, 0);
        itemSheet.setImage(game.loadImage(6));
        game.closeResource();
        player = new Player();
        player.init((byte) 0, player.getState(), game);
        camera = new LevelScreen();
        // Needs camera, because loadLevel and placeShadow read its map.
        loadLevel();
    }

    /** Loads LevelScreen.level and sets the player on the ground at the left. */
    void loadLevel() {
        pickups.removeAllElements();
        camera.release();
        camera.loadMap(game);
        camera.loadEntities(game);
        camera.scrollX = 0;
        player.posX = 24;
        // With the feet at y 0, placeShadow scans from the top row down.
        player.posY = 0;
        player.placeShadow(); // shadowY: the first cell below that is not air
        // shadowY is a screen y, so adding scrollY back gives the map y; the feet go 3 px into the
        // first solid cell, e.g. a cell row at 272 gives 275.
        player.posY = (short) (player.shadowY + camera.getScrollY() + 3);
    }

    /**
     * Any value other than 2, including the default 0, gives false; ids outside 0-31 throw.
     */
    public static boolean handleEvent(int id) {
        return flags[id] == 2;
    }

    public static void drawHudLeft(int x, int y) {
        // A yellow triangle 6 px wide and 8 px tall with its tip 4 px left of x.
        frameGraphics.setColor(0xffff00);
        frameGraphics.fillTriangle(x - 4, y, x + 2, y - 4, x + 2, y + 4);
    }

    public static void drawHudRight(int x, int y) {
        frameGraphics.setColor(0xffff00);
        frameGraphics.fillTriangle(x + 4, y, x - 2, y - 4, x - 2, y + 4);
    }

    /** Opens the message box with the text, or with message id when text is null. */
    public static void showDialog(byte type, byte id, String text) {
        message = text != null ? text : messages[id];
        overlayOpen = true;
    }

    void start() {
        // Set before the thread starts; volatile, so the loop sees the write from stop.
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /** Stops the loop and waits for its last tick. */
    void stop() {
        running = false;
        try {
            // Waits out the current pass, including its sleep of up to 80 ms.
            thread.join();
        } catch (InterruptedException e) {
        }
    }

    public void run() {
        while (running) {
            tick();
            // repaint only queues the paint, so paint can run on the host's thread while the next
            // tick runs.
            repaint();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
    }

    /** A copy to walk through while updates add to or remove from the list. */
    private static Object[] copyOf(Vector list) {
        Object[] copy = new Object[list.size()];
        // Elements added after this copy wait for the next pass.
        list.copyInto(copy);
        return copy;
    }

    void tick() {
        // Wraps 3 back to 0.
        tickCount = (tickCount + 1) % 4;
        // The player moves first, so the camera follows its new position in this same tick.
        player.updateAi();
        Object[] updated = copyOf(characters);
        for (int i = 0; i < updated.length; i++) {
            ((Character) updated[i]).updateAi();
        }
        camera.updateBounds(0, camera.getMapWidth() - screenWidth);
        camera.followTarget(player.posX, player.posY, player.facingRight);
        if (player.posX >= camera.getMapWidth() - 24) {
            // Levels run 0 to 14 and then start again at 0; the level must change before loadLevel
            // reads it.
            LevelScreen.level = (byte) (LevelScreen.level == 14 ? 0 : LevelScreen.level + 1);
            loadLevel();
        }
    }

    protected void paint(Graphics g) {
        frameGraphics = g;
        // Later draws cover earlier ones: map, characters, player, pickups, foreground, then the
        // message box.
        camera.render(g);
        Object[] drawn = copyOf(characters);
        for (int i = 0; i < drawn.length; i++) {
            ((Character) drawn[i]).draw(g);
        }
        player.draw(g);
        drawn = copyOf(pickups);
        for (int i = 0; i < drawn.length; i++) {
            ((Pickup) drawn[i]).drawItem(g);
        }
        camera.renderForeground(g);
        if (overlayOpen) {
            // Full-screen clip, so the box is drawn whole whatever clip the earlier drawing left.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x202040);
            g.fillRect(4, screenHeight - 40, screenWidth - 8, 36);
            g.setColor(0xffffff);
            g.drawString(message, screenWidth / 2, screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        // Any key closes the box, even one with no game action.
        overlayOpen = false;
        // getGameAction gives 0 for keys without one, so those set bit 0; FIRE (8) sets bit 8.
        heldKeys |= 1 << getGameAction(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // If two keys map to one action, releasing either clears the bit.
        heldKeys &= ~(1 << getGameAction(keyCode));
    }
}
