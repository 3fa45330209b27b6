/*
 * Handles an incoming intent URI: it shows the splash view, then reads the URI's host and path and
 * acts on them. Host "setdata" with a path of key=value pairs joined by '&' is the only supported
 * form, and of its keys only productkey does anything, by having ProductKey write the key file.
 * Each outcome ends in a dialog: errors and no-op requests get a single OK button that finishes
 * the activity, while a successful change offers to start Copilot or quit.
 */
package com.elrorio.copilot.uri;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elrorio.copilot.CoPilot_Splash_View;
import com.elrorio.copilot.CommonCopilotActivity;
import com.elrorio.copilot.Copilot;
import com.elrorio.copilot.R;
import com.elrorio.copilot.log.ALKLog;

import java.util.ArrayList;
import java.util.Hashtable;

public class CopilotURIHandlerActivity extends CommonCopilotActivity {

    private static String TAG = "CopilotURIHandler";
    
    private static final String SET_DATA = "setdata";
    private static final String PRODUCTKEY = "productkey";
    
	@Override
	public void setBacklight(boolean backlight) {
		// does nothing on this activity
		return;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The splash view stays behind whichever dialog parseUri shows; the activity has no other
		// UI.
		this.setContentView(new CoPilot_Splash_View(this));
		
		Intent i = this.getIntent();
		Uri data = i.getData();
		
		if(data != null) {
            ALKLog.v(TAG, "Parsing data: "+ data.toString());
		    parseUri(data);
		}
		else {
		    ALKLog.e(TAG, "No data in calling intent");
		    createKillerDialog(getResources().getText(R.string.Error), getResources().getText(R.string.NoUriPassedError));
		}
	}

    private void parseUri(Uri data) {
        String host = data.getHost();
        String path = data.getPath();
        // strip leading slashes and backslashes from path
        if(path != null && path.length() > 0) {
            // Strips every leading '/' or '\', so "//productkey=X" and "/productkey=X" both become
            // "productkey=X" before splitting.
            while(path.length() > 0 && (path.charAt(0) == '\\' || path.charAt(0) == '/')) {
                path = path.substring(1);
            }
        }
        
        if(host == null) {
            ALKLog.e(TAG, "Incomplete uri: "+ data.toString());
            createKillerDialog(getResources().getText(R.string.Error), String.format(getResources().getText(R.string.IncompleteUriError).toString(), data.toString()));
        }
        else if(host.equals(SET_DATA)) {
            Hashtable<String, String> keyValues = new Hashtable<String, String>();
            // Example: path "/productkey=ABCDE-12345-FGHIJ-67890-KLMNO&x=1" arrives here as two
            // elements and yields a map with keys productkey and x; an empty path gives one empty
            // element, which has no '=' and is reported as incomplete.
            String[] elements = path.split("&");
            for(String element : elements) {
                // Only the first '=' splits, so "a=b=c" maps key "a" to "b=c"; a repeated key
                // keeps its last value.
                int ix = element.indexOf('=');
                if(ix > -1) {
                    String key = element.substring(0, ix);
                    String value = element.substring(ix+1, element.length());

                    keyValues.put(key, value); 
                }
                else {
                    // Any single element without '=' aborts the whole request before any key is
                    // applied.
                    ALKLog.e(TAG, "Incomplete uri: "+ data.toString());
                    createKillerDialog(getResources().getText(R.string.Error), 
                                       String.format(getResources().getText(R.string.IncompleteUriError).toString(),
                                                     data.toString())
                                       );
                    return;
                }
            }

            StringBuilder messageBuilder;
            ArrayList<CharSequence> actionsTaken = new ArrayList<CharSequence>();
            // look for product key
            String pk = keyValues.get(PRODUCTKEY);
            // An empty productkey value is ignored like a missing one, which leads to the
            // no-action dialog below.
            if(pk != null && pk.length() > 0) {
                ALKLog.v(TAG, "product key found");
                // A null result means the file was written; otherwise the array holds a title and
                // a message for the dialog.
                CharSequence[] errorMessage = ProductKey.createProductKeyFile(this, pk);
                if(errorMessage != null) {
                    createKillerDialog(errorMessage[0], errorMessage[1]);
                    return;
                }
                else {
                    actionsTaken.add(getResources().getText(R.string.ProductKeySet));
                }
            }

            // Keys other than productkey never add an entry, so a request carrying only them falls
            // to the no-action branch.
            if(actionsTaken.size() > 0) {
                messageBuilder = new StringBuilder();
                messageBuilder.append(getResources().getText(R.string.FollowingActionsWerePerformed)).append('\n');
                for(CharSequence s : actionsTaken) {
                    messageBuilder.append("- ").append(s).append('\n');
                }
                createStartCopilotDialog(getResources().getText(R.string.ChangesPerformed), messageBuilder.toString());
            }
            else {
                ALKLog.w(TAG, "Didn't actually do anything inside of setdata");
                createKillerDialog(getResources().getText(R.string.NoActionTaken), String.format(getResources().getText(R.string.NoActionsGivenForUri).toString(), data.toString()));
            }
        }
        else {
            ALKLog.w(TAG, "Don't know what to do with host type "+ host);
            createKillerDialog(getResources().getText(R.string.Error), String.format(getResources().getText(R.string.SorryTheUriIsNotYetSupported).toString(), data.toString()));
        }
    }

    /**
     * Used for every failure and no-op outcome; its only button finishes the activity.
     */
    private void createKillerDialog(CharSequence title, CharSequence message) {
        AlertDialog d = new AlertDialog.Builder(this).create();
        d.setTitle(title);
        d.setMessage(message);
        d.setButton(this.getResources().getText(R.string.OK), new OnClickFinishListener());
        d.show();
    }

    /**
     * The positive button starts the main Copilot activity and then finishes this one; the second
     * button only finishes.
     */
    private void createStartCopilotDialog(CharSequence title, CharSequence message) {
        AlertDialog d = new AlertDialog.Builder(this).create();
        d.setTitle(title);
        d.setMessage(message);
        d.setButton(this.getResources().getText(R.string.StartCopilot), new OnClickLaunchCopilotListener());
        d.setButton2(this.getResources().getText(R.string.Quit), new OnClickFinishListener());
        d.show();
    }
	
    private class OnClickFinishListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            CopilotURIHandlerActivity.this.finish();
        }
    }
    
    private class OnClickLaunchCopilotListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            Context c = CopilotURIHandlerActivity.this;
            CopilotURIHandlerActivity.this.startActivity(new Intent(c, Copilot.class));
            CopilotURIHandlerActivity.this.finish();
        }

    };
}
