/*
 * STAND-IN for the MOGA controller SDK (a device, not rebuilt here): hears the controller's events.
 */
package com.bda.controller;

public interface ControllerListener {
    void onKeyEvent(KeyEvent event);

    void onMotionEvent(MotionEvent event);

    void onStateEvent(StateEvent event);
}
