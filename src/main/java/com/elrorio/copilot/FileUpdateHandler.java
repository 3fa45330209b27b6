package com.elrorio.copilot;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.elrorio.copilot.log.ALKLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 
 * Handles updating the files necessary for CoPilot to function
 * 
 *
 */
public class FileUpdateHandler {

	//Constants
	private static final String SFH 				= "Support File Handler";
	private final int 			BUFFER_SIZE 		= 4096;
	public static final String 	LIB_VERSION_FILE 	= "libversion.txt";
	public static final String 	SIZE_FILE 			= "size.txt";
	public static final String 	APK_NAME 			= "CopilotDevel.apk";
	public static final String 	DESCRIPTOR_FILE 	= "DescriptorFile.txt";
	private static final String UPDATE_URL 			= "https://update.example/";
	
	//Class vars
	private static CommonCopilotActivity activity 	= null;
	private File 				sdPath 				= null;
    private Handler 			updateHandler;
    private int					ServerVersion		= -1;
    private int					InstalledVersion	= -1;
	private double				InstalledSize		= -1;
	private double				ServerSize			= -1;
	private int					InstalledLibVersion = -1;
	private String				DescriptorFile		= null;
	
	private URL UPDATE_SERVER_URL;
		
	
	
	/**
	 * Creates an instance of a File Update Handler and connects to the CoPilot Update Server
	 *
	 * @param _activity The calling activity
	 */	
	public FileUpdateHandler(CommonCopilotActivity _activity) //CONSTRUCTOR
	{
	    activity = _activity;
	    updateHandler = activity.getHandler();
	    
		//check if the internal storage directory has been created
	    if(!activity.getFilesDir().exists()){
	    	File mkDir = new File(activity.getFilesDir().getAbsolutePath());
	    	mkDir.mkdir();
	    }
		
	    // get the sd card and create a directory named copilot
	    sdPath = new File(Environment.getExternalStorageDirectory(), "copilot");
	    if(sdPath != null){
		    if(!sdPath.exists()){
		    	sdPath.mkdir();
		    }
	    }
	    
		try {
			//Set the URL and update handler
			UPDATE_SERVER_URL 			= new URL(UPDATE_URL);
		} catch (MalformedURLException e1) {
		}
		
		new Thread(){
			//Spawn a new thread so that we don't lock up the UI thread
			public void run(){
		
				//Download the descriptor file.  If it "fails", send a message saying so.
				if(downloadDescriptorFile() == false){
					Message m = new Message();
					m.what = CommonCopilotActivity.CLOSE_COPILOT_DIALOG;
					m.obj = new String[]{"Download faild", "Could not download Descriptor File."};
					updateHandler.sendMessage(m);
				}else{
					initializeSupportFileHandling();
				}
			}
		}.start();
		
	}
	
	/**
	 * This will determine what message code to send depending on the support files that need to be downloaded
	 */
	private void initializeSupportFileHandling()
	{
		if(isLatestVersionInstalled()){
			Message m = new Message();
			m.what = CommonCopilotActivity.INITIALIZE_NATIVE_APP;	
			updateHandler.sendMessage(m);
		}else if(isOptionalUpdate()){
			Message m = new Message();
			m.what = CommonCopilotActivity.UPDATE_DIALOG;
			m.obj = new String[]{"Optional Update Available", "Would you like to update CoPilot now?  This update will require an additional mandatory update after CoPilot restarts!"};
			updateHandler.sendMessage(m);
		}else{
			Message m = new Message();
			m.what = CommonCopilotActivity.UPDATE_DIALOG;
			m.obj = new String[]{"Mandatory Update Required", "CoPilot requires an update to run!"};
			updateHandler.sendMessage(m);
		}
	}

