/*
 * Runs a set of contact-lookup checks against the native library, showing each result in a text
 * view and in the log. onCreate installs its own message handler, sets the layout, logs every
 * mobile-phone contact row, then builds a NativeApp. If the library loaded, it posts
 * INITIALIZE_COPILOT_APP, and the handler runs performTests once onCreate has returned.
 * performTests chains its native calls: ids found for "J" are copied and later reused for the
 * address-type and address lookups. A CLOSE_COPILOT_DIALOG message shows an alert whose Ok button
 * finishes the activity.
 */
package com.elrorio.copilot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.util.Log;
import android.widget.TextView;

import com.elrorio.copilot.util.IntegerStringPair;

import java.util.Arrays;

/**
 * This class is to test the contact list functionality accessible from the NativeApp JNI objects
 */
public class ContactsActivity extends CommonCopilotActivity implements DialogInterface.OnClickListener {

    private static final String LOG = "ContactsActivity";
	// The handle to this activity. Used in alert dialogs to occupy the exit button
	private ContactsActivity activity = this;
	/**
	 * Stays null when the test run is never triggered; it is handed to every native test call as
	 * its first argument.
	 */
	private NativeApp mNative = null;
	private TextView tv = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the INITIALIZE_COPILOT_APP message is sent, because that message goes
        // to whichever handler myGUIUpdateHandler holds at send time.
        setupHandler();
    	setContentView(R.layout.main);
		tv = (TextView)findViewById(R.id.textfield);
		logAllInfo();
		// Loads the library (performInit is false, so no engine init); the tests run once
		// onCreate has returned
		mNative = new NativeApp(this);
		if (mNative.isLibraryLoaded())
			myGUIUpdateHandler.sendEmptyMessage(INITIALIZE_COPILOT_APP);
    }
    
    public boolean performInit() {
		return false;
	}
    
    private void setupHandler() {
		// Replaces the plain Handler made in the constructor, so messages from getHandler() now
		// land in this switch.
		myGUIUpdateHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ContactsActivity.INITIALIZE_COPILOT_APP:
					performTests();
					break;

				case ContactsActivity.UPDATE_PROGBAR:
					tv.setText("Updating Lib: " + msg.arg1);						
					tv.postInvalidate();
					break;
				case ContactsActivity.CLOSE_COPILOT_DIALOG:
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					AlertDialog alert = builder.create();
					// The first entry becomes the title and the second the message. An empty array
					// gives an alert with neither. Any other obj, null included, gets the generic
					// error text.
					if (msg.obj instanceof CharSequence[]) {
						CharSequence[] strs = (CharSequence[]) msg.obj;
						if (strs.length >= 1) {
							alert.setTitle(strs[0]);
							if (strs.length >= 2) {
								alert.setMessage(strs[1]);
							}
						}
					}else{
						alert.setTitle("Error");
						alert.setMessage("An error occured attempting to start copilot");
					}
					// The activity is the click listener, so pressing Ok calls onClick, which
					// finishes the activity.
					alert.setButton("Ok", activity);
					alert.setCancelable(false);
					alert.setCanceledOnTouchOutside(false);
					alert.show();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
    
    public void onClick(DialogInterface dialog, int which) {
		finish();
	}
    
    //do nothing
    public void setBacklight(boolean enable) {	}
    
    /**
     * Results accumulate by appending to the text view's current text. Each later step needs the
     * one before it to return non-null. Example: if "J" gives [3, 7], the "jo" lookup and the name
     * lookups run. If "jo" is also non-null, address types are read for 3 and 7, and addresses
     * only for 3.
     */
    public void performTests() {
    	String empty="";
    	String J="J";
    	String Jo="jo";
    	int pid[] = null;
    	int jPids[] = null;
    	int types = 0;
    	String[] names = null;
    	IntegerStringPair[] addresses = null;

    	Log.v(LOG,"Starting performTests");
    	tv.setText("Performing tests");
    	tv.invalidate();
    	// Get the pids for all the contacts
    	pid = testGetContactIds(mNative,empty);
    	Log.v(LOG,"testGetContactIds returned");
    	tv.setText(tv.getText()+"\nAppeared to return successfully, returned "+pid);
		tv.invalidate();
		//Get the pids from the database for anything with a J in it
		pid =testGetContactIds(mNative,J);
		Log.v(LOG,"testGetContactIds returned from J");
		StringBuilder sb = new StringBuilder();
		sb.append(tv.getText()).append('\n');
		sb.append("Searching for J returned ");
		if(pid==null){
			sb.append("null");			
		}else{
			sb.append(Arrays.toString(pid));
		}
		Log.v(LOG,"returned with "+Arrays.toString(pid));
		tv.setText(sb.toString());
		tv.invalidate();
		//copy the array from testGetContactIds(J)
		if(pid!=null){
			// The copy is needed because pid is overwritten by the "jo" search below, while the
			// address steps still need the ids found for "J".
			jPids = new int[pid.length];
			System.arraycopy(pid, 0, jPids, 0, pid.length);
			// Get a names associated with those pids
			Log.v(LOG,"before testGetContactNames");
			names =testGetContactNames(mNative,pid);
			Log.v(LOG,"testGetContactNames returned");
			sb=new StringBuilder();
			sb.append(tv.getText()).append('\n');
			sb.append("Searching for pids returned ");
			if(names==null){
				sb.append("null");			
			}else{
				sb.append(Arrays.toString(names));
			}
			Log.v(LOG,"returned with "+Arrays.toString(names));
			tv.setText(sb.toString());
			tv.invalidate();
			//get ids from lowercase
			pid = testGetContactIds(mNative,Jo);
			Log.v(LOG,"testGetContactIds returned from jo");
			sb=new StringBuilder();
			sb.append(tv.getText()).append('\n');
			sb.append("Searching for jo returned ");
			if(pid==null){
				sb.append("null");			
			}else{
				sb.append(Arrays.toString(pid));
			}
			Log.v(LOG,"returned "+Arrays.toString(pid));
			tv.setText(sb.toString());
			tv.invalidate();
			//get names from those ids
			if(pid!=null){			
				names =testGetContactNames(mNative,pid);
				Log.v(LOG,"testGetContactNames returned from "+Arrays.toString(pid)+" pid call");
				sb=new StringBuilder();
				sb.append(tv.getText()).append('\n');
				sb.append("Searching for pids returned ");
				if(names==null){
					sb.append("null");			
				}else{
					sb.append(Arrays.toString(names));
				}
				Log.v(LOG,"returned "+Arrays.toString(names));
				tv.setText(sb.toString());
				tv.invalidate();
				Log.v(LOG,"Iterating over "+Arrays.toString(jPids));
				// Iterates the saved "J" ids, not the "jo" ids that pid now holds.
				for(int j : jPids){
					Log.v(LOG,"Testing testGetContactAddressTypes for "+j);
					types = testGetContactAddressTypes(mNative,j);			
					Log.v(LOG,"testGetContactAddressTypes for "+j+" return "+types);
					tv.setText(tv.getText()+"\naddress types for pid "+j+": "+types);
					tv.invalidate();
				}
				//try getting the addresses
				if(jPids.length > 0){
					addresses = testGetContactAddresses(mNative,jPids[0]);
					Log.v(LOG,"testGetContactAddresses returned");
					sb=new StringBuilder();
					sb.append(tv.getText()).append('\n');
					sb.append("Addresses for pid "+jPids[0]+": ");
					if(addresses==null){
						sb.append("null");
					}else{
						sb.append(Arrays.toString(addresses));
					}
					tv.setText(sb.toString());
					tv.invalidate();
				}
			}
		}
    }

    public void logAllInfo() {    	     
        // Queries phone rows whose type column equals the mobile-type constant, sorted by name,
        // and logs the column names and then each row. It returns without logging when the query
        // gives a null cursor.
        Uri mContacts = Contacts.Phones.CONTENT_URI;
        // Retrieve only mobile numbers
        String cond = Contacts.People.TYPE + " = ";        
        String type = Integer.toString(Contacts.Phones.TYPE_MOBILE);        
        cond += type;
        Cursor c = managedQuery(mContacts, null, cond, null, 
        		Contacts.People.NAME);
        if(c == null) {        	
        	return;
        } 
        // Get columns for log description
        int col = c.getColumnCount();
        for(int i=0; i<col; i++) {
            Log.v(LOG, "Column " + i + " = " + c.getColumnName(i));        	
        }
        // For each contact row in the database, prepare a single entry
        // Comma separate them to show on the log.
        while(c.moveToNext()) {            
            StringBuilder b = new StringBuilder();
            for(int i=0; i<col; i++) {
                // A comma goes before every column except the first, so a three-column row logs as
                // "a,b,c". A null column value is written as "null".
                if(i != 0) {
                    b.append(',');
                }
                b.append(c.getString(i));
            }
            Log.v(LOG, b.toString());
        } 
    }
    
    /**
     * Each native test receives the NativeApp instance first, and reports its result through the
     * return value, which performTests treats as possibly null.
     */
    private native int[] testGetContactIds(NativeApp na, String name);
    private native String[] testGetContactNames(NativeApp na, int[] ids);    
    private native int testGetContactAddressTypes(NativeApp na, int id);
    private native IntegerStringPair[] testGetContactAddresses(NativeApp na, int id);
    
}
