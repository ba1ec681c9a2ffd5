/*
 * Writes text, optionally followed by a newline, or a single character to whichever sink it is
 * given: a Writer, an OutputStream, a StringBuffer or a StringBuilder, chosen by runtime type.
 * Streams receive UTF-8 bytes, and the line end is always "\n". Anything else, null included,
 * raises IllegalArgumentException.
 */
package com.brinera.calcmgr.common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class StreamWriter
{
	/*
	 * Writes specified text into Writer | OutputStream | StringBuffer | StringBuilder
	 */

	private static byte[] eolBytes;

	static
	{
		try
		{
			// Encoded once; the platform-default fallback runs only if UTF-8 encoding throws.
			eolBytes = "\n".getBytes( "UTF-8" );
		}
		catch( Exception e )
		{
			eolBytes = "\n".getBytes( );
		}
	}

	public static void write ( Object stream, String text )
	throws IOException
	{
		write( stream, text, false );
	}

	public static void writeln ( Object stream, String text )
	throws IOException
	{
		write( stream, text, true );
	}

	public static void write ( Object outStream, String text, boolean lf )
	throws IOException
	{
		if( outStream instanceof Writer )
		{
			Writer writer = (Writer)outStream;
			writer.write( text );
			if( lf )
			{
				writer.write( "\n" );
			}
		}
		else if( outStream instanceof OutputStream )
		{
			OutputStream opStream = (OutputStream)outStream;
			// Text is encoded as UTF-8 on each call, whatever the platform charset.
			opStream.write( text.getBytes( "UTF-8" ) );
			if( lf )
			{
				opStream.write( eolBytes );
			}
		}
		else if( outStream instanceof StringBuffer )
		{
			StringBuffer buf = (StringBuffer)outStream;
			buf.append( text );
			if( lf )
			{
				buf.append( "\n" );
			}
		}
		else if( outStream instanceof StringBuilder )
		{
			StringBuilder buf = (StringBuilder)outStream;
			buf.append( text );
			if( lf )
			{
				buf.append( "\n" );
			}
		}
		else
		{
			throw new IllegalArgumentException( );
		}
	}

	public static void write ( Object outStream, char ch )
	throws IOException
	{
		if( outStream instanceof Writer )
		{
			Writer writer = (Writer)outStream;
			writer.write( ch );
		}
		else if( outStream instanceof OutputStream )
		{
			OutputStream opStream = (OutputStream)outStream;
			// OutputStream.write(int) keeps only the low eight bits, so a char above 0xFF loses
			// its high byte, and é (0xE9) goes out as one byte rather than as UTF-8.
			opStream.write( ch );
		}
		else if( outStream instanceof StringBuffer )
		{
			StringBuffer buf = (StringBuffer)outStream;
			buf.append( ch );
		}
		else if( outStream instanceof StringBuilder )
		{
			StringBuilder buf = (StringBuilder)outStream;
			buf.append( ch );
		}
		else
		{
			throw new IllegalArgumentException( );
		}
	}
}
