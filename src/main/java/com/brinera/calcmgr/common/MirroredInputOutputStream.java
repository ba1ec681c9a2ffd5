package com.brinera.calcmgr.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Mirrors the reads to an output stream or writer.
 * 
 */
public class MirroredInputOutputStream extends InputStream {

	/** The inp. */
	private InputStream inp;

	/** The out. */
	private OutputStream out;

	/** The writer. */
	private Writer writer;

	/** The b set close def stream. */
	private boolean bSetCloseDefStream = true;

	/**
	 * Instantiates a new mirrored input output stream.
	 * 
	 * @param inp
	 *            the inp
	 * @param out
	 *            the out
	 */
	public MirroredInputOutputStream(InputStream inp, OutputStream out) {
		// By default the mirror is closed once input ends or the stream is closed.
		this(inp, out, true);
	}

	/**
	 * Instantiates a new mirrored input output stream.
	 * 
	 * @param inp
	 *            the inp
	 * @param out
	 *            the out
	 * @param bSetCloseDefStream
	 *            the b set close def stream
	 */
	public MirroredInputOutputStream(InputStream inp, OutputStream out, boolean bSetCloseDefStream) {
		this.inp = inp;
		this.out = out;
		this.bSetCloseDefStream = bSetCloseDefStream;
	}

	/**
	 * Instantiates a new mirrored input output stream.
	 * 
	 * @param inp
	 *            the inp
	 * @param writer
	 *            the writer
	 */
	public MirroredInputOutputStream(InputStream inp, Writer writer) {
		this(inp, writer, true);
	}

	/**
	 * Instantiates a new mirrored input output stream.
	 * 
	 * @param inp
	 *            the inp
	 * @param writer
	 *            the writer
	 * @param bSetCloseDefStream
	 *            the b set close def stream
	 */
	public MirroredInputOutputStream(InputStream inp, Writer writer, boolean bSetCloseDefStream) {
		this.inp = inp;
		this.writer = writer;
		this.bSetCloseDefStream = bSetCloseDefStream;
	}

	/**
	 * Reads the stream and copies each byte read to the output stream or
	 * writer.
	 * 
	 */
	@Override
	public int read() throws IOException {
		int read = inp.read();

		if (read != -1) {
			if (out != null) {
				try {
					// Mirror errors are swallowed so a failing copy never interrupts reading. The
					// inherited bulk reads call read() for each byte, so every byte still reaches
					// the mirror.
					out.write(read);
				} catch (IOException t) {
					;// do nothing
				}
			} else if (writer != null) {
				try {
					// Each byte value 0–255 is written as the char with that code, without charset
					// decoding.
					writer.write(read);
				} catch (IOException t) {
					;// do nothing
				}

			}
		} else {
			// End of input closes the mirror when the flag is set. The fields are then null, so
			// further reads at end of input close nothing twice.
			closeOutStream();
		}
		return read;
	}

	/**
	 * Flush.
	 */
	public void flush() {
		if (out != null) {
			try {
				out.flush();
			} catch (IOException t) {
				;// do nothing
			}
		} else if (writer != null) {
			try {
				writer.flush();
			} catch (IOException t) {
				;// do nothing
			}
		}
	}

	/**
	 * Checks if is sets the close def stream.
	 * 
	 * @return true, if is sets the close def stream
	 */
	public boolean isSetCloseDefStream() {
		return bSetCloseDefStream;
	}

	/**
	 * Sets the close def stream.
	 * 
	 * @param bSetCloseDefStream
	 *            the new sets the close def stream
	 */
	public void setSetCloseDefStream(boolean bSetCloseDefStream) {
		this.bSetCloseDefStream = bSetCloseDefStream;
	}

	/**
	 * Close.
	 */
	@Override
	public void close() throws IOException {
		// The mirror is closed only when the flag is set. Otherwise the caller keeps ownership of
		// it.
		inp.close();
		closeOutStream();
	}

	/**
	 * Close out stream.
	 */
	private void closeOutStream() {
		// With the flag off, the mirror is neither flushed nor closed here.
		if (bSetCloseDefStream) {
			flush();
			FileUtils.close(out);
			FileUtils.close(writer);
			out = null;
			writer = null;
		}
	}

}
