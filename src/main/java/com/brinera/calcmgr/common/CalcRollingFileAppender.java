package com.brinera.calcmgr.common;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;

/**
 * Extends RollingFileAppender
 * 
 * 
 */
public class CalcRollingFileAppender extends RollingFileAppender {

	/**
	 * Default constructor
	 */
	public CalcRollingFileAppender() {
		super();
	}

	/**
	 * c'tor
	 * 
	 * @param layout
	 * @param filename
	 * @param append
	 * @throws IOException
	 */
	public CalcRollingFileAppender(Layout layout, String filename, boolean append)
			throws IOException {
		super(layout, getFileName(filename), append);
	}

	/**
	 * c'tor
	 * 
	 * @param layout
	 * @param filename
	 * @throws IOException
	 */
	public CalcRollingFileAppender(Layout layout, String filename)
			throws IOException {
		super(layout, getFileName(filename));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.FileAppender#setFile(java.lang.String,
	 * boolean, boolean, int)
	 */
	public synchronized void setFile(String fileName, boolean append,
			boolean bufferedIO, int bufferSize) throws IOException {

		// log4j routes configured file names through this overload, so they are also moved into
		// the log directory.
		super.setFile(getFileName(fileName), append, bufferedIO, bufferSize);
	}

	/**
	 * Return the log file name placed in the log directory, creating the directory if needed
	 * 
	 * @param fileName
	 * @return String
	 */
	private static String getFileName(String fileName) {
		try {
			String logDir = CalcMgrLogger.getLogDirectory();
			try {
				// A failed mkdirs is ignored; opening the file then fails instead.
				new File(logDir).mkdirs();
			}
			catch (Throwable t) {
				// ignore
			}

			if (!logDir.endsWith(File.separator)) {
				logDir = logDir + File.separator;
			}
			// Names already under logDir are left alone, so repeated calls do not double the
			// prefix: "logs/" and "calc.log" give "logs/calc.log". Any failure, such as a null
			// directory, returns the name unchanged.
			if (!fileName.startsWith(logDir)) {
				fileName = logDir + fileName;
			}
		}
		catch (Throwable t) {
			// ignore
		}

		return fileName;
	}
}
