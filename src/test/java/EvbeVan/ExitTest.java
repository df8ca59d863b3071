package EvbeVan;

import static EvbeVan.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void job02Exit() {
        TysonBoxingCanvas game = game();
        press(SOFT_LEFT, 16);
        press(SOFT_LEFT, 2);
        press(SOFT_LEFT, 16);
        assertSame(TysonBoxingCanvas.midlet, MIDletBridge.getCurrentMIDlet());
        press(SOFT_RIGHT);
        // The phone takes the game off and shows its own list of programs again
        for (int tries = 0; tries < 100 && MIDletBridge.getCurrentMIDlet() == TysonBoxingCanvas.midlet; tries++) {
            sleep(20);
        }
        assertNotSame(TysonBoxingCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
