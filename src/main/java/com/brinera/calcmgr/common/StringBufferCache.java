/*
 * Pools StringBuilder instances through ObjectCache, with the pool size and buffer size limit read
 * from configuration. Callers take a cleared builder from getBuffer and hand it back with
 * releaseBuffer or releaseBufferString when done. When the configured size is zero or below, no
 * pool exists, each call returns a new builder and releasing does nothing.
 */
package com.brinera.calcmgr.common;

public class StringBufferCache extends ObjectCache<StringBuilder>
{
	private static final int MAX_SIZE = ConfigurationManager.getProperty( "STRINGBUFFERCACHE_MAX_SIZE", 20 );
	private static final int MAX_BUFSIZE = ConfigurationManager.getProperty( "STRINGBUFFERCACHE_MAX_BUFSIZE", 4096 );
	/**
	 * A non-positive MAX_SIZE disables pooling altogether.
	 */
	private static final StringBufferCache cache = ( MAX_SIZE <= 0 ) ? null : new StringBufferCache( );

	public static final String MBEAN_NAME = "StringBuilder";

	private StringBufferCache ()
	{
		super( MBEAN_NAME, StringBuilder.class, MAX_SIZE, MAX_BUFSIZE );
	}

	@Override
	protected int getItemsCount ( StringBuilder builder )
	{
		// Measures a builder by its capacity, not its current length.
		return ( builder != null ) ? builder.capacity( ) : 0;
	}

	@Override
	protected void clearObject ( StringBuilder builder )
	{
		builder.setLength( 0 );
	}

	@Override
	protected void initObject ( StringBuilder builder )
	{
		builder.setLength( 0 );
	}

	public static StringBuilder getBuffer ()
	{
		return getBuffer( null );
	}

	public static StringBuilder getBuffer ( String text )
	{
		if( cache == null )
		{
			return ( text != null ) ? new StringBuilder( text ) : new StringBuilder( );
		}

		StringBuilder b = cache.getObject( );
		b.setLength( 0 );
		if( text != null )
		{
			b.append( text );
		}
		return b;
	}

	public static StringBuilder getBuffer ( int length )
	{
		// Requests of MAX_BUFSIZE or more bypass the pool, so 5000 gets a new builder, while 100
		// gets a pooled one whose capacity is not adjusted.
		if( cache == null || length >= MAX_BUFSIZE )
		{
			return new StringBuilder( length );
		}
		StringBuilder b = cache.getObject( );
		b.setLength( 0 );
		return b;
	}

	public static void releaseBuffer ( StringBuilder buf )
	{
		if( cache != null )
		{
			cache.releaseObject( buf );
		}
	}

	public static String releaseBufferString ( StringBuilder buf )
	{
		// The string is taken before release because the builder can be reused once it is
		// returned.
		String text = ( buf != null ) ? buf.toString( ) : null;

		if( cache != null )
		{
			cache.releaseObject( buf );
		}
		return text;
	}

	public static ObjectCache<?> getCache ()
	{
		return cache;
	}
}
