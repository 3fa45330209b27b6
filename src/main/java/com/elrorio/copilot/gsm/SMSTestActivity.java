/*
 * A test screen whose four buttons send a short or a 350-character message to one or three fixed
 * numbers through the shared SmsHandler. Sending runs on a new thread because sendMessage blocks,
 * and that thread posts SUCCESS or FAILURE to a main-thread Handler that shows a toast. Between
 * onStart and onStop a receiver for ACTION_SMS_SENT broadcasts appends each one's result code and
 * extras to the text view.
 */
package com.elrorio.copilot.gsm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorio.copilot.R;

import java.util.Set;

public class SMSTestActivity extends Activity {
	private BroadcastReceiver sentBroadcasts;
	private TextView text = null;
	private Button button_1rec1msg = null;
	private Button button_1rec3msg = null;
	private Button button_3rec1msg = null;
	private Button button_3rec3msg = null;
	private static final int SUCCESS = 1;
	private static final int FAILURE = 2;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smstest_main);
        text = (TextView)findViewById( R.id.smstest_text );
        button_1rec1msg = (Button)findViewById( R.id.smstest_1rec1msg );
        button_1rec3msg = (Button)findViewById( R.id.smstest_1rec3msg );
        button_3rec1msg = (Button)findViewById( R.id.smstest_3rec1msg );
        button_3rec3msg = (Button)findViewById( R.id.smstest_3rec3msg );

        button_1rec1msg.setOnClickListener( myListener );
        button_1rec3msg.setOnClickListener( myListener );
        button_3rec1msg.setOnClickListener( myListener );
        button_3rec3msg.setOnClickListener( myListener );
    }
    
    /**
     * One listener serves all four buttons: the clicked view picks both inputs. The 3rec buttons
     * get three recipients and the others get one. The 1msg buttons get the short text and the
     * others get the long one, so button_3rec3msg sends 350 characters to three numbers.
     */
    private View.OnClickListener myListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		String[] recipients;
    		if( v == button_3rec1msg || v == button_3rec3msg ) {
    			recipients = new String[] { "555-555-2345", "555-555-3456", "555-555-4567" };
    		}
    		else {
    			recipients = new String[] { "555-555-1234" };
    		}
    		String msg;
    		if( v == button_1rec1msg || v == button_3rec1msg ) {
    			msg = "Short text message";
    		}
    		else {
    			StringBuilder b = new StringBuilder( 1024 );
    			// 35 passes of ten digits give 350 characters, "0123456789" repeated.
    			// That is longer than a single 160-character text, so divideMessage has to split
    			// it.
    			for( int i = 0; i < 35; i++ ) {
    				for( int j = 0; j < 10; j++ ) {
    					b.append( j );
    				}
    			}
    			msg = b.toString();
    		}
    		// getHandler returns the one SmsHandler kept for the process. sendMessage waits on
    		// each part's report for up to 25 seconds at a time.
    		final SmsHandler handler = SmsHandler.getHandler( SMSTestActivity.this );
    		Thread t = new Thread() {
    			public void run() {
    	    		boolean success = handler.sendMessage( recipients, msg );
    	    		// The worker thread must not touch views, so it only posts the outcome.
    	    		// myHandler is built while the activity is constructed, so it handles the
    	    		// outcome on that thread.
    	    		myHandler.obtainMessage( success ? SUCCESS : FAILURE ).sendToTarget();
    			}
    		};
    		t.start();
    	}
    };
    
    private Handler myHandler = new Handler() {
    	@Override
    	public void handleMessage( Message msg ) {
    		// Any other what value is ignored.
    		switch( msg.what ) {
    		case SUCCESS:
    			Toast.makeText( SMSTestActivity.this, "Success!", Toast.LENGTH_SHORT ).show();
    			break;
    		case FAILURE:
    			Toast.makeText( SMSTestActivity.this, "Failure!", Toast.LENGTH_SHORT ).show();
    			break;
    		}
    	}
    };
    
    @Override
    protected void onStart() {
    	super.onStart();
   		// A fresh receiver is made on every start and unregistered in onStop, so registration
   		// always pairs with the visible lifetime.
   		sentBroadcasts = new BroadcastReceiver() {
   			@Override
    		public void onReceive(Context context, Intent intent) {
   				int resultCode = getResultCode();
   				Bundle extras = intent.getExtras();
   				StringBuilder sb = new StringBuilder();
   				// The new text goes after the existing text, so reports pile up until the activity
   				// is recreated.
   				sb.append( text.getText() );
   				sb.append( "\r\nResult code: "+resultCode );
   				if( extras != null ) {
   					Set<String> keys = extras.keySet();
   					sb.append( "\r\nReceived intent: "+intent.getAction() );
   					for( String key : keys ) {
   						sb.append( "\r\n").append( key ).
   						append( " :" ).append( extras.get( key ) );
   					}
   				}
   				text.setText( sb.toString() );
   				text.postInvalidate();
    		}
    	};
    	IntentFilter filter = new IntentFilter( ACTION_SMS_SENT );
    	registerReceiver( sentBroadcasts, filter );
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// This must pair with the registerReceiver call in onStart. Unregistering a receiver that
    	// is not registered throws IllegalArgumentException.
    	unregisterReceiver( sentBroadcasts );
    }
    
    public static final String ACTION_SMS_SENT = "com.elrorio.example.sms.SMS_SENT";
}
