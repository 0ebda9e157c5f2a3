package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyInput {
    
    /**
     * Maps the device's left and right navigation keys, -3 and -4 on most handsets and
     * MicroEmulator's devices, to keypad 4 and keypad 6, so both scroll the same way.
     * Any other code is returned unchanged.
     */
    public static int mapKey(final int keyCode) {
        switch (keyCode) {
            case -3: {
                return Canvas.KEY_NUM4;
            }
            case -4: {
                return Canvas.KEY_NUM6;
            }
        }
        return keyCode;
    }
}