	/**
	 * Download Descriptor File
	 * @return true if successful, false if any errors
	 */
	private boolean downloadDescriptorFile()
	{
		InputStream 	is 		= null;
		
		try {
			URL myURL = new URL(UPDATE_SERVER_URL, DESCRIPTOR_FILE);
			HttpURLConnection http = (HttpURLConnection) myURL.openConnection();
			is 	= http.getInputStream(); 
			
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[BUFFER_SIZE];
			int currentSize;
			while ((currentSize = bis.read(data)) >= 0) {
				buffer.write(data, 0, currentSize);
			}
			
			DescriptorFile = new String(buffer.toByteArray());
		}catch(IOException e){
			ALKLog.e(SFH,"Error occured while downloading descriptor file: " + e.getMessage(),e);
			return false;
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					ALKLog.e(SFH,"Error closing Descriptor File IOStream: " + e.getMessage(),e);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Whether the update is optional (no need to update to run)
	 * @return true, if optional, false if mandatory
	 */
	public boolean isOptionalUpdate()
	{
		boolean optionalUpdate = true;
		
		if(sharedLibExists() == false){
			optionalUpdate = false;
		}else if(! isAPKUpToDate() && isLIBUpToDate()){
			optionalUpdate = false;
		}else if(isAPKUpToDate() && ! isLIBUpToDate()){
			optionalUpdate = false;
		}

		return optionalUpdate;
	}
	
	/**
	 * Determine if the shared library exists
	 * @return true if exists, false otherwise
	 */
	public boolean sharedLibExists()
	{		
		File outFile = new File(activity.getFilesDir(),activity.getLibName());
		return outFile.exists();
	}
	
	/**
	 * 
	 * @return the SD card path that the support files are stored in
	 */
	public File getSdCardPath(){
		return sdPath;
	}	
	
	
	/**
	 * Return the currently installed apk version
	 * @return The currently installed apk version
	 */
	public int getInstalledApkVersion(){
		
		if(InstalledVersion != -1){
			return InstalledVersion;
		}
		
		InstalledVersion = activity.getAPKVersionCode();
		return InstalledVersion;
	}

	
	/**
	 * Return the version of the lib that is on the server
	 * @return the version of the lib that is on the server
	 */
	public int getServerVersion(){
		if(ServerVersion != -1){
			return ServerVersion;
		}
		
		if(DescriptorFile == null){
			return 1;
		}
		
		String fileHeader = "";
		
		StringTokenizer st = new StringTokenizer(DescriptorFile);
			
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			
			if(token.trim().length() != 0){
				
				if(token.charAt(0) == '[' && token.charAt(token.length() - 1) == ']'){
					fileHeader = token;
				}else{
					if(fileHeader.equals("[version]")){
						ServerVersion = Integer.parseInt(token);
						break;
					}
				}
			}
		}
		
		if(ServerVersion == -1){
			ServerVersion = 1;
		}
		
		return ServerVersion;
	}
	
	
	/**
	 * Gets the version of the lib that is currently installed
	 * @return The version of the lib that is installed
	 */
	public int getInstalledLibVersion(){
		
		if(InstalledLibVersion != -1){
			return InstalledLibVersion;
		}

		InstalledLibVersion = -1;
		
		File localVersionFile = new File(activity.getFilesDir(), LIB_VERSION_FILE);
        
        if(localVersionFile.exists()){
            
			BufferedReader in = null;
			try{
				in = new BufferedReader(new FileReader(localVersionFile));
				
				InstalledLibVersion = Integer.parseInt(in.readLine());
			}catch(IOException e){
				ALKLog.e(SFH,"Error reading local lib version file: " + e.getMessage(),e);
				return -1;
			}finally{	
				if(in != null){
					try {
						in.close();
					} catch (IOException e) {
						ALKLog.e(SFH,"Error closing local lib version reader",e);
					}
				}
			}
		}
		
		return InstalledLibVersion;
	}
	
	/**
	 * gets the total unzipped size of the files that are installed in the correct location
	 * @return double representing unzipped size of files
	 */
	public double getInstalledTotalSize(){
		
		//see if it's been retrieved yet
		if(InstalledSize != -1){
			return InstalledSize;
		}

		File localSizeFile = new File(activity.getFilesDir(), SIZE_FILE);
        
        if(localSizeFile.exists()){
            
			BufferedReader in = null;
			try{
				in = new BufferedReader(new FileReader(localSizeFile));
				InstalledSize = Double.parseDouble(in.readLine());
			}catch(IOException e){
				ALKLog.e(SFH,"Error reading local size file: " + e.getMessage(),e);
			}finally{	
				if(in != null){
					try {
						in.close();
					} catch (IOException e) {
						ALKLog.e(SFH,"Error closing local size reader",e);
					}
				}
			}
		}
		
		return InstalledSize;
	}
	
	/**
	 * gets the total unzipped size of the files on the update server, as listed in the descriptor file
	 * @return double representing unzipped size of files
	 */
	public double getServerTotalSize(){
		
		if(ServerSize != -1){
			return ServerSize;
		}
		
		if(DescriptorFile == null){
			return -1;
		}
		
		String fileHeader = "";
		
		StringTokenizer st = new StringTokenizer(DescriptorFile);
			
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			
			if(token.trim().length() != 0){
				
				if(token.charAt(0) == '[' && token.charAt(token.length() - 1) == ']'){
					fileHeader = token;
				}else{
					if(fileHeader.equals("[unzippedsize]")){
						ServerSize = Double.parseDouble(token);
						break;
					}
				}
			}
		}
		
		return ServerSize;
	}
	
	
	/**
	 * 
	 * @return true, if the currently installed version of CoPilot is the latest APK version, false otherwise
	 */
	public boolean isAPKUpToDate(){
		
		if (getInstalledApkVersion() == getServerVersion()){
			return true;
		}
		
		return false;
	}
	
