/*
 * Appends text, lines and stack traces to a file opened as UTF-8, flushing after each print so
 * output reaches the file at once. If the file cannot be opened, out stays null and every method
 * quietly does nothing; as an OutputStream it also accepts raw bytes.
 */
package com.brinera.calcmgr.common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleLogger extends OutputStream
{
	PrintWriter out;

	public SimpleLogger ( String fileName )
	{
		try
		{
			// Any Throwable is swallowed, leaving out null.
			out = new PrintWriter( fileName , "UTF-8");
		}
		catch( Throwable t )
		{}
	}

	public void print ( String text )
	{
		if( out != null )
		{
			out.print( text );
			out.flush( );
		}
	}

	public void println ( String text )
	{
		if( out != null )
		{
			out.println( text );
			out.flush( );
		}
	}

	public void logStackTrace ( Throwable x )
	{
		if( out != null )
		{
			println( "Error: " + x.getMessage( ) );
			x.printStackTrace( out );
			out.flush( );
		}
	}

	@Override
	public void close ()
	{
		if( out != null )
		{
			out.close( );
			// Setting out to null makes later calls, including a second close, do nothing.
			out = null;
		}
	}

	@Override
	public void write ( byte[] bytes )
	throws IOException
	{
		if( out != null )
		{
			for( byte by : bytes )
			{
				// Each byte becomes one char, so 0x41 writes 'A'; nothing is flushed here.
				out.write( (char)by );
			}
		}
	}

	@Override
	public void write ( int b )
	throws IOException
	{
		if( out != null )
		{
			out.write( b );
		}
	}

	public void printMemoryUsage ()
	{
		// Collecting first brings the used figure closer to live data; integer division truncates,
		// so 1.9 MB prints as 1.
		System.gc( );
		int mb = 1024 * 1024;
		Runtime runtime = Runtime.getRuntime( );

		print( new SimpleDateFormat( "yyyy-MM-dd HH:mm > " ).format( new Date( ) ) );
		print( " Used Memory (Mb):" + ( runtime.totalMemory( ) - runtime.freeMemory( ) ) / mb );
		print( " Free Memory (Mb):" + runtime.freeMemory( ) / mb );
		print( " Total Memory (Mb):" + runtime.totalMemory( ) / mb );
		println( " Max Memory (Mb):" + runtime.maxMemory( ) / mb );
	}
}
