package com.elrorio.copilot.gsm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class encapsulates all the logic required to send an SMS message
 * and determine whether it is sent successfully or not. It has a blocking
 * interface but takes care of all the threading issues internally.
 * <br>
 * <b>Be sure to grant SEND_SMS to your app's manifest.</b>
 *
 */
public class SmsHandler {
	/**
	 * This is the time in milliseconds to wait without any further part reported sent before the
	 * send counts as failed.
	 */
	public static final int MAX_WAIT = 25000;
	private static final String LOG = "ALK SmsReceiver";
	private static final String MESSAGE_ID = "message_id";
	/**
	 * The singleton keeps the Context from the first getHandler call. Later contexts are ignored.
	 */
	private static SmsHandler singleton = null;
	private Context context;
	private Hashtable<Integer,Object> requests;
	private Hashtable<Integer,Boolean> results;
	/**
	 * Message ids start at 1 and are handed out under the instance lock, so concurrent senders
	 * never share an id.
	 */
	private int message_counter = 1;
	
	private SmsHandler( Context c ) {
		this.context = c;
		this.requests = new Hashtable<Integer,Object>();
		this.results = new Hashtable<Integer,Boolean>();
	}
	
	public static synchronized SmsHandler getHandler( Context c ) {
		SmsHandler ret;
		if( singleton != null ) {
			ret = singleton;
		} else {
			ret = new SmsHandler( c );
			singleton = ret;
		}
		return ret;
	}
	
	private synchronized int getNextMessageId() {
		return this.message_counter++;
	}
	
	/**
	 * Sends a message to one or more recipients. This is a blocking
	 * call. The message will be divided into multiple parts if
	 * necessary. <b>It only returns true if ALL the components were
	 * sent successfully.</b> There is no guarantee that any parts of
	 * the message have been received successfully.
	 * @param recipients One or more phone numbers
	 * @param message The text to send
	 * @return true if all parts of the message were successfully sent
	 */
	public boolean sendMessage( String[] recipients, String message ) {
		// No recipients is a caller error and throws. An empty message only returns false without
		// sending.
		if( recipients == null || recipients.length == 0 ) {
			throw new IllegalArgumentException( "No recipients provided" );
		}
		if( message == null || message.length() == 0 ) {
			return false;
		}
		SmsManager mgr = SmsManager.getDefault();
		ArrayList<String> msgArrayList = mgr.divideMessage( message );
		int numMsgs = msgArrayList.size();
		// Send the whole message to each recipient in turn
		for( String recipient : recipients ) {
			// Generate identifier for each part of the message
			Object waitObject = new Object();
			int msgIdArray[] = new int[numMsgs];
			boolean sentArray[] = new boolean[numMsgs];
			// Starting at -1 ensures the first pass always waits, even when nothing is sent yet.
			int previouslySent = -1;
			ArrayList<PendingIntent> sentIntentList =
				new ArrayList<PendingIntent>( numMsgs );
			for( int i = 0; i < numMsgs; i++ ) {
				msgIdArray[i] = getNextMessageId();
				sentArray[i] = false;
				Intent intent = new Intent( context, SmsBroadcastReceiver.class );
				intent.putExtra( MESSAGE_ID, msgIdArray[i] );
				// Each part carries its own id, also as its request code, so that no pending intent
				// of another part or send is reused and the receiver can record a result per part.
				PendingIntent pi = PendingIntent.getBroadcast(
						context, msgIdArray[i], intent, PendingIntent.FLAG_ONE_SHOT );
				sentIntentList.add( pi );
				// Ids are registered before sending, so the receiver can find the waiter for every
				// part.
				requests.put( msgIdArray[i], waitObject );
			}
			// The lock is held from before the send. The receiver can only store a result and
			// notify while this thread is inside wait, or before the results are checked.
			synchronized( waitObject ) {
				mgr.sendMultipartTextMessage( recipient, null, msgArrayList, sentIntentList, null );
				while( true ) {
					// Figure out how many messages have been sent, and whether any have failed
					int numSent = 0;
					boolean hasFalseResult = false;
					for( int i = 0; i < numMsgs; i++ ) {
						if( sentArray[i] ) {
							numSent++;
						}
						else {
							Boolean result = results.get( msgIdArray[i] );
							if( result == null ) {
								continue;
							}
							else {
								if( result ) {
									sentArray[i] = true;
									numSent++;
								}
								else {
									// Failure
									hasFalseResult = true;
									// One failed part ends the scan, and the whole send fails.
									break;
								}
							}
						}
					}
					boolean success;
					if( numSent == numMsgs ) {
						// All parts of message sent successfully, nothing else to wait for
						success = true;
					}
					else if( numSent != previouslySent && !hasFalseResult ) {
						// It's "progress", keep waiting
						previouslySent = numSent;
						try {
							// Each new part reported sent restarts the MAX_WAIT timeout.
							waitObject.wait( MAX_WAIT );
						}
						catch( InterruptedException e ) {
							// Re-check the results below
						}
						continue;
					}
					else {
						// Either a message failed, or nothing has been sent for a while
						success = false;
					}
					// Clean up
					for( int id : msgIdArray ) {
						requests.remove( id );
						results.remove( id );
					}
					// Was the message sent?
					if( !success ) {
						// A failure for one recipient skips all remaining recipients.
						return false;
					}
					break;
				}
			}
		}
		return true;
	}
	
	/**
	 * You should not call this, but it must be exposed in your
	 * AndroidManifest.xml
	 *
	 */
	public static class SmsBroadcastReceiver extends BroadcastReceiver {
		/** @see android.content.BroadcastReceiver#onReceive(Context, Intent) */
		@Override
		public void onReceive( Context context, Intent intent ) {
			boolean success;
			// Any result code other than RESULT_OK counts as a failed part.
			switch( getResultCode() ) {
			case Activity.RESULT_OK:
				// The message part was sent
				success = true;
				break;
			default:
				success = false;
				break;
			}
			Bundle bundle = intent.getExtras();
			if( bundle == null ) {
				Log.e( LOG, "got a null extras bundle, result code was " + getResultCode() );
				return;
			}
			if( !bundle.containsKey( MESSAGE_ID ) ) {
				Log.e( LOG, "bundle did not contain "+MESSAGE_ID );
				return;
			}
			int id = bundle.getInt( MESSAGE_ID );
			SmsHandler handler = getHandler( context );
			Object waiter = handler.requests.get( id );
			if( waiter == null ) {
				Log.w( LOG, "message id "+id+" was handled too slowly" );
			}
			else {
				// The sender cleans up under the waiter's lock too, and takes the requests lock
				// only inside it. A request still there is not yet cleaned up, so its result
				// is read or removed; one already cleaned up stores none, which would stay in
				// the results table forever.
				synchronized( waiter ) {
					// The result is stored under the waiter's lock before notifyAll, so the
					// woken sender sees it.
					if( handler.requests.containsKey( id ) ) {
						handler.results.put( id, success );
					}
					waiter.notifyAll();
				}
				Log.v( LOG, "Success! We notified for message "+id );
			}
		}
	}
}
