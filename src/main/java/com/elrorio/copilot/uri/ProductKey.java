/*
 * Stores a product key received through a URI in copilot/save/pk.txt on external storage.
 * createProductKeyFile runs its checks in order (key format, storage state, save directory,
 * existing pk.txt, existing license dat files in the app's files directory) and returns at the
 * first failure. It returns null on success, or a two-element title and message array that the
 * caller shows in a dialog.
 */
package com.elrorio.copilot.uri;

import android.content.Context;
import android.os.Environment;

import com.elrorio.copilot.R;
import com.elrorio.copilot.log.ALKLog;
import com.elrorio.copilot.util.MediaState;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;

class ProductKey {
    private static final String TAG = "ProductKey";

    /**
     * Never overwrites: an existing pk.txt or either dat file stops the call before anything is
     * written.
     */
    public static CharSequence[] createProductKeyFile(Context context, String productKey) {
        ALKLog.v(TAG, "calling createProductKeyFile");
        CharSequence errorTitle, errorMessage;
        if(!validateProductKey(productKey)) {
            ALKLog.e(TAG, "Error, probably invalid product key");
            return new CharSequence[] {context.getResources().getText(R.string.InvalidKey), String.format(context.getResources().getText(R.string.ProductKeyProvidedIsInvalid).toString(), productKey)};
        }
        else {
            CharSequence[] errorMessageArray = MediaState.getExternalStorageState(context);
            if(errorMessageArray != null) {
                return errorMessageArray;
            }
        }
        File copilotDir = new File(Environment.getExternalStorageDirectory(), "copilot");
        File saveDir = new File(copilotDir, "save");
        File pkFile = new File(saveDir, "pk.txt");
        if(!saveDir.exists()) {
            if(!saveDir.mkdirs()) {
                ALKLog.e(TAG, "Could not create log dir: "+ saveDir.getAbsolutePath());
                return new CharSequence[] {context.getResources().getText(R.string.Error), 
                                           String.format(context.getResources().getText(R.string.UnableToCreateRequiredDirectoryOnSDCard).toString(), saveDir.getAbsolutePath())};
            }
        } 
        if(pkFile.exists()) {
            ALKLog.w(TAG, "Product key already exists!");
            errorTitle = context.getResources().getText(R.string.KeyAlreadyExists);
            errorMessage = context.getResources().getText(R.string.PKAlreadyExists);
            return new CharSequence[] {errorTitle, errorMessage};
        }
        
        if(datFilesExist(context)) {
            ALKLog.w(TAG, "Dat files exist");
            errorTitle = context.getResources().getText(R.string.KeyAlreadyExists);
            errorMessage = context.getResources().getText(R.string.LicenseInfoAlreadyExists);
            return new CharSequence[] {errorTitle, errorMessage};
        }
        
        boolean couldCreate = false;
        try {
            // createNewFile returns false if the file appeared since the exists check above, and
            // an IOException is folded into the same false result, so both report the same write
            // error.
            couldCreate = pkFile.createNewFile();
        }
        catch(IOException ex) {
            // do nothing
        }
        if(!couldCreate) {
            ALKLog.e(TAG, "Could not create pk file!");
            return new CharSequence[] { context.getResources().getText(R.string.Error),
                                        context.getResources().getText(R.string.UnableToWritePKOnSDCard)};
        }
        if(!pkFile.canWrite()) {
            ALKLog.e(TAG, "Cannot write to pk file");
            return new CharSequence[] { context.getResources().getText(R.string.Error),
                                        context.getResources().getText(R.string.UnableToWritePKOnSDCard)};
        }
        try {
            // PrintWriter does not throw on write failures, so checkError after close is the only
            // way a failed print shows up here; the FileNotFoundException its constructor may
            // throw lands in the same catch.
            PrintWriter pw = new PrintWriter(pkFile);
            pw.print(productKey);
            pw.close();
            if(pw.checkError()) {
                throw new IOException("check error returned true in pw.close");
            }
        }
        catch(IOException ex) {
            ALKLog.e(TAG, "Error creating printwriter", ex);
            return new CharSequence[] { context.getResources().getText(R.string.Error),
                                        context.getResources().getText(R.string.UnableToWritePKOnSDCard)};
        }
        ALKLog.v(TAG, "createProductKeyFile returning successfully");
        return null;
    }

    /**
     * Accepts exactly five groups of five letters or digits joined by four hyphens, 29 characters
     * in all, e.g. "ABCDE-12345-FGHIJ-67890-KLMNO"; case is not checked.
     */
    private static boolean validateProductKey(String productKey) {
        if(productKey.length() != 29) return false;
        // With the length fixed at 29, a key with an extra hyphen yields an empty or short part,
        // so the per-part length check rejects it, e.g. "ABCDE-12345-FGHIJ-67890-KLMN-" gives a
        // last part of four characters.
        String[] keyParts = productKey.split("-");
        if(keyParts.length != 5) return false;
        for(String part : keyParts) {
            if(part.length() != 5) return false;
            for(char c : part.toCharArray()) {
                // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
                if(!Character.isLetterOrDigit(c)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Reports whether either alkreg.dat or licp8.dat is present directly in the app's private
     * files directory.
     */
    private static boolean datFilesExist(Context context) {
        File filesDir = context.getFilesDir();
        if(!filesDir.exists()) {
            // no dat files without a files directory
            return false;
        }
        
        File[] datFiles = filesDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return (filename.equals("alkreg.dat") ||
                        filename.equals("licp8.dat"));
            }
            
        });
        
        // listFiles returns null when the directory cannot be listed, which counts as no dat
        // files.
        return (datFiles != null && datFiles.length > 0);
    }
}
