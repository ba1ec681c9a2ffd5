/*
 * Wraps an input stream so that each byte read is also copied to an output stream, like a tee.
 * Each read form reads from inp, then writes exactly the bytes it got to out. If writing to out
 * ever throws, copying stops for good while reading carries on. Mark, reset and available go to
 * inp alone.
 */
package com.brinera.calcmgr.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputOutputStream extends InputStream {
   private OutputStream out;
   private InputStream inp;
   /**
    * Set on the first write failure; once true, out is never written again.
    */
   private boolean failedOut = false;

   public InputOutputStream( InputStream inp, OutputStream out ) {
      this.inp = inp;
      this.out = out;
   }

   public int read( byte[] b ) throws IOException {
      int c = inp.read( b, 0, b.length );
      // Only a positive count is copied, so -1 at end of stream or a zero-length read writes
      // nothing.
      if( !failedOut && c > 0 ) {
         try {
            out.write( b, 0, c );
         } catch( Throwable t ) {
            failedOut = true;
         }
      }
      return c;
   }

   public int read( byte[] b, int off, int len ) throws IOException {
      int c = inp.read( b, off, len );
      if( !failedOut && c > 0 ) {
         try {
            // Copies from off, the same region that the read just filled.
            out.write( b, off, c );
         } catch( Throwable t ) {
            failedOut = true;
         }
      }
      return c;
   }

   public int read() throws IOException {
      int c = inp.read();
      if( !failedOut && c != -1 ) {
         try {
            out.write(c);
         } catch( Throwable t ) {
            failedOut = true;
         }
      }
      return c;
   }

   public boolean markSupported() {
      return inp.markSupported();
   }

   public synchronized void mark( int readlimit ) {
      inp.mark( readlimit );
   }

   public synchronized void reset() throws IOException {
      inp.reset();
   }

   public int available() throws IOException {
      return inp.available();
   }

   /**
    * Flush errors are swallowed so both streams still get closed.
    */
   public void close() throws IOException {
      if( out != null ) {
         try {
            out.flush();
         } catch( Throwable t ) {
            // ignore
         }
      }

      FileUtils.closeStream( inp );
      FileUtils.closeStream( out );
      inp = null;
      out = null;
   }
}