	/**
	 * 
	 * @return true if the currently installed version of data files is the latest version, false otherwise
	 */
	public boolean isLIBUpToDate(){
		
		//if the data isn't installed, it's not up to date
		if(sharedLibExists() == false){
			return false;
		}
		
		if (getInstalledLibVersion() == getServerVersion()){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Whether or not there is enough space on the device to install the new files
	 * @return true if enough space, false otherwise
	 */
	public boolean isEnoughSpace() {
		
		if(getInstalledTotalSize() > 0){
			int difference = (int) (getServerTotalSize() - getInstalledTotalSize());

			if(difference > 0){
				StatFs stats = new StatFs(activity.getFilesDir().getAbsolutePath());
				double remainingSpace = (double) stats.getAvailableBlocks()*stats.getBlockSize();
				
				if(remainingSpace <= difference){
					return false;
				}
			}
			
			return true;
		}else{
			StatFs stats = new StatFs(activity.getFilesDir().getAbsolutePath());
			double remainingSpace = (double) stats.getAvailableBlocks()*stats.getBlockSize();
			
			if(remainingSpace <= getServerTotalSize()){
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Returns whether or not the files downloaded during setup are the latest version
	 *  
	 * @return true if the support files are the latest files
	 */
	public boolean isLatestVersionInstalled(){
		if (isLIBUpToDate() && isAPKUpToDate()) {
			return true;
		}
		return false;	
	}
	
	/**
	 * Downloads the apk file from the update server
	 * @return true if successful, false otherwise
	 */
	public boolean downloadAPKFile(){

		boolean success = true;
		
		InputStream is = null;
		BufferedOutputStream bos = null;
		try{
		    HttpURLConnection http = (HttpURLConnection) new URL(UPDATE_SERVER_URL, APK_NAME).openConnection();
		    
		    File zipfile = new File(sdPath, APK_NAME);
		    
		    is = new BufferedInputStream(http.getInputStream());
        	bos = new BufferedOutputStream(new FileOutputStream(zipfile),BUFFER_SIZE);
		    
        	double fileSize = 0.0;
        	double count = http.getContentLength();
        	
			//write data from the input stream to the output stream
			byte[] data = new byte[BUFFER_SIZE];
			
			int currentSize;
			
			//write files to directory
			while ((currentSize = is.read(data)) >= 0) {
			    
				bos.write(data, 0, currentSize);
				
				//Update progress bar
			    fileSize = fileSize + currentSize;
		        Message progress = new Message();
		        progress.what = CommonCopilotActivity.UPDATE_PROGBAR;
			  	progress.arg1 = (int) ((fileSize/count)*CommonCopilotActivity.PROGBAR_MAX);
			    updateHandler.sendMessage(progress);
			}
			
			//clean up
			bos.flush();
			bos.close();
			
		}catch(IOException e){
			ALKLog.e(SFH,"Error occured while downloading apk file: " + e.getMessage(),e);
			success = false;
		}finally{
			
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					ALKLog.e(SFH,"Error closing  InputStream: " + e.getMessage(),e);
				}
			}
			
			if(bos != null){
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					ALKLog.e(SFH,"Error closing  BufferedOutputStream: " + e.getMessage(),e);
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Downloads the Support files and notifies handler
	 */
	public boolean downloadSupportFiles() {
		
		//The file header
		String fileHeader = "";
		
		double count = 0.0;
		
		//If the descriptor file doesn't exist
		if(DescriptorFile == null){
			return false;
		}
		
		//Go through each of the files that need to be downloaded and downloaded them.
		StringTokenizer st = new StringTokenizer(DescriptorFile);
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			
			//If token is not empty
			if(token.trim().length() != 0){
				
				//If we're switching what type of file we're looking at
				if(token.charAt(0) == '[' && token.charAt(token.length() - 1) == ']'){
					fileHeader = token;
				}else{
					
					if(fileHeader.equals("[filenames]")){
		
						InputStream is = null;
						BufferedInputStream bis = null;

						//Download each url into the correct directory

							//open the connection
							ZipInputStream zis = null;
							BufferedOutputStream dest = null;		
							
							try {
							    HttpURLConnection http = (HttpURLConnection) new URL(UPDATE_SERVER_URL, token).openConnection();
								is 				= http.getInputStream();      
								bis 			= new BufferedInputStream(is);
								zis 			= new ZipInputStream(bis);
						        
						        ZipEntry entry;
						        
						        String temp = "";
				        	    File path = null;
		
		                	    int currentSize;
		                	    long lastTime = System.currentTimeMillis();
		                	    
						        while((entry = zis.getNextEntry())!= null){
			                		String name = entry.getName();
			                		String pathname = "";
			                		String filename = "";
			                		
			                		//If it's not directly in the home path folder
			                		if(name.contains("/")){
			                			filename = name.substring(name.lastIndexOf('/')+1);
			                			pathname = sdPath.toString() + "/" + name.substring(0, name.lastIndexOf('/'));
			                		}else{
			                			filename = name;
			                			if(filename.equals(activity.getLibName())){
			                        		//Go to the files directory
			                				pathname = activity.getFilesDir().toString();
			                			}else {
			                        		//Go to the home directory
			                				pathname = sdPath.toString();
			                			}
			                		}
			                		
			                		//Make sure the entry stays inside the folder it belongs to
			                		File baseDir = name.contains("/") ? sdPath : new File(pathname);
			                		if(!isWithinDirectory(baseDir, new File(pathname, filename))){
			                			ALKLog.e(SFH,"Skipping support file entry outside of target directory: " + name);
			                			continue;
			                		}
			                		
			                		//If we're looking at a different directory than before
			                		if(!temp.equals(pathname)){
			                    	    temp = pathname;

			                    	    //make sure the filepath isn't empty
			                    	    if(!temp.equals("")){
                                            path = new File(temp);

                                            //if directory doesn't exist, make it
                                            if(!path.exists()){
                                                    path.mkdirs();
                                            }
			                    	    }
			                		}
			                		
			                		//If the items aren't path related
			                		if(!filename.equals("")){
		                    	    
				                		//open up new file
		                        	    File file=new File(path,filename);
			                			
		                                // write the current file to disk
		                                FileOutputStream fos = new FileOutputStream(file);
		                                dest = new BufferedOutputStream(fos, BUFFER_SIZE);
	
		                                //read/write data
		                                byte data[] = new byte[BUFFER_SIZE];
		                
		                                while((currentSize = zis.read(data, 0, BUFFER_SIZE)) != -1){
		                                    dest.write(data, 0, currentSize);
		                                    count += currentSize;
		                                    
	                                        // update progress information
	                                        // (but do so only every 200ms)
	                                        long curTime = System.currentTimeMillis();
	                                        
	                                        long dT = curTime - lastTime;
	                                        if (dT > 200) {
	                                        	ALKLog.i(SFH, "count is " + count + ", unzippedSize is " + getServerTotalSize());
	                                        	
	                                        	Message progress = new Message();
	                                        	progress.what = CommonCopilotActivity.UPDATE_PROGBAR;
	                                        	progress.arg1 = (int) ((count / getServerTotalSize())*CommonCopilotActivity.PROGBAR_MAX);
	                                        	updateHandler.sendMessage(progress);
	                                        	lastTime = curTime;
	                                        }
                                    
		                                }
	                                    // close destination file
	                                    dest.close();
			                		}
						        }
						        
					            if (zis != null) {
					                    zis.close();
					            }
			                
							} catch (IOException ex) {
								ALKLog.e(SFH,"Error writing support files to device: " + ex.getMessage(),ex);
								try {
									if(dest != null){
										dest.close();
									}
									if(zis != null){
										zis.close();
									}
								} catch (IOException e) {
									ALKLog.e(SFH,"Error closing support file streams: " + e.getMessage(),e);
								}
								return false;
							}
					}
				}
			}
		}
		
		try{
			// Write file that keeps track of version 
			if(getServerVersion() != -1){
				OutputStreamWriter oswVer = new OutputStreamWriter(activity.openFileOutput(LIB_VERSION_FILE, Context.MODE_PRIVATE));
				String ver = String.valueOf(getServerVersion());
				try {
					oswVer.write(ver);
				} finally {
					oswVer.close();
				}
			}
		}catch(Exception e){
			ALKLog.e("ERROR","Error occured while writing version to device: " + e.getMessage());
			return false;
		}
		
		try{
			// Write file that keeps track of total size
			String Size = String.valueOf((int)getServerTotalSize());
			
			if(!Size.equals("") && getServerTotalSize() > 0){
				OutputStreamWriter oswSize = new OutputStreamWriter(activity.openFileOutput(SIZE_FILE, Context.MODE_PRIVATE));
				try {
					oswSize.write(Size);
				} finally {
					oswSize.close();
				}
			}
		}catch(Exception e){
			ALKLog.e("ERROR","Error occured while writing size to device: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Whether the given file lies inside the given directory
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if(!dirPath.endsWith(File.separator)){
			dirPath = dirPath + File.separator;
		}
		return filePath.startsWith(dirPath);
	}
	
}
