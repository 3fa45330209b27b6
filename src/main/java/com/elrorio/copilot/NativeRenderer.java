/*
 * Gives the native renderer its drawing surface and forwards the surface lifecycle to the native
 * library. The first surfaceCreated sends SHOW_SPLASH_SCREEN to the activity's handler; later
 * creations pass the Surface to SetSurface. Changes call sizeChanged, and destruction calls
 * DestroySurface, but only after native init has run. setOrientationSynchronous and surfaceChanged
 * coordinate through synchronizeObject and the synchronous flag.
 */
package com.elrorio.copilot;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elrorio.copilot.log.ALKLog;

public class NativeRenderer extends SurfaceView implements
            SurfaceHolder.Callback {

    // Guards the synchronous orientation change between the
    // requesting thread and the surface callbacks.
    private static Object synchronizeObject = new Object();

    public static final String LOG = "NativeRenderer";

    /**
     * True only while setOrientationSynchronous waits; the next surfaceChanged clears it.
     */
    public static boolean synchronous = false;

    private SurfaceHolder mHolder;
    // Set once the first surfaceCreated has sent the startup message
    private boolean setOnce = false;

    public NativeRenderer(Context context) {
        super(context);

        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        ALKLog.i(LOG, "surfaceChanged");

        NativeApp app = NativeApp.getNativeApp();
        // No native call is made until native init has run.
        if (app != null && app.initCalled()) {

            if (synchronous) {
                synchronized (synchronizeObject) {
                    synchronous = false;
                    ALKLog.v(LOG, "calling sizeChanged with " + width + ", " + height + ", false");
                    // redraw is false on the synchronous path, while the waiting thread still
                    // holds control.
                    NativeApp.sizeChanged(width, height, false);

                    // Wakes setOrientationSynchronous before its one-second timeout.
                    synchronizeObject.notifyAll();
                }
            }
            else {
                ALKLog.v(LOG, "calling sizeChanged with " + width + ", " + height + ", true");
                NativeApp.sizeChanged(width, height, true);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        ALKLog.i(LOG, "surfaceCreated");
        if (!setOnce) {
            Handler h = Copilot.getCopilot().getHandler();
            h.sendEmptyMessage(CommonCopilotActivity.SHOW_SPLASH_SCREEN);
            setOnce = true;
        } else {
            // The view's current width and height are passed along with the new surface.
            boolean ret = NativeApp.SetSurface(holder.getSurface(), this.getWidth(), this.getHeight());
            ALKLog.i(LOG, "NativeApp.SetSurface returned " + ret);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ALKLog.i(LOG, "surfaceDestroyed");

        if (NativeApp.getNativeApp() != null && NativeApp.getNativeApp().initCalled())
            NativeApp.DestroySurface();
    }

    /**
     * Requested orientation change but request it in a synchronized manner.
     * 
     * @param activity
     *            The associated activity
     * @param requestedOrientation
     *            The orientation to request
     */
    public static void setOrientationSynchronous(Activity activity, int requestedOrientation) {
        // Returning early avoids a full one-second wait for a surface change that would never
        // come.
        if (activity.getRequestedOrientation() == requestedOrientation) {
            return;
        }

        ALKLog.v(NativeRenderer.LOG, "setOrientationSynchronous start");

        synchronized (synchronizeObject) {
            // Set while holding the lock, so surfaceChanged cannot take the synchronous path
            // before the orientation request is made.
            NativeRenderer.synchronous = true;

            activity.setRequestedOrientation(requestedOrientation);

            // wait for a bit of time then timeout
            // in case no resize event arrives for the orientation change
            try {
                // wait releases the monitor, so surfaceChanged can enter its synchronized block
                // and notify.
                synchronizeObject.wait(1000);
            }
            catch (InterruptedException e) {
            }
            // Cleared here as well, for the case where the wait timed out with no surface change.
            NativeRenderer.synchronous = false;
        }
        ALKLog.v(NativeRenderer.LOG, "setOrientationSynchronous finish");
    }

}
