/*
 * Adapts a servlet response to a Writer that encodes text itself and writes the bytes to the
 * response's output stream. Every write overload funnels into write(String). On its first call,
 * write(String) sets the attachment header, the content type and status 200. It then encodes the
 * text with charSet, or with the platform default when charSet is null. close flushes the stream
 * and drops the response reference.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.net.HttpClientMessage;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

public class HttpServletResponseWriter extends Writer {
   private String contentType = "text/xml; charset=UTF-8";
   private HttpServletResponse response;
   private boolean contentTypeWritten = false;
   private boolean closed = false;
   /**
    * Name of the encoding passed to String.getBytes; null means the JVM's default charset.
    */
   private String charSet = null;
   private String attachFileName = null;

   /**
    * Leaves the content type, charset and attachment name all null.
    */
   public HttpServletResponseWriter( HttpServletResponse response ) {
      this( response, null, null, null );
   }

   /**
    * Fixes the declared content type to XML in UTF-8, while charSet separately chooses how the
    * bytes are encoded.
    */
   public HttpServletResponseWriter( HttpServletResponse response,
                                     String charSet ) {
      this( response, "text/xml; charset=UTF-8", charSet, null );
   }

   public HttpServletResponseWriter( HttpServletResponse response,
                                     String contentType,
                                     String charSet ) {
      this( response, contentType, charSet, null );
   }

   public HttpServletResponseWriter( HttpServletResponse response,
                                     String contentType,
                                     String charSet,
                                     String attachFileName ) {
      this.response = response;
      this.contentType = contentType;
      this.charSet = charSet;
      this.attachFileName = attachFileName;
   }

   private void writeContentType() {
      if( ! contentTypeWritten ) {
         if( attachFileName != null ) {
            response.setHeader( "Content-Disposition",
                                HttpClientMessage.getFileAttachmentString( attachFileName ) );
         }

         response.setContentType( contentType );
         contentTypeWritten = true;
         response.setStatus( HttpServletResponse.SC_OK );
      } // if
   }    

   /**
    * Writes the low 16 bits of c as a one-character string.
    */
   public void write( int c ) throws IOException {
      writeContentType();
      write( String.valueOf( (char)c ) );
   }

   public void write( String str ) throws IOException {
      writeContentType();
      // A non-null charSet must name a supported encoding, otherwise getBytes throws
      // UnsupportedEncodingException, which is an IOException.
      if( charSet == null )
         response.getOutputStream().write( str.getBytes() );
      else
         response.getOutputStream().write( str.getBytes( charSet ) );
   }

   public void write( char[] cbuf ) throws IOException {
      write( new String( cbuf ) );
   }

   /**
    * Takes len characters starting at off; e.g. off 2 and len 3 on "abcdefg" write "cde".
    */
   public void write( String str, int off, int len ) throws IOException {
      write( str.substring( off, off + len ) );
   }

   public void write( char[] cbuf, int off, int len ) throws IOException {
      write( new String( cbuf, off, len ) );
   }

   public void flush() throws IOException {
      response.getOutputStream().flush();
   }

   /**
    * Only the first close flushes; it does not close the servlet's stream itself.
    */
   public void close() throws IOException {
      if( !closed ) {
         response.getOutputStream().flush();
         closed = true;
         response = null;
      }
   }
}
