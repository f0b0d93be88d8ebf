/*
 * STAND-IN for the MOGA controller SDK (a device, not rebuilt here). The controller binds to the
 * pivot app's service; once bound it reports its connection to the listener. The device's events
 * arrive through dispatchEvent, which keeps each key's last action and posts the event to the
 * listener on its handler.
 */
package com.bda.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseIntArray;

public final class Controller {
    private final Context context;
    private final SparseIntArray keyActions = new SparseIntArray();
    private ControllerListener listener;
    private Handler handler;
    // Read and set by reflection in MogaBinder
    private boolean mIsBound;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dispatchEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dispatchEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_DISCONNECTED));
        }
    };

    private Controller(Context context) {
        this.context = context;
    }

    public static Controller getInstance(Context context) {
        return new Controller(context);
    }

    /** Binds to the pivot service the way older Android versions allow. */
    public boolean init() {
        if (!mIsBound) {
            mIsBound = context.bindService(new Intent(IControllerService.class.getName()),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        return mIsBound;
    }

    public void exit() {
        if (mIsBound) {
            context.unbindService(mServiceConnection);
            mIsBound = false;
        }
        listener = null;
    }

    public void onResume() {
        // the pivot app keeps the connection; nothing to tell it here
    }

    public void onPause() {
        // the pivot app keeps the connection; nothing to tell it here
    }

    public void setListener(ControllerListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    /** The key's last action: KeyEvent.ACTION_DOWN while held, ACTION_UP otherwise. */
    public int getKeyCode(int keyCode) {
        return keyActions.get(keyCode, KeyEvent.ACTION_UP);
    }

    /** An event of the device: KeyEvent, MotionEvent or StateEvent. */
    public void dispatchEvent(final Object event) {
        if (event instanceof KeyEvent) {
            keyActions.put(((KeyEvent) event).getKeyCode(), ((KeyEvent) event).getAction());
        }
        final ControllerListener target = listener;
        if (target == null) {
            return; // setListener hands in the listener and its handler together
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                if (event instanceof KeyEvent) {
                    target.onKeyEvent((KeyEvent) event);
                } else if (event instanceof MotionEvent) {
                    target.onMotionEvent((MotionEvent) event);
                } else if (event instanceof StateEvent) {
                    target.onStateEvent((StateEvent) event);
                }
            }
        };
        handler.post(delivery);
    }
}
