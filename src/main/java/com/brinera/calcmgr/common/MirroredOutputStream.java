package com.brinera.calcmgr.common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Mirrored Output stream.
 * 
 */
public class MirroredOutputStream extends OutputStream {

	/**
	 * The out stream.
	 */
	private OutputStream out;

	/**
	 * The duplicate.
	 */
	private OutputStream dupOut;

	/**
	 * The dup writer.
	 */
	private Writer dupWriter;

	/**
	 * The b set close def stream.
	 */
	private boolean bSetCloseDefStream = true;

	/**
	 * Instantiates a new mirrored output stream.
	 * 
	 * @param out
	 *            the out
	 * @param dupOut
	 *            the dup out
	 */
	public MirroredOutputStream(OutputStream out, OutputStream dupOut) {
		// By default the duplicate is closed together with the primary stream.
		this(out, dupOut, true);
	}

	/**
	 * Instantiates a new mirrored output stream.
	 * 
	 * @param out
	 *            the out
	 * @param dupOut
	 *            the dup out
	 * @param bSetCloseDefStream
	 *            the b set close def stream
	 */
	public MirroredOutputStream(OutputStream out, OutputStream dupOut, boolean bSetCloseDefStream) {
		this.out = out;
		this.dupOut = dupOut;
		this.bSetCloseDefStream = bSetCloseDefStream;
	}

	/**
	 * Instantiates a new mirrored output stream.
	 * 
	 * @param out
	 *            the out
	 * @param dupWriter
	 *            the dup writer
	 */
	public MirroredOutputStream(OutputStream out, Writer dupWriter) {
		this(out, dupWriter, true);
	}

	/**
	 * Instantiates a new mirrored output stream.
	 * 
	 * @param out
	 *            the out
	 * @param dupWriter
	 *            the dup writer
	 * @param bSetCloseDefStream
	 *            the b set close def stream
	 */
	public MirroredOutputStream(OutputStream out, Writer dupWriter, boolean bSetCloseDefStream) {
		this.out = out;
		this.dupWriter = dupWriter;
		this.bSetCloseDefStream = bSetCloseDefStream;
	}

	/**
	 * Write b to the stream and to the duplicate.
	 * 
	 * @param b
	 *            the b
	 */
	@Override
	public void write(int b) throws IOException {
		// The primary is written first and its errors propagate, so a byte it rejects never
		// reaches the duplicate. Duplicate errors are ignored. The inherited array writes call
		// this method per byte.
		out.write(b);
		if (dupOut != null) {
			try {
				dupOut.write(b);
			} catch (IOException t) {
				;// do nothing.
			}
		} else if (dupWriter != null) {
			try {
				// Each byte value is written as the char with that code, without charset decoding.
				dupWriter.write(b);
			} catch (IOException t) {
				;// do nothing.
			}

		}
	}

	/**
	 * flush all streams
	 * 
	 */
	@Override
	public void flush() throws IOException {
		out.flush();

		if (dupOut != null) {
			try {
				dupOut.flush();
			} catch (IOException t) {
				;// do nothing.
			}
		} else if (dupWriter != null) {
			try {
				dupWriter.flush();
			} catch (IOException t) {
				;// do nothing.
			}

		}
	}

	public boolean isSetCloseDefStream() {
		return bSetCloseDefStream;
	}

	public void setSetCloseDefStream(boolean bSetCloseDefStream) {
		this.bSetCloseDefStream = bSetCloseDefStream;
	}

	@Override
	public void close() throws IOException {
		// The primary is always closed. The duplicate is closed only when the flag is set, and
		// nulling it makes a second close leave it alone.
		out.close();

		if (bSetCloseDefStream) {
			if (dupOut != null) {
				FileUtils.close(dupOut);
				dupOut = null;
			}
			if (dupWriter != null) {
				FileUtils.close(dupWriter);
				dupWriter = null;
			}
		}
	}

}
