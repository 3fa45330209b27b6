package com.elrorio.copilot.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Contains the list of hashes (MD5 for now) for the private files that are
 * shipped with the application. Additionally, any files over 1 MB are split
 * into chunks. This can be used to detect if the working copy is in a
 * consistent state.
 */
public class ManifestHash {
	public static class Element {
		public Element(String f, String h, int c) {
			filename = f; hash = h; numChunks = c;
		}
		public String filename;
		public String hash;
		public int numChunks;
		public String toString() { return filename+"\t"+hash+"\t"+numChunks; }
		/**
		 * Matches on filename and hash only, ignoring case. numChunks is not compared.
		 */
		public boolean equals(Object obj) {
			if(!(obj instanceof Element)) return false;
			Element e = (Element)obj;
			return (filename.equalsIgnoreCase(e.filename)) && 
				hash.equalsIgnoreCase(e.hash);
		}
		
		/**
		 * Given a file, determine its hash and split it into chunks if it is large
		 * @return Element describing the file
		 * @throws NoSuchAlgorithmException If the hash algorithm is unavailable
		 * @throws IOException Exception reading the file
		 */
		public static Element createElementFromFile(File d, String fn) throws NoSuchAlgorithmException, IOException {
			File f = new File(d, fn);
			String hash;
			
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(f));
				hash = getHash(bis);
			} finally {
				if(bis != null) 
					bis.close();
			}
			
			// The hash is taken first because splitting deletes the original, so the hash always
			// covers the whole file.
			int numChunks = splitFile(f);
			
			return new Element(fn, hash, numChunks);
		}
		/**
		 * Splits a file over 1 MB into 1 MB chunks, and deletes it.
		 * @return Number of chunks created
		 */
		private static int splitFile(File f) throws IOException {
			long fileLen = f.length();
			
			// Exactly 1 MB stays whole. A 2.5 MB file becomes 3 chunks of 1 MB, 1 MB and 0.5 MB.
			if(fileLen <= 1024*1024 /* 1 MB */) return 1;
			
			System.out.println("Splitting "+f.getAbsolutePath());
			
			int j = 0;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(f),16*1024);
				byte[] buffer = new byte[16*1024];
		
				while(fileLen > 0) {
				    File outFile = new File(f.getParentFile(), f.getName()+"_chunk_"+j);
				    bos = new BufferedOutputStream(new FileOutputStream(outFile),16*1024);
				    
				    // A chunk is at most 1 MB, so the cast to int cannot overflow.
				    int chunkLen = (int)Math.min(1024*1024, fileLen);
				    fileLen -= chunkLen;
				    while(chunkLen > 0) {
				    	// Capping the read at chunkLen keeps bytes of the next chunk out of this
				    	// one.
				    	int read = bis.read(buffer, 0, Math.min(chunkLen, buffer.length));
				    	if(read == -1) throw new IOException("Unexpected end of file reading from "+f.getName()+" for "+outFile.getName());
				    	chunkLen -= read;
						bos.write(buffer,0,read);
				    }
				    
				    bos.close();
				    j++;
				}
			} finally {
				if(bis != null)
					bis.close();
				if(bos != null)
					bos.close();
			}
			
			System.out.println("Deleting "+f.getAbsolutePath());
			f.delete();
			return j;
		}
	}
	private int version = VERSION;
	private ArrayList<Element> elements = new ArrayList<Element>();
	public static final int VERSION = 1;
	public static final String FILENAME = "manifest.hash";
	
	public ManifestHash() { this(VERSION); }
	public ManifestHash(int version) {
		this.version = version;
	}
	/**
	 * Given a reader, determines the Manifest Hash
	 * @param br Reader to read from
	 * @return Non-null if contents read
	 */
	public static ManifestHash readFromStream(BufferedReader br) throws IOException {
		// Format: the first line is an integer version, then one line per file as name, hash and
		// chunk count separated by tabs.
		String t = br.readLine();
		if(t == null) throw new IOException("stream contained no data");
		else {
			int version;
			try {
				version = Integer.parseInt(t);
			} catch(NumberFormatException nfe) {
				throw new IOException("Invalid file, version unreadable");
			}
			
			// Newer versions are rejected. Versions below 1 parse to a manifest with no elements,
			// since only version 1 reads entries.
			if(version > VERSION) throw new IOException("version is greater than expected");
			
			ManifestHash mh = new ManifestHash(version);
			if(version == 1) {
				int lineNum = 0;
				while((t = br.readLine()) != null) {
					lineNum++;
					int firstTab = t.indexOf('\t');
					if(firstTab == -1) throw new IOException("missing tab on line #"+lineNum);
					// Everything between the first and second tab is the hash; everything after
					// the second tab must parse as the chunk count.
					int lastTab = t.indexOf('\t', firstTab+1);
					if(lastTab == -1) throw new IOException("missing tab on line #"+lineNum);
					
					String fn = t.substring(0,firstTab);
					String hash = t.substring(firstTab+1,lastTab);
					
					int numChunks;
					try {
						numChunks = Integer.parseInt(t.substring(lastTab+1));
					} catch(NumberFormatException nfe) {
						throw new IOException("invalid chunk number on line #"+lineNum);
					}
					mh.addElement(new Element(fn, hash, numChunks));
				}
			}
			return mh;
		}
	}
	
	public void writeToStream(PrintWriter pw) {
		// Always writes the current VERSION, not this instance's version.
		pw.println(VERSION);
		for(Element e : elements)
			pw.println(e);
		pw.flush();
	}
	
	public void addElement(Element e) { elements.add(e); }
	/**
	 * Returns the live list; changes made by the caller affect this manifest.
	 */
	public ArrayList<Element> getElements() { return elements; }
	public boolean contains(Element e) {
		for(Element it : elements) {
			if(e.equals(it)) {
				return true;
			}
		}
		return false;
	}
	public int getVersion() { return version; }
	
	/**
	 * Determine the MD5 Hash of an input stream
	 * @return String representing hex digest of InputStream
	 */
	public static String getHash(InputStream is) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try {
			byte[] bytes = new byte[16*1024];

			int numBytes;
		    while((numBytes = is.read(bytes)) != -1) {
		    	md.update(bytes, 0, numBytes);
		    }
		} finally {
			// The stream is closed here, so a caller's own close is a second close.
			if(is != null) 
				is.close();
		}
		byte[] digest = md.digest();

		StringBuilder hexString = new StringBuilder();
		for (int i=0;i<digest.length;i++)
			hexString.append(Integer.toHexString(digest[i] & 0xff | 0xffffff00).substring(6));
		return hexString.toString();
	}
}
