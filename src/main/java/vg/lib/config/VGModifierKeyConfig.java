/*
 * Holds a single shared instance. Its constructor registers a global AWT listener when the class
 * loads. Every key, mouse or mouse-motion event overwrites all three flags from its own modifier
 * state, and the getters return the latest values.
 */
package vg.lib.config;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.InputEvent;

/**
 * Live state of the modifier keys in the running program, taken from every key and mouse event
 * that it dispatches.
 */
public class VGModifierKeyConfig {

    private static final VGModifierKeyConfig INSTANCE = new VGModifierKeyConfig();

    /**
     * The flags are volatile because the listener writes them during event dispatch while callers
     * may read them from other threads.
     */
    private volatile boolean ctrlPressed;
    private volatile boolean shiftPressed;
    private volatile boolean commandPressed;

    private VGModifierKeyConfig() {
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event instanceof InputEvent inputEvent) {
                ctrlPressed = inputEvent.isControlDown();
                shiftPressed = inputEvent.isShiftDown();
                // Meta is the modifier reported for the Command key.
                commandPressed = inputEvent.isMetaDown();
            }
        }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public static VGModifierKeyConfig getInstance() {
        return INSTANCE;
    }

    public boolean isCtrlPressed() {
        return ctrlPressed;
    }

    public boolean isShiftPressed() {
        return shiftPressed;
    }

    public boolean isCommandPressed() {
        return commandPressed;
    }
}
