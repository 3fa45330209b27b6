/*
 * Loads the app's native shared library and then serves as the Java side that the library is
 * initialised with. The constructor either loads the library straight from the app's private files
 * directory or first copies it there from a "copilot" folder on external storage. It then calls
 * native init with the display size and two storage paths, and records the results in isLoaded and
 * initCalled. Any failure is stored as a title/message pair and posted to the activity's GUI
 * handler as CLOSE_COPILOT_DIALOG. Other code reaches the instance through the static getNativeApp
 * and must check initCalled before calling the static native methods.
 */
package com.elrorio.copilot;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;

import com.elrorio.copilot.contacts.Contact;
import com.elrorio.copilot.gsm.SmsHandler;
import com.elrorio.copilot.log.ALKLog;
import com.elrorio.copilot.util.IntegerStringPair;
import com.elrorio.copilot.util.MediaState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeApp {

    // Set to true when the library is finished loading
    private boolean isLoaded = false;

    // Set true after init called within the native lib
    private boolean initCalled = false;

    // Log tag
    private static final String JNI = "Copilot JNI";

    /**
     * Static and shared by every instance; each constructor call replaces it. Nearly every
     * instance method dereferences it, so nothing here works before a constructor has run.
     */
    private static CommonCopilotActivity activity = null;

    /**
     * Null until the first constructor call, then the most recently constructed instance.
     * NativeRenderer and PowerLevelManager check it is non-null and initCalled() before calling
     * native methods.
     */
    private static NativeApp mNativeApp = null;

    // Set to true when playSound is completed in separate thread
    public static volatile boolean donePlaying = false;

    /**
     * Implemented in the loaded native library, so it can only be called after a successful load.
     */
    public static native int exitApp();

    // check if this android device has telephony
    public boolean hasTelephony() {
        // PHONE_TYPE_NONE means the device has no telephony radio, so a Wi-Fi-only tablet returns
        // false.
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A two-element [title, message] array, or null until an error is recorded. Only the latest
     * error survives, because each createErrorMessage replaces the whole array.
     */
    private CharSequence[] errorMessages = null;

    /**
     * Constructor performs loading and initialisation of the native lib
     * 
     * @param _activity
     *            The parent activity
     */
    public NativeApp(CommonCopilotActivity _activity) {
        // Both statics are assigned before loading because copySharedLibrary and loadSharedLibrary
        // read the static activity rather than their parameter.
        activity = _activity;
        mNativeApp = this;
        Handler guiHandler = activity.getHandler();

        ALKLog.i(JNI, "NativeApp loading thread started");

        // The flag picks the load path: load the library already in the files directory, or copy
        // it from external storage first. copySharedLibrary sets isLoaded itself.
        if (Copilot.OTA_SHARED_LIB_DOWNLOAD) {
            try {
                isLoaded = loadSharedLibrary(activity);
            } catch (UnsatisfiedLinkError ule) {
                createErrorMessage("Invalid Library", activity.getResources().getText(R.string.InvalidLibraryDesc));
            }
        } else {
            copySharedLibrary(activity);
        }

        if (isLoaded) {
            // When performInit() is false the library stays loaded but init never runs. initCalled
            // stays false, so callers that check it skip all native calls.
            if (activity.performInit()) {
                ALKLog.v(JNI, "Calling init");
                try {
                    Display d = activity.mWindowManager.getDefaultDisplay();
                    int width = d.getWidth();
                    int height = d.getHeight();
                    String appPath = activity.getFilesDir().getAbsolutePath();
                    String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/copilot";

                    // The activity is passed as the object handed to the native side. Width and
                    // height come from the default display at this moment.
                    long ret = init(activity, width, height, appPath, storagePath);
                    // A non-zero result is turned into UnsatisfiedLinkError so that one catch
                    // handles both a missing native entry point and a failed init.
                    if (ret != 0) {
                        throw new UnsatisfiedLinkError("return from init was " + ret);
                    }

                    initCalled = true;
                    ALKLog.v(JNI, "Init call finished");
                } catch (UnsatisfiedLinkError exp) {
                    ALKLog.e(JNI, "Exception calling init", exp);
                    // Reset so that isLibraryLoaded() reports false after a failed init, even
                    // though System.load succeeded.
                    isLoaded = false;

                    createErrorMessage("Invalid Library", "Copilot's code cannot be loaded by the system.");
                    Message m = new Message();
                    m.what = CommonCopilotActivity.CLOSE_COPILOT_DIALOG;
                    m.obj = errorMessages;
                    // The GUI handler shows the stored [title, message] pair; this overwrites any
                    // message recorded earlier during loading.
                    guiHandler.sendMessage(m);
                }
            } else {
                initCalled = false;
            }
        } else {
            ALKLog.e(JNI, "Library not loaded");
            Message m = new Message();
            m.what = CommonCopilotActivity.CLOSE_COPILOT_DIALOG;
            m.obj = errorMessages;
            guiHandler.sendMessage(m);
        }
    }

    /**
     * Copies the shared library to internal storage from the SD card, if needed
     */
    private void copySharedLibrary(CommonCopilotActivity c) {

        // Guards against copying and loading twice when the library is already loaded in this
        // instance.
        if (isLoaded) {
            ALKLog.d(JNI, "Library already loaded, returning");
            return;
        }

        // A non-null result means external storage is unusable, and the array is used directly as
        // the [title, message] pair.
        CharSequence ret[] = MediaState.getExternalStorageState(c);

        if (ret != null) {
            createErrorMessage(ret[0], ret[1]);
        } else {

            File copilotDir = new File(Environment.getExternalStorageDirectory(), "copilot");

            if (copilotDir == null || !copilotDir.exists()) {
                createErrorMessage(activity.getResources().getText(R.string.Error), activity.getResources().getText(R.string.CannotFindCoPilotsFiles));
            } else {
                String libName = activity.getLibName();
                // The source and destination share the library name: the destination is in the
                // private files directory and the source is in the external "copilot" folder.
                File outputFile = new File(c.getFilesDir(), libName);
                File inputFile = new File(copilotDir, libName);

                if (outputFile.exists()) {
                    ALKLog.v(JNI, "inFile  age is " + inputFile.lastModified() + ", length is " + inputFile.length());
                    ALKLog.v(JNI, "outFile age is " + outputFile.lastModified() + ", length is " + outputFile.length());
                }

                // The copy step can only be skipped when a copy already exists in the files
                // directory; when neither file exists there is nothing to load.
                if (!outputFile.exists() && !inputFile.exists()) {
                    ALKLog.e(JNI, inputFile.getAbsolutePath() + " does not exist");

                    createErrorMessage(activity.getResources().getText(R.string.Error),
                                activity.getResources().getText(R.string.CannotFindCoPilotsFiles));
                } else {
                    try {
                        // && binds tighter than ||, so the copy happens when there is no
                        // destination file, or when the source exists and the destination is older
                        // or differs in length. For example, a 1200-byte source over a 1000-byte
                        // copy is recopied. A missing source with an existing copy skips the copy
                        // and loads the existing file.
                        if (!outputFile.exists() || inputFile.exists()
                                    && (outputFile.lastModified() < inputFile.lastModified() || outputFile.length() != inputFile.length())) {
                            ALKLog.d(JNI, "Copying new output file");
                            InputStream is = new BufferedInputStream(new FileInputStream(inputFile), 16384);
                            // openFileOutput with MODE_PRIVATE writes into getFilesDir(), which is
                            // the same path as outputFile, so the later load finds the new copy.
                            BufferedOutputStream bos = new BufferedOutputStream(c.openFileOutput(libName, Context.MODE_PRIVATE), 16384);

                            byte[] bytes = new byte[16384];
                            int readz;
                            // Doubles keep the percentage division fractional; integer division
                            // would give 0 until the copy finished.
                            double count = 0;
                            double total = inputFile.length();
                            long lastUpdate = System.currentTimeMillis();

                            Handler updateHandler = c.getHandler();

                            try {
                                while (((readz = is.read(bytes)) >= 0)) {
                                    bos.write(bytes, 0, readz);
                                    count += readz;
                                    long now = System.currentTimeMillis();
                                    // Progress messages are throttled to at most one every 200 ms.
                                    // For example, 4 MB copied of 8 MB reports half of
                                    // PROGBAR_MAX.
                                    if (now - lastUpdate > 200) {
                                        int percent = (int) (count / total * CommonCopilotActivity.PROGBAR_MAX);
                                        updateHandler.obtainMessage(CommonCopilotActivity.UPDATE_PROGBAR, percent, 0).sendToTarget();
                                        lastUpdate = now;
                                    }
                                }

                                bos.flush();
                            } finally {
                                bos.close();
                                is.close();
                            }

                            // give the copy the same timestamp as the source file
                            outputFile.setLastModified(inputFile.lastModified());

                            // Sent once after the loop, separately from the throttled progress
                            // updates.
                            updateHandler.obtainMessage(CommonCopilotActivity.UPDATE_PROGBAR, 1001, 0).sendToTarget();
                            ALKLog.d(JNI, "Copy completed");
                        } else {
                            ALKLog.d(JNI, "Outfile already exists and is not older, not copying");
                        }

                        // Runs whether or not a copy was made. A link error thrown here is caught
                        // below, not by the IOException handler.
                        isLoaded = loadSharedLibrary(c);

                    } catch (IOException ex) {
                        ALKLog.e(JNI, "IO Exception trying to copy copilot", ex);
                        // This can be because there is not enough room on the
                        // device. Try to let the user know about it.

                        createErrorMessage(activity.getResources().getText(R.string.ErrorCopying),
                                    activity.getResources().getText(R.string.AnErrorOccurredInstallingCoPilotsFiles));
                        // delete the file, if not enough space it won't copy
                        // all of the bytes and attempt is not useful
                        try {
                            // A partial copy is removed so the next start sees no destination file
                            // and copies again from scratch.
                            if (outputFile.exists()) {
                                outputFile.delete();
                            }

                            // Replaces the message set just above with one that adds the
                            // out-of-space text, once the delete has not thrown.
                            createErrorMessage(activity.getResources().getText(R.string.ErrorCopying),
                                        activity.getResources().getText(R.string.AnErrorOccurredInstallingCoPilotsFiles) + " "
                                                    + activity.getResources().getText(R.string.YouAreOutOfSpace));

                        } catch (Exception e) {
                            ALKLog.e(JNI, "Exception trying to delete output file!!!");
                            createErrorMessage(activity.getResources().getText(R.string.ErrorCopying),
                                        activity.getResources().getText(R.string.AnErrorOccurredInstallingCoPilotsFiles) + " "
                                                    + activity.getResources().getText(R.string.UnableToDeleteIntermediate));
                        }
                    } catch (UnsatisfiedLinkError ule) {
                        ALKLog.e(JNI, "WARNING: Could not load " + libName, ule);

                        createErrorMessage("Invalid Library", activity.getResources().getText(R.string.InvalidLibraryDesc));

                    } catch (SecurityException se) {
                        ALKLog.e(JNI, "WARNING: Could not load " + libName, se);

                        createErrorMessage("Security Exception", activity.getResources().getText(R.string.SecurityExceptionDesc));
                    }
                }
            }
        }
    }

    /**
     * Loads the shared library
     * 
     * @param c
     *            The parent context to load
     */
    public boolean loadSharedLibrary(CommonCopilotActivity c) {
        // Reads the name from the static activity, not from c; both refer to the constructor's
        // activity in the calls shown.
        String libName = activity.getLibName();
        boolean ret = false;
        File outputFile = new File(c.getFilesDir(), libName);

        // The external storage check runs first even though the library sits in internal storage;
        // if it reports a problem, nothing is loaded.
        CharSequence r[] = MediaState.getExternalStorageState(c);
        if (r != null) {
            createErrorMessage(r[0], r[1]);
        } else if (outputFile.exists()) {
            try {
                ALKLog.d(JNI, "Trying to load " + libName);
                // System.load requires an absolute path, unlike System.loadLibrary, which takes a
                // bare name.
                System.load(outputFile.getAbsolutePath());
                ALKLog.d(JNI, "Success loading " + libName);
                ret = true;
            } catch (UnsatisfiedLinkError ex) {
                ALKLog.e(JNI, "UnsatisfiedLinkError loading " + libName);
                // Rethrown after logging so each caller records its own error message.
                throw ex;
            }
        }

        return ret;
    }

    /**
     * A new array is built on every call, so a pair already attached to a sent Message is never
     * changed later.
     */
    public void createErrorMessage(CharSequence title, CharSequence errorMessage) {
        errorMessages = new CharSequence[2];
        errorMessages[0] = title;
        errorMessages[1] = errorMessage;
    }

    public static NativeApp getNativeApp() {
        return mNativeApp;
    }

    public boolean isLibraryLoaded() {
        return isLoaded;
    }

    public boolean initCalled() {
        return initCalled;
    }

    /**
     * Exits Android's Copilot which kills the activity, and possibly the whole application
     */
    public void exitAndroidApp() {
        activity.finish();
    }

    /**
     * Gets the current volume
     */
    public int getVolume() {
        return activity.getVolume();
    }
    
    /**
     * Sets the current volume
     */
    public void setVolume(int volume) {
        activity.setVolume(volume);
    }

    public void vibrate(int vibrateType) {
        activity.vibrate(vibrateType);
    }

    public void stopVibrate() {
        activity.stopVibrate();
    }

    /**
     * Places the current CoPilot activity in the background and switches to the home screen
     */
    public void minimize() {

        // The notification is set up before switching away, so the running activity is only moved
        // to the background, not finished.
        activity.setUpNotification(true);

        // ACTION_MAIN with CATEGORY_HOME brings the launcher to the front.
        Intent in = new Intent(Intent.ACTION_MAIN);
        in.addCategory(Intent.CATEGORY_HOME);

        activity.startActivity(in);
    }

    /**
     * Calls the given phone number
     * 
     * @param number
     *            The number to call
     */
    public void callPhoneNumber(String number) {
        // ACTION_CALL dials at once rather than opening the dialer, and needs the CALL_PHONE
        // permission. Uri.fromParts escapes the number as the scheme-specific part.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));

        activity.startActivity(callIntent);
    }

    public static native void silence(boolean silence);
    
    /**
     * The trailing numbers give each parameter's position in the argument list.
     */
    public static native void updateLocation(double longitude, // 0
                double latitude,                              // 1
                double altitude,                              // 2
                float speed,                                  // 3
                float bearing,                                // 4
                float accuracy,                               // 5
                long time,                                    // 6
                int gpsStatus);                               // 7

    /**
     * Returns 0 on success; the constructor treats any other value as a failure.
     */
    private native long init(Object myObject, int width, int height, String homeDir, String sdCardPath);

    public static native int sendEvent(long type, long code, long x, long y, boolean screenTouch);

    public static native void lowMem();

    public static native void sizeChanged(int width, int height, boolean redraw);

    public static native boolean SetSurface(Surface _surface, int width, int height);
    
    public static native void DestroySurface();
    
    public static native void activateScreen();

    public static native void deactivateScreen();

    public static native void setPowerLevel(int powerLevel);

    public boolean sendSMS(String[] numbers, String msg) {
        SmsHandler handler = SmsHandler.getHandler(activity);
        return handler.sendMessage(numbers, msg);
    }

    /**
     * Reuses the CLOSE_COPILOT_DIALOG path with a caller-supplied pair. bExit false tells the
     * activity to carry on after the box closes.
     */
    public void messageScreen(String msg, String title, boolean bExit) {
        Handler guiHandler = activity.getHandler();

        createErrorMessage(title, msg);
        activity.bContinueAfterMessageBox = !bExit;

        Message m = new Message();
        m.what = CommonCopilotActivity.CLOSE_COPILOT_DIALOG;
        m.obj = errorMessages;

        guiHandler.sendMessage(m);
    }

    public void setBacklight(boolean bOn) {
        activity.setBacklight(bOn);
    }

    public Contact[] getAllContacts() {
        return Contact.getAllContacts(activity);
    }

    public int getAddressTypes(int id){
        return Contact.getAddressTypes(activity,id);
    }

    public IntegerStringPair[] getAddresses(int id){
        return Contact.getAddresses(activity,id);
    }

    public String getMobileNumber(int id){
        return Contact.getMobileNumber(activity,id);
    }
    
    public String getIMEI() {
        TelephonyManager TM = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return TM.getDeviceId();
    }

    public String getCameraDirectory() {
        // Only the file path and MIME type columns are fetched, over every image on external
        // storage.
        String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };

        String path = null;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = activity.getContentResolver().query(uri, proj, // Which columns to return
                    null, // WHERE clause; which rows to return (all rows)
                    null, // WHERE clause selection arguments (none)
                    null); // Order-by clause

        if (cursor != null) {

            // getColumnIndexOrThrow throws IllegalArgumentException instead of returning -1 for a
            // missing column.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int mime_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);

            if (cursor.moveToFirst()) {

                do {

                    // With no sort order, the first JPEG in the provider's default order decides
                    // the directory. For example, "/sdcard/DCIM/Camera/a.jpg" gives
                    // "/sdcard/DCIM/Camera/", keeping the trailing slash.
                    if ("image/jpeg".equals(cursor.getString(mime_index))) {

                        String fullPath = cursor.getString(column_index);
                        path = fullPath.substring(0, fullPath.lastIndexOf("/") + 1);
                        break;
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Null when the query returns no cursor or there is no JPEG row.
        return path;
    }

    public void playSound(String filename, boolean async) {
        // A new player is created on each call; SpeechCallback releases it when playback
        // completes.
        MediaPlayer mp = new MediaPlayer();
        SpeechCallback cb = new SpeechCallback(async);

        mp.setOnCompletionListener(cb);
        mp.reset();

        try {
            mp.setDataSource(filename);
            mp.prepare();
        } catch (IOException ex) {
            ALKLog.e(JNI, "IOException trying to play sound: ", ex);
            // On failure the player is released here and the method returns at once, even for a
            // synchronous call.
            mp.release();
            return;
        }

        mp.start();

        if (!async) {
            // A synchronous call polls every 50 ms until SpeechCallback sets the shared static
            // flag, and interrupts do not end the wait.
            while (!donePlaying) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }

            // Cleared so the next synchronous call waits for its own completion.
            donePlaying = false;
        }
    }

    public String getAPKVersion() {
        return activity.getAPKVersionName();
    }

    public int getScreenOrientation() {
        // Returns the requested orientation, which may differ from what the display currently
        // shows.
        return activity.getRequestedOrientation();
    }

    public int setScreenOrientation(int orientation, boolean waitForUpdate) {
        int actualOrientation = activity.getRequestedOrientation();
        ALKLog.v(JNI, "setScreenOrientation was passed " + orientation + ", is currently " + actualOrientation + ", waiting for update: " + waitForUpdate);
        // With waitForUpdate, NativeRenderer blocks for up to one second until the resulting
        // surface change has called sizeChanged.
        if (actualOrientation != orientation) {
            if (waitForUpdate) {
                NativeRenderer.setOrientationSynchronous(activity, orientation);
            } else {
                activity.setRequestedOrientation(orientation);
            }
            // Read back from the activity, so the caller gets whatever request actually took
            // effect.
            actualOrientation = activity.getRequestedOrientation();
        }
        return actualOrientation;
    }

    public boolean isWifiConnected() {
        return activity.isWifiConnected();
    }

    public void showWifiSettingsActivity() {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
    /**
     * Posts the URL in the device web browser
     */
    public void openInBrowser(String url) {

        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the URL, the failure is only logged and the caller is not
            // told.
            ALKLog.w(JNI, "Cannot start browser for: " + url);
        }
    }
}
