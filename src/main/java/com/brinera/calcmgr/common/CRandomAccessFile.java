/*
 * A RandomAccessFile that keeps its File so it can be deleted after closing, and records whether
 * close() has run.
 */
package com.brinera.calcmgr.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CRandomAccessFile extends RandomAccessFile {
	public static final String OPEN_READ_WRITE = "rw";
	public static final String OPEN_READ = "r";
	
	File file;
	boolean closed = false;
	
	public CRandomAccessFile(File file, String mode) throws FileNotFoundException {
		// A requested "rwd" mode is opened as "rw".
		super(file, mode.equals("rwd") ? "rw" : mode);
		this.file = file;
	}

	public void closeAndDelete()
	{
		// A close failure is ignored so the delete is still attempted. The closed flag stays
		// unset, and getFile returns null afterwards.
		try {
			super.close();
		} catch (IOException e) {			
		}
		file.delete();
		file = null;
	}
	
	public File getFile()
	{
		return file;
	}
	
	public boolean isClosed(){
	    return closed;
	}
	
	public void seekToEnd() throws IOException
	{
		// Seeks to the current length, so the next write appends.
		super.seek(super.length());
	}
	
	public void close() throws IOException
	{
		super.close();
		closed = true;
	}
}
