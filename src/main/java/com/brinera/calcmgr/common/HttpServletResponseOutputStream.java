/*
 * Adapts a servlet response to an OutputStream that sets the response headers lazily. The first
 * write sets the optional Content-Disposition attachment header, the content type and status 200,
 * once only. Every write then goes straight to the response's own output stream. After close,
 * writes and flushes are silently ignored and the response reference is dropped.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.net.HttpClientMessage;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public class HttpServletResponseOutputStream extends OutputStream {
   private String contentType = "text/xml; charset=UTF-8";
   private HttpServletResponse response;
   /**
    * Guards writeContentType so the headers are set only once, before the first bytes go out.
    */
   private boolean contentTypeWritten = false;
   private boolean closed = false;
   private String attachFileName = null;

   /**
    * Defaults the content type to HTML in UTF-8 with no attachment.
    */
   public HttpServletResponseOutputStream( HttpServletResponse response ) {
      this( response, "text/html; charset=UTF-8", null );
   }

   public HttpServletResponseOutputStream( HttpServletResponse response,
                                           String contentType ) {
      this( response, contentType, null );
   }

   public HttpServletResponseOutputStream( HttpServletResponse response,
                                           String contentType,
                                           String attachFileName ) {
      this.response = response;
      this.contentType = contentType;
      this.attachFileName = attachFileName;
   }

   public void write(byte[] bytes) throws IOException {
      if( !closed ) {
         writeContentType();
         response.getOutputStream().write(bytes);
      }
   }

   public void write(byte[] b, int off, int len) throws IOException {
      if( !closed ) {
         writeContentType();
         response.getOutputStream().write( b, off, len );
      }
   }

   public void flush() throws IOException {
      if( !closed )
         response.getOutputStream().flush();
   }

   /**
    * Flushes but does not close the servlet's own stream; later calls do nothing because closed is
    * set and response is nulled.
    */
   public void close() throws IOException {
      if( !closed ) {
         response.getOutputStream().flush();
         super.close();
         closed = true;
         response = null;
      }
   }

   public void write( int b ) throws IOException {
      if( !closed ) {
         writeContentType();
         response.getOutputStream().write(b);
      }
   }
   
   /**
    * Headers must be set before any body bytes, because a servlet container ignores header changes
    * once the response is committed.
    */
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
}
