package com.elravan.mjx.util;

/**
 * Maintains an ordered collection of objects based on a numeric key
 * objects are accessed sequentially during iteration while 'key' only exists
 * for sorting insertion.
 * 
 * objects are sorted one by one based on their key values.
 *
 */
public class OrderedList
{
	private int[] keys;
	private Object[] values;
	private int size;
	
	public OrderedList()
	{
		keys = new int[3];
		values = new Object[3];
		size = 0;
	}
	
	/**
	 * Add a new object to the list based on it's key;
	 * Insertion occurs based on the ordered sequence of keys.
	 */
	public void add( final int key, Object obj )
	{
		if ( size == 0 )
		{
			keys[0] = key;
			values[0] = obj;
			size ++;
			return;
		}
		
		for ( int ii = 0; ii < size; ii++ )
		{
			// Using <= places an equal key after the existing ones, so equal keys keep their
			// insertion order.
			if ( keys[ii] <= key ) continue;
			
			insertAt( ii, key, obj );
			return;
		}
		
		// No larger key found, append at the end
		keys = growIntArray( keys, size );
		values = growObjectArray( values, size );
		
		// No larger key was found, so the object is appended after the array has been grown if
		// full.
		keys[size] = key;
		values[size] = obj;
		size++;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public Object getObject( int index )
	{
		if ( index < 0 || index >= size ) return null;
		return values[index];
	}
	
	private void insertAt( int index, final int key, Object value )
	{
		// Grows first so there is a free slot for the shift. Capacity doubles, 3 to 6 to 12.
		keys = growIntArray( keys, size );
		values = growObjectArray( values, size );
		
		System.arraycopy( keys, index, keys, index+1, size-index );
		System.arraycopy( values, index, values, index+1, size-index );

		keys[index] = key;
		values[index] = value;
		size++;
	}
	
	// Inline util to grow array
	private static int[] growIntArray( int[] source, int size )
	{
		// Returns the same array while a free slot remains past size.
		if ( source.length > size ) return source;
		
		int[] newList = new int[source.length*2];
		System.arraycopy( source, 0, newList, 0, source.length );
		
		return newList;
	}
	
	private static Object[] growObjectArray( Object[] source, int size )
	{
		if ( source.length > size ) return source;
		
		Object[] newList = new Object[source.length * 2];
		System.arraycopy( source, 0, newList, 0, source.length );
		
		return newList;
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append( "OrderedList[" );
		for ( int ii = 0; ii < size; ii++ )
		{
			if ( ii > 0 ) buffer.append( ", " );
			buffer.append( "(" );
			buffer.append( keys[ii] );
			buffer.append( ")" );
			buffer.append( values[ii] );
		}
		buffer.append( "]" );
		return buffer.toString();
	}
	
	public void clear()
	{
		for ( int ii = 0; ii < size; ii++ )
			values[ii] = null;
		
		values = new Object[3];
		keys = new int[3];
		size = 0;
	}
}
