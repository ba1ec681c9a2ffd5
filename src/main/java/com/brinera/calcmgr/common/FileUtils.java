package com.brinera.calcmgr.common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.jar.JarFile;
import java.util.zip.ZipOutputStream;

/**
 * File utilities
 *
 *
 */
public final class FileUtils {

	// Charset encodings
	public static final String ISO_8859_1 	= "ISO-8859-1";
	public static final String UTF32		= "UTF-32";
	public static final String UTF16		= "UTF-16";
	public static final String UTF8		 	= "UTF-8";

	public static final String ZIP_EXTN 	= ".zip";
	public static final String JAR_EXTN 	= ".jar";
	public static final String XML_EXTN 	= ".xml";
	public static final String PROP_EXTN 	= ".properties";
	public static final String TMP_EXTN		= ".tmp";
	public static final String GZ_EXTN		= ".gz";
	public static final String CMO_EXTN		= ".cmo";
	public static final String TXT_EXTN 	= ".txt";
	public static final String RLE_EXTN 	= ".rle";
	public static final String CALC_EXTN 	= ".csc";
	public static final String CALC_PREFIX	= "calc";

	private static final String TEMP		= "Temp";
	
	/**
	 * Signed form of the UTF-8 byte order mark EF BB BF. getBOM returns this very array, so
	 * callers must not modify it.
	 */
	private static final byte[] UTF8BOMBytes = { -17, -69, -65 };
	
	/**
	 * 1024 * 1024. Every copy helper allocates a fresh buffer of this many elements per call, so
	 * the char buffers take 2 MB.
	 */
	public static final int ONEMB = 1048576;
	
	/** hidden constructor* */
    private FileUtils() {
	};

