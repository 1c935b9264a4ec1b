import javax.microedition.lcdui.Graphics;

/** Drawing helpers and the log. */
public class Draw {

    public static void log(String message) {
        System.out.println(message);
    }

    /** Fills the box with a vertical blend from top to bottom. */
    public static void fillGradient(int top, int bottom, int x, int y, int w, int h, Graphics g) {
        // Each row blends the blue, green and red channels on their own; bits above red are
        // dropped. With h 4, a channel going from 0 to 255 gives 0, 63, 127, 191, so the bottom
        // colour itself is never drawn.
        for (int i = 0; i < h; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = top >> shift & 0xff, to = bottom >> shift & 0xff;
                color |= (from + (to - from) * i / h) << shift;
            }
            g.setColor(color);
            g.fillRect(x, y + i, w, 1);
        }
    }

    /** Draws the number centred on x with its top at y. */
    public static void drawNumber(int color, int x, int y, int value, Graphics g) {
        g.setColor(color);
        g.drawString(String.valueOf(value), x, y, Graphics.TOP | Graphics.HCENTER);
    }
}
