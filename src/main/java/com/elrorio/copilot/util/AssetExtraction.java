package com.elrorio.copilot.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.elrorio.copilot.CommonCopilotActivity;
import com.elrorio.copilot.R;
import com.elrorio.copilot.log.ALKLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A class for extracting assets packaged in the application APK and copy them to
 * another location. It also provides a progress UI.
 * <b>Be sure to call setupUIThread before calling extractAssets</b>
 */
public class AssetExtraction {
	private static final String TAG = "AssetExtraction";
	/**
	 * Set only by setupUIThread. extractAssets refuses to run until it is true.
	 */
	private static boolean setupCalled = false;
	private static ProgressDialog progressDialog = null;
	private static AlertDialog errorDialog = null;
	private static File copilotSDDir = null;
	private static File copilotInternalDir = null;
	
	/**
	 * Message codes for extractionHandler. For SHOW_PROGRESS, arg1 is the current step and arg2
	 * the step count; a negative value leaves that field unchanged.
	 */
	private final static int SHOW_PROGRESS = 0x01;
	private final static int CLOSE_PROGRESS = 0x02;
	private final static int SHOW_ERROR = 0x03;
	
	private static void createProgressDialog(Context ctx) {
		progressDialog = new ProgressDialog(ctx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(R.string.UnpackingNewData);
		progressDialog.setMessage("");
		progressDialog.setIndeterminate(false);
	}
	
	private static void createErrorDialog(final Activity activity) {
		errorDialog = new AlertDialog.Builder(activity).create();
		errorDialog.setTitle(R.string.Error);
		errorDialog.setMessage("Unspecified error!");
		errorDialog.setButton(activity.getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
	}
	
	private static Handler extractionHandler = null;
	private static void setupHandler() {
		// A Handler built without a Looper binds to the thread that creates it. The worker
		// thread's messages are then handled on that thread, which is why setupUIThread must run
		// on the UI thread.
		extractionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case SHOW_PROGRESS:
					// A negative arg1 makes the bar indeterminate. For example, chunk 2 of 5
					// arrives as arg1=2, arg2=5 and shows a determinate bar at 2/5.
					progressDialog.setIndeterminate(msg.arg1 < 0);
					if(msg.arg1 > -1)
						progressDialog.setProgress(msg.arg1);
					if(msg.arg2 > -1)
						progressDialog.setMax(msg.arg2);
					if(msg.obj != null && msg.obj instanceof String)
						progressDialog.setMessage((String)msg.obj);
					if(!progressDialog.isShowing()) progressDialog.show();
					break;
				case CLOSE_PROGRESS:
					if(progressDialog.isShowing()) progressDialog.hide();
					break;
				case SHOW_ERROR:
					if(progressDialog.isShowing()) progressDialog.hide();
					// obj is either a {title, message} pair (from MediaState or the setup check)
					// or a single message that keeps the current title.
					if(msg.obj instanceof CharSequence[]) {
						CharSequence[] sa = (CharSequence[])msg.obj;
						errorDialog.setTitle(sa[0]);
						errorDialog.setMessage(sa[1]);
					} else {
						errorDialog.setMessage((CharSequence)msg.obj);
					}
					errorDialog.show();
					break;
				}
			}
		};
	}
	
	/**
	 * Creates handlers and progress dialogs. This needs to be run on the UI thread
	 * and before running extractAssets.
	 */
	public static void setupUIThread(CommonCopilotActivity ctx) {
		createProgressDialog(ctx);
		createErrorDialog(ctx);
		setupHandler();
		setupCalled = true;
	}
	
	/**
	 * Extracts the built-in assets listed in manifest.hash whose hashes differ
	 * from the already extracted copy, reporting progress while copying.
	 * <b>This method should never be called on the UI thread! It should be
	 * run from an asynchronous thread!</b>
	 * @param ctx Context you are calling this method from
	 * @throws IOException An exception if one occurs, this is logged so you
	 * don't need to worry about logging it yourself.
	 */
	public static void extractAssets(CommonCopilotActivity ctx) throws IOException {
		// The error can only be shown if an earlier setup left a handler. The exception is thrown
		// either way.
		if(!setupCalled) {
			if(extractionHandler != null)
				extractionHandler.obtainMessage(SHOW_ERROR, new CharSequence[] {"Programmer Error","Programmer did not call setupUIThread before extractAssets!"}).sendToTarget();
			throw new IOException("Programmer Error: Call setupUIThread before extractAssets!");
		}
		
		ALKLog.v(TAG,"Running extractAssets");
		AssetManager am = ctx.getAssets();
		CharSequence[] msState = MediaState.getExternalStorageState(ctx);

		// A null state means the storage is mounted. Otherwise the {title, message} pair goes to
		// the error dialog and nothing is extracted.
		if(msState == null) try {
			copilotSDDir = new File(Environment.getExternalStorageDirectory(),"copilot");
			if(!copilotSDDir.exists() && !copilotSDDir.mkdirs()) {
				ALKLog.e(TAG, "Could not create copilot dir");
				throw new IOException(String.format(ctx.getResources().getText(R.string.UnableToCreateRequiredDirectoryOnSDCard).toString(), copilotSDDir.getAbsolutePath()));
			}
			copilotInternalDir = ctx.getFilesDir();
			
			File targetHash = new File(copilotSDDir, ManifestHash.FILENAME);
			ManifestHash assetHash;
			ManifestHash targetHashRead = null;
			
			String[] list = am.list("");
			boolean foundManifestHash = false;
			for (String fn : list) {
				if(fn.equals(ManifestHash.FILENAME)) {
					foundManifestHash = true;
					break;
				}
			}
			// Without a bundled manifest.hash, this returns without extracting and without sending
			// CLOSE_PROGRESS.
			if(!foundManifestHash) return;
			
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(am.open(ManifestHash.FILENAME)), 16*1024);
				assetHash = ManifestHash.readFromStream(br);
				
				// A missing or unreadable extracted manifest leaves targetHashRead null, so every
				// listed file is extracted.
				if(targetHash.exists() && targetHash.canRead()) {
					br.close();
					br = new BufferedReader(new FileReader(targetHash), 16*1024);
					try {
						targetHashRead = ManifestHash.readFromStream(br);
					} catch (IOException e) {
						//We will treat this situation as a blank target hash.
						//Any partial target hash read will be ignored.
						ALKLog.w(TAG, "IOException reading from target hash", e);
					}
				}
			} finally {
				if(br != null) br.close();
			}
			
			//TODO: we should purge files from the target that do not exist.
			
			if(targetHashRead == null)
				targetHashRead = new ManifestHash(); //Create a blank one
			
			boolean foundMismatch = false;
			//assetHash is not null
			for(ManifestHash.Element e : assetHash.getElements()) {
				String fn = e.filename;
				
				File targetFile;
				
				// Must match the destination rule in extractFile, or the existence check looks in
				// the wrong directory.
				if(fn.contains("libcopilot.so"))
					targetFile = new File(copilotInternalDir, fn);
				else
					targetFile = new File(copilotSDDir, fn);
				
				// A file is re-extracted when its name and hash pair is missing from the extracted
				// manifest or the file itself is gone. numChunks plays no part in the match.
				if(!targetHashRead.contains(e) || !targetFile.exists()) {
					foundMismatch = true;
					extractFile(fn, am, ctx, e.numChunks);
				}
			}
			
			// The manifest is copied last and only if every mismatched file was copied. If a run
			// is interrupted, the old manifest stays and those files are checked again next time.
			if(foundMismatch) extractFile(ManifestHash.FILENAME, am, ctx, 1);
			else ALKLog.v(TAG, "Not extracting anything, we look up to date.");
			ALKLog.v(TAG, "All done");
			extractionHandler.obtainMessage(CLOSE_PROGRESS).sendToTarget();
		} catch(IOException e) {			
			ALKLog.e(TAG,"IOException extracting files", e);
			extractionHandler.obtainMessage(SHOW_ERROR, ctx.getResources().getText(R.string.AnErrorHasOccured)+" "+ e.getMessage()).sendToTarget();
			throw e;
		} else extractionHandler.obtainMessage(SHOW_ERROR, msState).sendToTarget();		
	}
	
	private static void extractFile(String fn, AssetManager am, Activity ctx, int numChunks) throws IOException {
		ALKLog.v(TAG,"Extracting "+fn);
		boolean isSOFile = fn.contains("libcopilot.so"); //the native library goes to the app's private storage
		
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
		    byte[] buffer = new byte[16*1024];
			if(isSOFile) {
				// Mode 0 is private and replaces any existing file of that name.
				bos = new BufferedOutputStream(ctx.openFileOutput(fn,0), 16*1024);
			} else {
				File of = new File(copilotSDDir,fn);
				File dir = of.getParentFile();
				// Fails if the directory is missing and cannot be created, or exists but is not
				// writable.
				if(!dir.exists() && !dir.mkdirs() || !dir.canWrite()) {
					throw new IOException("Cannot write to "+dir.getAbsolutePath());
				}
				bos = new BufferedOutputStream(new FileOutputStream(of), 16*1024);
			}
			for(int j=0; j < numChunks; j++) {
				// Chunks are named fn_chunk_0, fn_chunk_1, and so on, as written by
				// ManifestHash.splitFile. They are appended in order to one output, so 3 chunks
				// rebuild a single file.
				bis = new BufferedInputStream(am.open(numChunks == 1 ? fn : fn+"_chunk_"+j), 16*1024);
				
				
				Message msg = extractionHandler.obtainMessage(SHOW_PROGRESS, fn);
				// Single-chunk files show an indeterminate bar; chunked files advance one step per
				// chunk.
				if(numChunks != 1) {
					msg.arg1 = j;
					msg.arg2 = numChunks;
				} else msg.arg1 = -1;
				msg.sendToTarget();

				int read;
				while((read = bis.read(buffer)) != -1) {
				   bos.write(buffer,0,read);
				}
				bis.close();
			}
		} catch (IOException ex) {
			ALKLog.e(TAG,"IOException on file "+fn);
			throw ex;
		} finally {
			if(bos != null)
				bos.close();
			if(bis != null) 
				bis.close();
		}
	}
	
	/**
	 * Creates a .nomedia file in the copilot directory so media scanners
	 * skip its contents.
	 * @throws IOException 
	 */
	public static void extractNomediaFile(CommonCopilotActivity ctx) throws IOException {
		// This local shadows the static field and leaves it unchanged.
		File copilotSDDir = new File(Environment.getExternalStorageDirectory(),"copilot");
		if(!copilotSDDir.exists() && !copilotSDDir.mkdirs()) {
			ALKLog.e(TAG, "Could not create copilot dir");
			throw new IOException(String.format(ctx.getResources().getText(R.string.UnableToCreateRequiredDirectoryOnSDCard).toString(), copilotSDDir.getAbsolutePath()));
		}
		File nomedia = new File(copilotSDDir,".nomedia");
		if(!nomedia.exists())
			nomedia.createNewFile();
	}
}
