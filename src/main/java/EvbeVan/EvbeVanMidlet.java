package EvbeVan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. It builds the game canvas once and runs its loop on a thread of
 * its own; after a pause it only shows the canvas again.
 */
public class EvbeVanMidlet extends MIDlet {

    public TysonBoxingCanvas display;

    protected void startApp() {
        if (display == null) {
            display = new TysonBoxingCanvas(this);
            display.loadResources();
            Display.getDisplay(this).setCurrent(display);
            new Thread(display).start();
        } else {
            Display.getDisplay(this).setCurrent(display);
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
    public void showMainMenu() {
        destroyApp(true);
        notifyDestroyed();
    }
}
