/*
 * Walks the double-quoted spans of a string: first() finds the first span and next() the one after
 * it, with start() and end() giving the indexes of the two quote characters. A quote preceded by a
 * backslash does not close a span, and next() skips single-quoted sections between spans. For a
 * "x" 'y"' "z", first gives 2 and 4, then next gives 11 and 13.
 */
package com.brinera.calcmgr.common;

public class StringMatcher
{
	private String text;
	private int len = 0;
	private int start = -1;
	private int end = -1;

	public StringMatcher ( String text )
	{
		this.text = text;
		len = text.length( );
	}

	public boolean first ()
	{
		// Unlike next(), this does not skip single-quoted text before the first quote.
		start = text.indexOf( '"' );
		if( start < 0 )
		{
			return false;
		}
		end = getEnd( start );
		if( end < 0 )
		{
			return false;
		}
		return true;
	}

	public boolean next ()
	{
		// next() needs a successful first(); before that, both indexes are -1.
		if( start < 0 || end < 0 )
		{
			return false;
		}

		int i1 = getStart( end );
		if( i1 < 0 )
		{
			return false;
		}

		int i2 = getEnd( i1 );
		if( i2 < 0 )
		{
			return false;
		}

		start = i1;
		end = i2;
		return true;
	}

	public int start ()
	{
		return start;
	}

	public int end ()
	{
		return end;
	}

	// Finds the next double quote after start, skipping single-quoted sections.
	private int getStart ( int start )
	{
		char ch;
		int e;
		for( int i = start + 1; i < len; i++ )
		{
			ch = text.charAt( i );
			if( ch == '"' )
			{
				return i;
			}
			if( ch == '\'' )
			{
				e = getEnd( i, ch );
				if( e < 0 )
				{
					return -1;
				}
				i = e;
			}
		}
		return -1;
	}

	private int getEnd ( int start )
	{
		char prevCh = 0;
		char curCh;
		for( int i = start + 1; i < len; i++ )
		{
			curCh = text.charAt( i );
			if( curCh == '"' && prevCh != '\\' )
			{
				return i;
			}
			prevCh = curCh;
		}
		return -1;
	}

	private int getEnd ( int start, char endChar )
	{
		char prevCh = 0;
		char curCh;
		for( int i = start + 1; i < len; i++ )
		{
			curCh = text.charAt( i );
			if( curCh == endChar && prevCh != '\\' )
			{
				return i;
			}
			prevCh = curCh;
		}
		return -1;
	}
}