	/**
	 *
	 * Copy the source file to target file
	 *
	 * @param source The path of the source file
	 * @param target The path of the target file
	 * @throws IOException Thrown if an error occurred copying the file
	 */
    public static void copyFile(String source,
            String target) throws IOException {
        // The streams start null so the finally block can close whichever ones were opened; close
        // ignores null.
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            // Set the target file's permissions, to make sure we can actually write to it
            new File(target).setWritable(true);

            in = new FileInputStream(source);
            // Opening truncates an existing target, so a failure during the copy leaves a partial
            // target behind.
            out = new FileOutputStream(target);

            byte[] buff = new byte[ONEMB];
            int len;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
        } finally {
            close(in);
            close(out);
        }
    }

	/**
	 *
	 * Copy the source file to target file
	 *
	 * @param source The source file
	 * @param target The target file
	 * @throws IOException Thrown if an error occurred copying the file
	 */
    public static void copyFile(File source, File target) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            // Set the target file's permissions, to make sure we can actually write to it
            target.setWritable(true);

            in = new FileInputStream(source);
            // Opening truncates an existing target, so a failure during the copy leaves a partial
            // target behind.
            out = new FileOutputStream(target);

            byte[] buff = new byte[ONEMB];
            int len;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
        } finally {
            close(in);
            close(out);
        }
    }

	/**
	 *
	 * Delete a local file
	 *
	 * @param target The path of the file to be deleted
	 */
    public static boolean deleteFile(String target) {
		File file = new File(target);
		return file.delete();
	}

	/**
	 * rename the file name by renaming it
	 *
	 * @param source old file name
	 * @param target new file name
	 * @throws Exception Thrown when renaming fails
	 */
    public static void renameFile(String source,
            String target) throws Exception {
        File sourceFile = new File(source);
        File targetFile = new File(target);
        boolean ret = false;
        // renameTo usually reports failure by returning false; the catch also turns runtime errors
        // into the copy fallback.
        try {
            // first try to rename it, if it is possible
            ret = sourceFile.renameTo(targetFile);
        } catch (Exception ex) {
            ret = false;
        }

        // Rename failed, so copy the file & delete old
        if (ret == false) {
            // The copy-and-delete fallback covers moves that renameTo refuses, such as across file
            // systems. If copyFile throws, the source is untouched.
            copyFile(source, target);

            // The delete result is ignored, so the source can remain after a successful copy.
            deleteFile(source);
        }
    }

	/**
	 * Returns the current directory
	 *
	 *
	 */
    public static String getCurrentDir() {
		File file = new File(".");
		// The absolute path of "." ends with a separator and the dot, so "/opt/app/." loses two
		// chars and becomes "/opt/app".
		String dir = file.getAbsolutePath();

		// strip off trailing "."
		return dir.substring(0, dir.length() - 2);
	}

	/**
	 *
	 * Get a temporary file name
	 *
	 * @param directory The directory in which the temporary file will reside
	 * @param extension The extension to use for the temp file name
	 * @return Temporary file path
	 */
    public static String getTempFileName(String directory, String extension) {
		// A null directory gives a bare name relative to the working directory.
		String prefix = directory == null ? "" : directory + File.separatorChar;
		long tm = System.currentTimeMillis();
		// Pass the extension without its dot. For example, dir "out", extension "tmp" at 12345 ms
		// gives "out/Temp12345.tmp". Calls in the same millisecond give the same name.
		return prefix + TEMP + tm + "." + extension;
	}

	/**
	 *
	 * Return file name without extension
	 *
	 * @param fileName file name
	 */
    public static String getBaseName(String fileName) {
		try {
			// With no dot, lastIndexOf gives -1 and substring throws, so the whole name comes
			// back. "a.b.xml" gives "a.b", and null gives null.
			return fileName.substring(0, fileName.lastIndexOf(".")); //$NON-NLS-1$
		} catch (Exception ex) {
			return fileName;
		}
	}

	/**
	 *
	 * Return file name extension
	 *
	 * @param fileName file name
	 */
    public static String getExtension(String fileName) {
		try {
			// With no dot, the index becomes 0, so the whole name is returned, not an empty
			// string. "a.b.xml" gives "xml". The catch is reached only for null.
			return fileName.substring(fileName.lastIndexOf(".") // $NON-NLS-1$
					+ 1);
		} catch (Exception ex) {
			return fileName;
		}
	}

	/**
	 *
	 * Return A file's parent directory
	 *
	 * @param fileName file name
	 */
    public static String getDirectory(String fileName) {
		File file = new File(fileName);
		String path = file.getAbsolutePath();
		// This works on the absolute path, so a bare name resolves against the working directory.
		// "/data/a.xml" gives "/data".
		int index = path.lastIndexOf(File.separatorChar);
		return path.substring(0, index);
	}

	/**
	 *
	 * Returns a file's name.
	 *
	 * @param path pathname
	 */
    public static String getName(String path) {
		File file = new File(path);
		return file.getName();
	}

	/**
	 *
	 * Return file path (directory + filename)
	 *
	 * @param dir directory
	 * @param fileName file name
	 */
    public static String filePath(String dir, String fileName) {
		// This is plain concatenation with no normalisation, so a dir that ends in a separator
		// gives a doubled one.
		return dir + File.separator + fileName;
	}

	/**
	 *
	 * Return file size
	 *
	 * @param name name to be queried
	 */
    public static long getFileSize(String name) {
		File file = new File(name);
		long size = 0;
		// A missing file reports 0, the same as an empty file.
		if (file.exists()) {
			size = file.length();
		}
		return size;
	}

	/**
	 * Verify if the file exists or not
	 *
	 * @param filePath the path of the file to be tested for existence
	 *
	 * @return boolean
	 */
    public static boolean fileExists(String filePath) {
        File testFile = new File(filePath);
		return testFile.exists();
	}

	/**
	 * Accept given name as valid directory in file system and reveal whether it
	 * is a directory or not.
	 *
	 * @param path the path to be tested for being a directory or not
	 *
	 * @return boolean
	 */
    public static boolean isDirectory(String path) {
        File testFile = new File(path);
		return testFile.isDirectory();
	}

	/**
	 * API to get the absolute path of the given relative path
	 *
	 * @param path the path to be resolved
	 *
	 * @return absolute path
	 */
    public static String getAbsolutePath(String path) {
		File file = new File(path);
		return file.getAbsolutePath();
	}

	//InputStream
	/**
	 *
	 * @param file input file
	 * @throws IOException
	 */
    public static String readFile(File file, boolean bUTF8) throws IOException {
		// The stream opened here is closed by the readFile it is passed to.
		return readFile(new FileInputStream(file), bUTF8);
	}

	/**
	 * Get the file reader for the file - builds the appropriate charset reader / bufferred reader
	 * @param file
	 * @param charSetName
	 * @param bufferred
	 * @return the Reader
	 * @throws IOException
	 */
    public static Reader getReader(File file, String charSetName, boolean bufferred) throws IOException {
		return getReader(new FileInputStream(file), charSetName, bufferred);
	}

	/**
	 * Get the stream reader for the stream - builds the appropriate charset reader / bufferred reader
	 * @param is
	 * @param charSetName
	 * @param bufferred
	 * @return the Reader
	 * @throws IOException
	 */
    public static Reader getReader(InputStream is, String charSetName, boolean bufferred) throws IOException {
		Reader reader = null;
		// An empty charset name falls back to the platform default encoding.
		if (Util.isEmpty(charSetName)) {
			reader = new java.io.InputStreamReader(is);
		} else {
			reader = new java.io.InputStreamReader(is, charSetName);
		}
		if (bufferred) {
			reader = new java.io.BufferedReader(reader);
		}
		return reader;
	}
	/**
	 * Get the stream writer for the stream - appropriate charset writer / bufferred writer
	 * @param file
	 * @param charSetName
	 * @param bufferred
	 * @return The Writer
	 * @throws IOException
	 */
    public static Writer getWriter(File file, String charSetName, boolean bufferred) throws IOException {
		return getWriter(new FileOutputStream(file), charSetName, bufferred);
	}
	/*
	 * Get the stream writer for the stream - appropriate charset writer / bufferred writer
	 * @param os
	 * @param charSetName
	 * @param bufferred
	 * @return The Writer
	 * @throws IOException
	 */
    public static Writer getWriter(OutputStream os, String charSetName, boolean bufferred) throws IOException {
		Writer writer = null;
		if (Util.isEmpty(charSetName)) {
			writer = new java.io.OutputStreamWriter(os);
		} else {
			writer = new java.io.OutputStreamWriter(os, charSetName);
		}
		if (bufferred) {
			writer = new java.io.BufferedWriter(writer);
		}
		return writer;
	}
	/**
	 *  return back bytes array retrieved by reading the input buffer
	 * @param is
	 * @return
	 * @throws IOException
	 */
    public static byte[] readFileBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bytes = new byte[ONEMB];
		try {
			int len;
			// The loop ends only on -1; a zero-length read is skipped, not taken as the end.
			while ((len = is.read(bytes)) >= 0) {
				if (len > 0)
                    bos.write(bytes, 0, len);
			}
			return bos.toByteArray();
		} finally {
			// This closes the caller's stream.
			close(is);
			close(bos);
		}
	}
	/**
	 *
	 * @param is
	 * @throws IOException
	 */
    public static String readFile(InputStream is, boolean bUTF8) throws IOException {
		Reader reader = null;
		if (bUTF8) {
			reader = getReader(is, UTF8, true /* bufferred */);
		} else {
			reader = getReader(is, null, true /* bufferred */);
		}
		// The cast holds because getReader with bufferred true returns a BufferedReader. It
		// selects the line-based overload, so line endings become "\n".
		return readFile((BufferedReader) reader);
	}

	/**
	 * Reads a text file into a string
	 *
	 * @param reader ...
	 */
    public static String readFile(Reader reader) throws IOException {
        StringBuilder buf = new StringBuilder();
		try {
			char[] chars = new char[ONEMB];
			int len;
			// Characters are kept verbatim here, unlike the BufferedReader overload, which is
			// chosen whenever the static type is BufferedReader.
			while ((len = reader.read(chars)) != -1) {
				buf.append(chars, 0, len);
			}
		} finally {
			close(reader);
		}
		return buf.toString();
	}

	/**
	 * Reads a text file into a string
	 *
	 * @param reader ...
	 */
    public static String readFile(BufferedReader reader) throws IOException {
        StringBuilder buf = new StringBuilder();
		try {
			String line;
			// readLine strips "\r\n", "\r" or "\n", and each line gets "\n". So "a\r\nb" becomes
			// "a\nb\n", and empty input gives "".
			while ((line = reader.readLine()) != null) {
				buf.append(line);
				buf.append("\n");
			}
		} finally {
			close(reader);
		}
		return buf.toString();
	}

    public static void writeFile(String text, String file,
            String charSetName) throws IOException {
        Writer writer = null;
        // With no charset name, FileWriter uses the platform default encoding.
        if (!Util.isEmpty(charSetName)) {
            writer = new OutputStreamWriter(new FileOutputStream(file), charSetName);
        } else {
            writer = new FileWriter(file);
        }
		try {
			char[] chars = new char[ONEMB];
			int pos = 0;
			int len = text.length();

			// At most ONEMB chars go out per pass. For example, 2,500,000 chars are written as
			// 1,048,576 + 1,048,576 + 402,848. Empty text still leaves an empty file.
			while (len > 0) {
				int size = Math.min(len, chars.length);
				text.getChars(pos, pos + size, chars, 0);
				writer.write(chars, 0, size);
				len -= size;
				pos += size;
			}
		} finally {
			close(writer);
		}
	}

    public static void writeFile(Reader reader, String file,
            String charSetName) throws IOException {
        Writer writer = null;
        if (!Util.isEmpty(charSetName)) {
            writer = new OutputStreamWriter(new FileOutputStream(file), charSetName);
        } else {
            writer = new FileWriter(file);
        }

		// Only the writer is closed here; the reader stays with the caller.
		try {
			char[] chars = new char[ONEMB];
            int len = 0;
            while ((len = reader.read(chars)) != -1) {
				writer.write(chars, 0, len);
			}
		} finally {
			close(writer);
		}
	}

    public static File writeFile(InputStream inpStream) throws IOException {
        // The file comes from TempFileManager, and the caller owns it and its deletion.
        File file = createTempFile(CALC_PREFIX, TMP_EXTN);

		writeFile(inpStream, file.getAbsolutePath());

		return file;
	}

    public static void writeFile(InputStream inpStream,
            String file) throws IOException {
		writeFile(inpStream, file, true);
	}

    public static void writeFile(InputStream inpStream, String file, boolean closeStream) throws IOException {
		// The file is opened before the try, so if this throws, the input is not closed even when
		// closeStream is true.
		FileOutputStream writer = new FileOutputStream(file);
		byte[] bytes = new byte[ONEMB];
		try {
			int len;
			while ((len = inpStream.read(bytes)) >= 0) {
				if (len > 0)
					writer.write(bytes, 0, len);
			}
		} finally {
			// The output file is always closed; the input is closed only when closeStream is true.
			if (closeStream) close(inpStream);
			close(writer);
		}
	}

    public static byte[] getBytes(InputStream inpStream, boolean closeStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = new byte[ONEMB];
		try {
			int len;
			while ((len = inpStream.read(bytes)) >= 0) {
				if (len > 0)
					out.write(bytes, 0, len);
			}
			return out.toByteArray();
		} finally {
			if (closeStream) close(inpStream);
			close(out);
		}
	}

    public static int writeFile(File file, OutputStream outStream) throws IOException {
		FileInputStream inpStream = new FileInputStream(file);
        byte[] bytes = new byte[ONEMB];
		// The count is an int, so totals past Integer.MAX_VALUE bytes wrap negative. outStream is
		// neither flushed nor closed here.
		int total = 0;
		try {
			int len;
			while ((len = inpStream.read(bytes)) >= 0) {
				if (len > 0) {
					outStream.write(bytes, 0, len);
					total += len;
				}
			}
			return total;
		} finally {
			close(inpStream);
		}
	}

    /**
     * The input is closed, but outStream is left open and unflushed for the caller.
     */
    public static int writeBytes(InputStream inpStream, OutputStream outStream) throws IOException {
        byte[] bytes = new byte[ONEMB];
		int total = 0;
		try {
			int len;
			while ((len = inpStream.read(bytes)) >= 0) {
				if (len > 0) {
					outStream.write(bytes, 0, len);
					total += len;
				}
			}
			return total;
		} finally {
			close(inpStream);
		}
	}

	/**
	 * Writes the content of a file to a Writer.
	 *
	 * @param file ...
	 * @param writer ...
	 * @param charSet ...
	 *
	 * @throws IOException ...
	 */
    public static void writeFile(File file, Writer writer,
            String charSet) throws IOException {
        // The file reader is closed here; the writer is left open and unflushed.
        Reader reader = getReader(new FileInputStream(file), charSet, false);
        char[] chars = new char[ONEMB];
            int len;
		try {
			while ((len = reader.read(chars)) >= 0) {
				if (len > 0) {
					writer.write(chars, 0, len);
				}
			}
		} finally {
			close(reader);
		}
	}

	/**
	 * Deletes a local file.
	 *
	 * @param file ...
	 */
    public static void delete(File file) {
		try {
			// Failures, including a false result, are discarded.
			if (file != null) file.delete();
        } catch (Throwable t) {
        }
    }

    public static void closeStream(Object stream) {
        // Only these four types are closed; anything else, including null, is ignored.
        if (stream instanceof InputStream) {
            close((InputStream) stream);
        } else if (stream instanceof Reader) {
            close((Reader) stream);
        } else if (stream instanceof Writer) {
            close((Writer) stream);
        } else if (stream instanceof OutputStream) {
            close((OutputStream) stream);
        }
    }

    /**
     * The close overloads accept null and swallow every Throwable, so a failed final flush of
     * buffered data is not reported.
     */
    public static void close(InputStream stream) {
        try {
            if (stream != null) stream.close();
        } catch (Throwable e) {/* ignore */
        }
    }

    public static void close(JarFile stream) {
        try {
            if (stream != null) stream.close();
        } catch (Throwable e) {/* ignore */
        }
    }

    public static void close(Reader stream) {
        try {
            if (stream != null) stream.close();
        } catch (Throwable e) {/* ignore */
        }
    }

    public static void close(Writer stream) {
        try {
            if (stream != null) stream.close();
        } catch (Throwable e) {/* ignore */
        }
    }

    public static void close(OutputStream stream) {
        try {
            if (stream != null) stream.close();
        } catch (Throwable e) {/* ignore */
        }
    }

    public static void close(ZipOutputStream zipOut) {
        if (zipOut != null) {
            try {
                // finish writes the zip's trailing directory. Each step has its own try, so close
                // still runs if finish or flush fails.
                zipOut.finish();
            } catch (Throwable e) {/* ignore */
            }
            try {
                zipOut.flush();
            } catch (Throwable e) {/* ignore */
            }
            try {
                zipOut.close();
            } catch (Throwable e) {/* ignore */
            }
        }
    }

    public static void writeXMLFile(String propKey, String filePrefix, Object contents) {
        // contents must not be null: null is not a File, so toString is called on it and throws.
        if (contents instanceof File) {
            writeXMLFile(propKey, filePrefix, (File) contents);
        } else {
            writeXMLFile(propKey, filePrefix, contents.toString());
        }
    }

    public static void writeXMLFile(String propKey,
            String filePrefix,
            File file) {
        // propKey names a configuration property that holds the output directory; without it
        // nothing is written.
        String deployDir = ConfigurationManager.getProperty(propKey);
        if (deployDir == null)
            return;
        if (file != null) {
            try {
                String outFile = getDebugFile(deployDir, filePrefix, XML_EXTN);
                if (!Util.isEmpty(outFile)) {
                    copyFile(file, new File(outFile));
                }
            } catch (Throwable e) {
            }
        }
    }

    public static String writeXMLFile(String propKey, String filePrefix, String contents) {
        return writeFile(propKey, filePrefix, contents, XML_EXTN);
    }

    public static void writeXMLFile(String propKey, String filePrefix, byte[] contents) {
        writeFile(propKey, filePrefix, contents, XML_EXTN);
    }

    /**
     * contents is returned unchanged whether or not the write worked, so a call can wrap a value
     * inline. Despite its name, prefix is the extension given to getDebugFile.
     */
    public static String writeFile(String propKey, String filePrefix,
            String contents, String prefix) {
		GenericLogger.entering();
		try {
			String deployDir = ConfigurationManager.getProperty(propKey);
			if (deployDir == null)
				return contents;
			if (contents != null) {
				try {
					// Writing is best effort; every error is swallowed.
					String outFile = getDebugFile(deployDir, filePrefix, prefix);

					FileWriter writer = new FileWriter(outFile);
					writer.write(contents);
					writer.close();
				} catch (Throwable t) {
				}
			}
		} finally {
			GenericLogger.exiting();
		}
		return contents;
	}

    /**
     * This returns null when the property is unset or the file cannot be opened; otherwise the
     * caller must close the writer.
     */
    public static Writer getDebugFileWriter(String propKey, String filePrefix, String prefix) {
        GenericLogger.entering();
        FileWriter writer;
        try {
            String deployDir = ConfigurationManager.getProperty(propKey);
            if (deployDir == null) {
                return null;
            }
            try {
                String outFile = getDebugFile(deployDir, filePrefix, prefix);
                writer = new FileWriter(outFile);
                                return writer;
					} catch (Throwable t) {
                        return null;
            }
        } finally {
			GenericLogger.exiting();
		}
    }

    public static void writeFile(String propKey, String filePrefix,
            File contents, String prefix) {
		GenericLogger.entering();
		try {
			String deployDir = ConfigurationManager.getProperty(propKey);
			if (deployDir == null) {
				return;
			}
			if (contents != null) {
				try {
					String outFile = getDebugFile(deployDir, filePrefix, prefix);
					copyFile(contents, new File(outFile));
				} catch (Throwable t) {
				}
			}
		} finally {
			GenericLogger.exiting();
		}
	}

    public static void writeFile(String propKey, String filePrefix,
            byte[] contents, String prefix) {
		GenericLogger.entering();
		try {
			String deployDir = ConfigurationManager.getProperty(propKey);
			if (deployDir == null)
				return;
			if (contents != null) {
				try {
					String outFile = getDebugFile(deployDir, filePrefix, prefix);

					FileOutputStream writer = new FileOutputStream(outFile);
					writer.write(contents);
					writer.close();
				} catch (Throwable t) {
				}
			}
		} finally {
			GenericLogger.exiting();
		}
	}

    public static OutputStream getMirroredDebugStream(OutputStream outStream,
            String propKey,
            String filePrefix,
            String prefix) {
        GenericLogger.entering();
        try {
            String deployDir = ConfigurationManager.getProperty(propKey);
            if (deployDir != null) {
                try {
                    String outFile = getDebugFile(deployDir, filePrefix, prefix);
                    // On any failure the original stream is returned unwrapped, so the debug copy
                    // never stops the real output.
                    outStream = new MirroredOutputStream(outStream, new FileOutputStream(outFile), false);
                } catch (Throwable t) {
                }
            }
            return outStream;
        } finally {
            GenericLogger.exiting();
        }
    }

    public static Reader getFileReader(InputStream inp,
            String deployDir, String encoding, String filePrefix, String prefix) throws IOException
	{
		// Here deployDir is a property key, not a directory. An empty value sends the copy to a
		// temp file.
		String debugDir = ConfigurationManager.getProperty(deployDir);
		if (Util.isEmpty (debugDir)) debugDir = createTempFile(filePrefix, prefix).getAbsolutePath();
		else debugDir = getDebugFile(debugDir, filePrefix, prefix);
		
		// The whole input is copied to disk and closed before the reader opens, so the reader sees
		// the file, not the stream.
		writeFile(inp, debugDir, true /* close export input stream */);
        return getReader(new FileInputStream(debugDir), encoding, true /* buffer */);
	}
	
	/*
	 * creates a reader from stream
	 * The debugDir (i.e deployDir) is read and debug file is created appropriately 
	 * @param stream
	 * @param encoding
	 * @param deployDir
	 * @param filePrefix
	 * @param prefix
	 * @return The Reader
	 */
    public static Reader getDebugFileReader(InputStream stream, String encoding, String deployDir, String filePrefix, String prefix) {
        try {
            // Here deployDir is a directory path itself, and it is replaced by the numbered debug
            // file name.
            if (!Util.isEmpty(deployDir)) {
                deployDir = getDebugFile(deployDir, filePrefix, prefix);
                if (!Util.isEmpty(deployDir)) {
                    writeFile(stream, deployDir);
                    close(stream);
                }
                return getReader(new FileInputStream(deployDir), encoding, false);
            }
            return getReader(stream, encoding, false);
        } catch (Exception e) {
            // Any failure is logged and null is returned, so callers must handle null.
            GenericLogger.logStackTrace(e);
        }
        return null;
    }

    public static Reader getDebugReader(InputStream stream, String encoding, String deployDir, String filePrefix, String prefix) {
        try {
            if (!Util.isEmpty(deployDir)) {
                deployDir = getDebugFile(deployDir, filePrefix, prefix);
                // The stream is wrapped together with the debug file instead of being copied up
                // front.
                if (!Util.isEmpty(deployDir)) return getReader(new InputOutputStream(stream, new FileOutputStream(deployDir)), encoding, false);
            }
            return getReader(stream, encoding, false);
        } catch (Exception e) {
            GenericLogger.logStackTrace(e);
        }
        return null;
    }

    public static Reader getDebugFileReader(String text, String encoding, String deployDir, String filePrefix, String prefix) {
        try {
            if (!Util.isEmpty(deployDir)) {
                deployDir = getDebugFile(deployDir, filePrefix, prefix);
                // The text is written to the numbered file and read back. On any failure the
                // caller gets an in-memory reader over the text.
                return getDebugFileReader(text, encoding, deployDir);
            }
        } catch (Exception e) {
            GenericLogger.logStackTrace(e);
        }
        return new StringReader(text);
    }

    public static Reader getDebugFileReader(String text, String encoding, String fileName) {
        try {
            if (!Util.isEmpty(fileName)) {
                FileUtils.writeFile(text, fileName, encoding);
                return getReader(new FileInputStream(fileName), encoding, false);
            }
        } catch (Exception e) {
            GenericLogger.logStackTrace(e);
        }
        return new StringReader(text);
    }

    /*
     * creates a debug file name
     * The debugDir (i.e DEBUG_DIR is evaluated) is read and debug file is created appropriately
     * @param filePrefix
     * @param prefix
     * @return File Name
     */
    public static String getDebugFile(String filePrefix, String prefix) {
        // This returns null when DEBUG_DIR is unset or empty.
        String debugDir = ConfigurationManager.getProperty("DEBUG_DIR");
        if (!Util.isEmpty(debugDir))
            return getDebugFile(debugDir, filePrefix, prefix);
        return null;
    }

    public static String getDebugFile(String debugDir, String filePrefix, String prefix) {
        try {
            File outFile = null;

            outFile = new File(debugDir);
            // The directory is created on demand, and the mkdirs result is not checked.
            if (!outFile.exists()) outFile.mkdirs();
            // Extensions are accepted with or without the dot. A null prefix throws, and the
            // method returns null.
            if (!prefix.startsWith(".")) {
                prefix = "." + prefix;
            }
            int i = 0;
            while (true) {
                // This picks the first unused index: "calc" and "xml" give calc0.xml, then
                // calc1.xml once that exists. The name is not reserved, so concurrent callers can
                // get the same one.
                outFile = new File(debugDir + File.separator + filePrefix + i + prefix);
                if (!outFile.exists()) break;
                ++i;
            }
            return outFile.getAbsolutePath();
        } catch (Throwable t) {}
        return null;
    }

    public static File createTempFile(String prefix, String suffix) throws IOException {
        return TempFileManager.getInstance().createTempFile(prefix, suffix);
    }

    public static String getFileExtension(String contentType) {
        // Exact string match: "text/xml;charset=UTF-8" without the space gets ".txt". Gzip content
        // maps to ZIP_EXTN.
        if ("text/xml; charset=UTF-8".equals(contentType))
            return XML_EXTN;
        else if ("application/x-gzip".equals(contentType))
            return ZIP_EXTN;
        else
            return TXT_EXTN;
    }
    /**
     * Only these five exact names are known. "UTF-16", "UTF-32" and lower-case names get null.
     */
    public static byte[] getBOM(String enc) {
        byte[] bom = null;
        if ("UTF-8".equals(enc)) {
            bom = FileUtils.UTF8BOMBytes;
        } else if ("UTF-16BE".equals(enc)) {
            bom = new byte[2];
            bom[0] = (byte)0xFE;
            bom[1] = (byte)0xFF;
        } else if ("UTF-16LE".equals(enc)) {
            bom = new byte[2];
            bom[0] = (byte)0xFF;
            bom[1] = (byte)0xFE;
        } else if ("UTF-32BE".equals(enc)) {
            bom = new byte[4];
            bom[0] = (byte)0x00;
            bom[1] = (byte)0x00;
            bom[2] = (byte)0xFE;
            bom[3] = (byte)0xFF;
        } else if ("UTF-32LE".equals(enc)) {
            bom = new byte[4];
            bom[0] = (byte)0xFF;
            bom[1] = (byte)0xFE;
            bom[2] = (byte)0x00;
            bom[3] = (byte)0x00;
        }
        return bom;
    }
    public static String getBOMString (String enc) throws UnsupportedEncodingException {
        // enc must be one of the names getBOM knows; a null BOM makes the String constructor
        // throw.
        return new String(getBOM(enc), enc);
    }
    
    public static byte[] getUTF8BomBytes(String text) throws UnsupportedEncodingException, java.io.IOException {
        return getBomBytes(UTF8, text);
    }
    public static byte[] getBomBytes(String enc, String text) throws UnsupportedEncodingException, java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // enc must be one getBOM knows. The BOM bytes come first, then the encoded text.
            out.write(getBOM(enc));
            out.write(text.getBytes(enc));
            return out.toByteArray();
        } finally {
            close (out);
        }
    }    
}
