import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the host starts: it shows the game screen and runs its loop. */
public class GameMIDlet extends MIDlet {

    private MainCanvas canvas;

    protected void startApp() {
        // startApp runs again after pauseApp, so the one canvas is kept and only its loop is
        // restarted.
        if (canvas == null) {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        // stop joins the loop thread, so this returns after the last tick.
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
