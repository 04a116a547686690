package com.elravan.mjx.util;

import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.types.JSArray;
import com.elravan.mjx.core.types.JSNumber;

public class StringUtil implements Scriptable
{
	/**
	 * Invokes a string method, selected by the hash code of its name, and pushes the result onto the frame.
	 * @param aString
	 * @param method
	 * @param args
	 * @param frame
	 */
	public static void invoke( String aString, String method, List args, Frame frame )
	{
		// Dispatch is on the name's hash code; a name that matches no case pushes nothing onto the
		// frame.
		switch( method.hashCode() )
		{
			case 109648666:	// "split".hashCode():
				frame.push( split(aString, args) );
				return;
			case -399551817:	// "toUpperCase".hashCode():
				frame.push( aString.toUpperCase() );
				return;
			case -1137582698:	// "toLowerCase".hashCode()
				frame.push( aString.toLowerCase() );
				return;
			case 1943291465:	// "indexOf".hashCode():
				// indexOf takes exactly one argument and searches for the whole string.
				if ( args.size() != 1 )
					throw new CoreException("Invalid number of args for indexOf()");
				frame.push( aString.indexOf(TypeUtil.toString(args.get(0))) );
				return;
			case -467511597: // "lastIndexOf".hashCode():
				// Searches for the whole string, as indexOf does.
				frame.push( aString.lastIndexOf( TypeUtil.toString(args.get(0)) ) );
				return;
			case 397153782: // "charCodeAt".hashCode():
				// An index out of range throws StringIndexOutOfBoundsException.
				frame.push( aString.charAt( TypeUtil.toInt(args.get(0)) ) );
				return;
			case -1354795244: // "concat".hashCode():
				if ( args.size() == 0 )
					throw new CoreException("Invalid number of args for contat()");

				frame.push( concat(aString, args) );
				return;
			case -1361633751: // "charAt".hashCode():
				frame.push( String.valueOf(aString.charAt(TypeUtil.toInt(args.get(0)))) );
				return;
			case 109526418: // "slice".hashCode():
				frame.push( slice(aString, args) );
				return;
			case 530542161: // "substring".hashCode():
				frame.push( substring(aString, args) );
				return;
			case -1919300188:	// parses the string as an int, null when it is not a number
				try
				{
					frame.push( new JSNumber(Integer.parseInt(aString)) );
				}
				catch( NumberFormatException e )
				{
					frame.push( null );
				}
				return;
		}
	}
	
	public static String concat( String aString, List args )
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append( aString );

		for( int ii=0; ii<args.size(); ii++ )
			strBuf.append( TypeUtil.toString(args.get(ii)) );

		return strBuf.toString();
	}
	
	/**
	 * Returns the part of the string starting at args[0], of length args[1] if given.
	 * @param aString
	 * @param args
	 * @return
	 */
	public static String slice( String aString, List args )
	{
		int start = TypeUtil.toInt( args.get(0) );
		// A negative start counts from the length, e.g. "hello" with -2 starts at 3.
		if ( start < 0 )
			start = aString.length() + start;

		if ( args.size() >= 2 )
		{
			int len = TypeUtil.toInt(args.get(1));
			// The second argument is a length, so the end is start+len.
			return aString.substring( start, start+len );
		}

		return aString.substring( start );
	}
	
	/**
	 * Splits the string at any of the delimiter characters in args[0], up to args[1] parts if given.
	 * @param aString
	 * @param args
	 * @return
	 */
	public static JSArray split( String aString, List args )
	{
		// The delimiter is a set of characters, and runs of delimiters are skipped, e.g. "a,,b"
		// split by "," gives ["a","b"].
		String delim = TypeUtil.toString(args.get(0));
		StringTokenizer parser = new StringTokenizer( aString, delim );

		JSArray parts = null;
		if ( args.size() >= 2 )
		{
			int length = TypeUtil.toInt(args.get(1));
			// Stops after length parts; text after the last part taken is dropped.
			parts = new JSArray(length);
			int ii    = 0;
			while( ii < length && parser.hasMoreTokens() )
			{
				parts.push( parser.nextToken() );
				ii++;
			}
		}
		else
		{
			parts = new JSArray();			
			while( parser.hasMoreTokens() )
				parts.push( parser.nextToken() );
		}

		return parts;
	}

	public static String substring( String aString, List args )
	{
		int start = TypeUtil.toInt( args.get(0) );
		if ( start < 0 )
			start = aString.length() + start;

		if ( args.size() >= 2 )
		{
			int end = TypeUtil.toInt(args.get(1));
			// A negative end counts from the full length, as start does, e.g. "hello" with -1 ends
			// at 4.
			if ( end < 0 )
				end = aString.length() + end;

			return aString.substring( start, end );
		}

		return aString.substring( start );
	}

	/**
	 * Not implemented
	 * @param key
	 * @return
	 */
	public Object get(String key)
	{
		return null;
	}

	/**
	 * Not implemented
	 * @param key
	 * @param object
	 */
	public void set(String key, Object object)
	{
	}

	/**
	 * Invokes a static String method; only fromCharCode is supported.
	 * @param method
	 * @param args
	 * @param frame
	 */
	public void invoke(String method, List args, Frame frame)
	{
		switch( method.hashCode() )
		{
			case -989967315://fromCharCode();
			    StringBuffer fromCharStr = new StringBuffer();
			    // Each argument is cast to char, keeping its low 16 bits, e.g. 65601 becomes 65
			    // ('A').
			    for ( int ii=0; ii<args.size(); ii++ )
			         fromCharStr.append( (char)TypeUtil.toInt(args.get(ii)) );

				frame.push( fromCharStr.toString() );
				break;

			default: // throw an exception
				throw new CoreException("Invalid method " + method + " for object String" );
		}
	}
}
