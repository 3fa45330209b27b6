package com.elrorio.copilot;

import android.os.Message;

import com.elrorio.copilot.licensing.EnterpriseKey;
import com.elrorio.copilot.log.ALKLog;
import com.elrorio.copilot.util.AssetExtraction;

import java.io.IOException;

public class StartupThread extends Thread {

    private final CommonCopilotActivity activity;
        
    public StartupThread(CommonCopilotActivity c) {
        activity = c;

        AssetExtraction.setupUIThread(c);
        EnterpriseKey.setupUIThread(c);
    }

    /**
     * Actually does the asset extraction and intermediate copying of data
     */
    @Override
    public void run() {
        try {
            AssetExtraction.extractAssets(activity);
            AssetExtraction.extractNomediaFile(activity);

            // Sets up the enterprise key
            EnterpriseKey.setEnterpriseKey(activity);

            NativeApp app = new NativeApp(activity);

            // If this is false we got some kind of fatal error while trying to init
            if (!app.initCalled())
                return;

        } catch (IOException ex) {
            ALKLog.e("StartupThread", "IOException running startup thread:", ex);

            return;
        }

        // Tell the client there were no exceptions while setting up
        Message.obtain(activity.getHandler(), CommonCopilotActivity.INITIALIZE_COPILOT_APP).sendToTarget();
    }
}
