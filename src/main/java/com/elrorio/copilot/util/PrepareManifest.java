/*
 * Builds manifest.hash for a directory from the command line: main gathers each regular file's
 * path relative to that directory, with '/' separators, through createRecursiveFileList. It then
 * hashes each file, splitting any over 1 MB into chunks, and writes the version line plus one
 * tab-separated entry per file.
 */
package com.elrorio.copilot.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Helper utility to prepare a directory to be added to a project.
 * It will recursively walk the files in a directory and perform the
 * creation of manifest.hash and the splitting of large binary files.
 */
public class PrepareManifest {
	public static void main(String[] args) {
		if(args.length < 1) {
			printUsage();
		} else {
			File d = new File(args[0]);
			if(d.exists() && d.isDirectory()) {
				ArrayList<String> al = new ArrayList<String>();
				// Starting from the empty relative path is what lets the top-level manifest.hash
				// be skipped.
				createRecursiveFileList(al,d,"");
				if(al.size() == 0) System.err.println("No contents under "+d.getAbsolutePath());
				else {
					PrintWriter pw = null;
					try {
						File mh = new File(d,ManifestHash.FILENAME);
						if(mh.exists() && !mh.canWrite())
							throw new IOException("manifest exists but is not writable");
						
						ManifestHash mhObj = new ManifestHash();
						// Each file is hashed before it is split, so the stored hash covers the
						// whole file; files over 1 MB become name_chunk_N pieces and the original
						// is deleted.
						for(String fn : al)
							mhObj.addElement(ManifestHash.Element.createElementFromFile(d, fn));

						// The writer is opened only after every element is built, so a hashing
						// failure leaves an existing manifest untouched.
						pw = new PrintWriter(new FileWriter(mh));
						mhObj.writeToStream(pw);
					} catch (NoSuchAlgorithmException e) {
						System.err.println("Hashing algorithm does not exist!");
					} catch (IOException e) {
						System.err.println("Error: Cannot write manifest.hash file");
						e.printStackTrace();
					} finally {
						if(pw != null) pw.close();
					}
				}
			} else {
				System.out.println("Error: "+d.getAbsolutePath()+" is not a directory");
				printUsage();
			}
		}
	}
	
	private static void createRecursiveFileList(final ArrayList<String> pathList, 
			final File rootDir, final String path) {
		File d = new File(rootDir,path);
		String[] sa = d.list();
		for(String fn : sa) {
			// Entries starting with .svn are skipped at every depth.
			if(fn.startsWith(".svn")) continue;
			
			String path2;
			// For example, top-level 'maps' gives path 'maps', and 'x.dat' inside it then gives
			// 'maps/x.dat'.
			if(path.length() == 0) {
				if(fn.equals(ManifestHash.FILENAME))
					continue;
				path2 = fn;
			} else {
				path2 = path+"/"+fn;
			}

			File f = new File(d,fn);
			if(f.isFile())
				pathList.add(path2);
			else if(f.isDirectory())
				createRecursiveFileList(pathList, rootDir, path2);
			else
				System.err.println("Error: "+f.getAbsolutePath()+" is neither file nor directory!");
		}
	}
	
	private static void printUsage() {
		System.out.println("Usage: PrepareManifest <target dir>\n"+
				"  <target dir> is the directory containing the list of files to perform this hashing on\n"+
				"  if manifest.hash exists, it will be recreated anew.\n"+
				"  ex. ant CreateManifest c:\\devel\\src\\android\\java\\assets");
	}
}
