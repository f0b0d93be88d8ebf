/*
 * STAND-IN for the MOGA controller SDK (a device, not rebuilt here): a change of the controller's
 * state, such as its connection (state 1) going down (action 0) or up (action 1).
 */
package com.bda.controller;

public final class StateEvent {
    public static final int STATE_CONNECTION = 1;
    public static final int ACTION_DISCONNECTED = 0;
    public static final int ACTION_CONNECTED = 1;

    private final int state;
    private final int action;

    public StateEvent(int state, int action) {
        this.state = state;
        this.action = action;
    }

    public int getState() {
        return state;
    }

    public int getAction() {
        return action;
    }
}
