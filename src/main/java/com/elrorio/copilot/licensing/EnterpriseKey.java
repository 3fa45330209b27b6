package com.elrorio.copilot.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.elrorio.copilot.CommonCopilotActivity;
import com.elrorio.copilot.R;
import com.elrorio.copilot.log.ALKLog;
import com.elrorio.copilot.util.MediaState;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the enterprise key for the current package to a plaintext file "ek.txt" in
 * copilot/save/ on external storage. Errors are shown in a dialog on the UI thread.
 */
public class EnterpriseKey {
	/**
	 * If true, setEnterpriseKey writes the enterprise key file
	 */
	public static boolean useEnterpriseKey = true;
	private static final String KEY_NA_FULL = "<ENTERPRISE_KEY_NA_FULL>";
	private static final String KEY_EU_MAJOR = "<ENTERPRISE_KEY_EU_MAJOR>";
	private static final String KEY_EU_FULL = "<ENTERPRISE_KEY_EU_FULL>";
	private static final String KEY_EVERYTHING = "<ENTERPRISE_KEY_EVERYTHING>";
	private static final String TAG = "CoPilot EnterpriseKey";
	
	private static final int SHOW_ERROR = 3;
	private static Handler extractionHandler;
	private static boolean setupCalled = false;
	private static AlertDialog errorDialog = null;
	
	/**
	 * This method must be called in the UI thread before setEnterpriseKey is invoked
	 */
	public static void setupUIThread(final CommonCopilotActivity activity) {
		createErrorDialog(activity);
		setupHandler();
		setupCalled = true;
	}
	
	/**
	 * Creates the error alert dialog used if needs be
	 * 
	 * @param activity
	 */
	private static void createErrorDialog(final Activity activity) {
		errorDialog = new AlertDialog.Builder(activity)
		.create();
		errorDialog.setTitle(R.string.Error);
		errorDialog.setMessage(activity.getResources().getText(R.string.AnErrorOccurredCreatingEnterpriseKey));
		errorDialog.setButton(activity.getResources().getText(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				});
	}
	
	/**
	 * Creates the handler that the background thread can use to send messages to the UI 
	 * thread, displaying its error dialog.
	 */
	private static void setupHandler() {
		extractionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case SHOW_ERROR:
					if(msg.obj instanceof CharSequence[]) {
						CharSequence[] sa = (CharSequence[]) msg.obj;
                        errorDialog.setTitle(sa[0]);
                        errorDialog.setMessage(sa[1]);
					}
					else {
					    errorDialog.setMessage((CharSequence)msg.obj);
					}
					errorDialog.show();
					break;
				default:
					/* do nothing */
				}
			}
		};
	}
	
	/**
	 * Writes the enterprise key for this package to copilot/save/ek.txt on external storage,
	 * unless that file already exists.
	 * 
	 * @throws IOException
	 */
	public static void setEnterpriseKey(CommonCopilotActivity activity) throws IOException {
		if(!setupCalled) {
			extractionHandler.obtainMessage(SHOW_ERROR, new CharSequence[] {"Programmer Error", "Programmer did not call setupUIThread before extractAssets!"}).sendToTarget();
			throw new IOException("Programmer Error: Call setupUIThread before extractAssets!");
		}
		
		if(!useEnterpriseKey) return;
        
        CharSequence[] errorMessage = MediaState.getExternalStorageState(activity);
        if(errorMessage != null) {
            // something is wrong with the external storage; notify the user
            extractionHandler.obtainMessage(SHOW_ERROR, errorMessage).sendToTarget();
            return;
        }
        
        String packageName = activity.getPackageName();
        String KEY = null;
        
		ALKLog.v("CoPilot", "Package name is "+ packageName);
		
        if(packageName.endsWith("full")) {
            if(packageName.endsWith("na.full")) {
                KEY = KEY_EVERYTHING;
            }
            else if(packageName.endsWith("eu.full")) {
                KEY = KEY_EVERYTHING;
            }
        }
        else if(packageName.endsWith("major")) {
            if(packageName.endsWith("eu.major")) {
                KEY = KEY_EVERYTHING;
            }
        }
		else if(packageName.equals("com.elrorio.copilot")){
			KEY = KEY_EVERYTHING;
		}
        
        if(KEY == null) {
            extractionHandler.obtainMessage(SHOW_ERROR, 
                    new CharSequence[] {"Programmer Error", "Unknown key for "+packageName}) .sendToTarget();
            throw new IOException("Programmer Error: Unknown key for "+packageName);
        }
		
		try {
			File copilotSDDir = new File(Environment.getExternalStorageDirectory(), "copilot");
			File saveDir = new File(copilotSDDir, "save");
			if(!saveDir.exists()) {
				if(!saveDir.mkdirs()) {
					throw new IOException("Could not create "+ saveDir.getAbsolutePath());
				}
			}
			
			File keyFile = new File(saveDir, "ek.txt");
			
			if(!keyFile.exists()) {
    			
                FileWriter writer = new FileWriter( keyFile );
    			
				writer.write(KEY);
				writer.write('\n');
				writer.flush();
				writer.close();
				ALKLog.v(TAG, "Finished writing enterprise key");
			}
		}
		catch(IOException ex) {
			extractionHandler.obtainMessage(SHOW_ERROR, "Error extracting enterprise key:\n"+ex.getMessage()).sendToTarget();
			throw(ex);
		}
		
		return;
	}
}
