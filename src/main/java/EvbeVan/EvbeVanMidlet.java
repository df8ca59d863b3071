package EvbeVan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. It builds the game canvas once and runs its loop on a thread of
 * its own; after a pause it only shows the canvas again.
 */
public class EvbeVanMidlet extends MIDlet {

    public TysonBoxingCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new TysonBoxingCanvas(this);
            canvas.loadResources();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        TysonBoxingCanvas.stopSound();
    }

    /**
     * Called when the player confirms leaving from the main menu: the game ends.
     */
    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
