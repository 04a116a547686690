package com.elravan.mjx.util;

import com.elravan.mjx.core.types.JSBoolean;
import com.elravan.mjx.core.types.JSLong;
import com.elravan.mjx.core.types.JSNumber;

/**
 * List class maintains a dynamically sized array of Objects.
 * Provides convenience methods for adding, removing, and shifting elements.
 */
public class List
{
	public Object[] list	= null;
	public int      count   = 0;

	public List()
	{
		list = new Object[5];
	}

	/**
	 *
	 * @param size initial capacity
	 */
	public List(int size)
	{
		list = new Object[size];
	}

	/**
	 * Grows the backing array when minCapacity is not below its length.
	 */
	public void ensureCapacity(int minCapacity)
	{
		int oldCapacity = list.length;
		// Grows only when minCapacity reaches the array length, by 5 slots at a time. A full
		// 5-slot list grows to 10.
		if (minCapacity >= oldCapacity)
		{
			Object oldData[] = list;
			int newCapacity = oldCapacity + 5;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;
			list = new Object[newCapacity];
			System.arraycopy(oldData, 0, list, 0, count);
		}
	}

	/**
	 * Opens a gap of amt slots at fromIndex.
	 */
	public void ensureCapacity(int fromIndex, int amt)
	{
		// Count grows by amt; the slots in the gap still hold copies of the shifted elements until
		// overwritten.
		ensureCapacity( size() + amt );
		System.arraycopy(list, fromIndex, list, fromIndex+amt, size()-fromIndex );
		count += amt;
	}

	public int size()
	{
		return count;
	}

	/**
	 * Removes and returns the first element in the array.
	 * @return
	 */
	public Object shift()
	{
		if ( size() == 0 ) return null;
		Object obj = get(0);
		System.arraycopy( list, 1, list, 0, --count );
		list[count] = null;
		return obj;
	}

	// just wrappers for primitives
	public void push(int i)
	{
		push( new JSNumber(i) );
	}

	public void push(boolean b)
	{
		push( (b==true) ? JSBoolean.TRUE : JSBoolean.FALSE );
	}
	
	public void push(long l)
	{
		push( new JSLong(l) );
	}

	// general method
	public void push(Object obj)
	{
		// Passing count grows the array exactly when it is full. A List(0) grows to 5 on its first
		// push.
		ensureCapacity( count );
		list[count] = obj;
		count++;
	}

	/**
	 * Removes and returns the last element in the array.
	 * @return
	 */
	public Object pop()
	{
		if ( count <= 0 ) return null;
		Object obj = list[--count];
		// Clears the vacated slot so it no longer holds the reference.
		list[count] = null;
		return obj;
	}

	/**
	 * Returns the last element without removing it.
	 * @return
	 */
	public Object peek()
	{
		if ( count <= 0 )
			return null;
		return list[count-1];
	}

	public Object get(int index)
	{
		if ( index >= count ) return null;
		return list[index];
	}

	/**
	 * Searches the elements by identity.
	 */
	public int indexOf(Object obj)
	{
		for( int ii=0; ii<count; ii++ )
			if ( list[ii] == obj ) return ii;

		return -1;
	}

	public void set(int index, Object value)
	{
		// Setting past the end raises count to index+1. Slots in between are cleared, so no
		// element removed from them shows again.
		if (index >= count)
		{
			ensureCapacity(index + 1);
			for ( int ii=count; ii<index; ii++ )
				list[ii] = null;
			list[index] = value;
			this.count = index + 1;
			return;
		}
		list[index] = value;
	}

	public void clear()
	{
		for ( int ii=0; ii<count; ii++ )
			list[ii] = null;
		count = 0;
	}

	/**
	 * Removes the entry from the array.  Subsequent elements are then shifted down.
	 * @param entry
	 * @return
	 */
	public boolean remove(Object entry)
	{
		if ( entry == null ) return false;
		for( int ii=0; ii<count; ii++ )
		{
			Object obj;
			if ( ( obj = list[ii] ) != null )
			{
				// Matching uses the stored element's equals with entry as the argument, so
				// Dictionary.Field matches a key string. Only the first match is removed.
				if ( obj.equals(entry) )
				{
					// Do a system the arrayCopy to shift
					System.arraycopy( list, ii+1, list, ii, count-ii-1 );
					count--; // decrement array count
					// Clears the vacated slot, so a later set() past the end finds no stale entry.
					list[count] = null;
					return true;
                }
			}
		}

		return false;
	}

	public String toString()
	{
	   StringBuffer listStr = new StringBuffer();
	   listStr.append( '[' );

	   for( int ii=0; ii<count; ii++ )
	   {
	   		listStr.append( list[ii] );

	   		if ( ii<count-1 )
	   			listStr.append( ", " );
	   }
	   listStr.append( ']' );

	   return listStr.toString();
	}
}
