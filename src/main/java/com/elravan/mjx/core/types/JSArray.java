/*
 * Holds script array values as a List and answers the script side of arrays. get answers only
 * length, set ignores every name, and invoke maps method names to list operations or to the static
 * helpers. invoke pushes a result onto the frame for unshift, join, pop, shift and slice. The
 * helpers change the array they are given in place, except join and slice, which build new values.
 */
package com.elravan.mjx.core.types;

import com.elravan.mjx.component.Indexable;
import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

public class JSArray extends List 
                     implements Scriptable, Indexable, Prototypeable
{	
    //--------------------------------------------------------------------------
    // Public Constructors:
    //--------------------------------------------------------------------------
    
	public JSArray()
	{
		super();
	}

	public JSArray(int capacity)
	{
		super(capacity);
	}

    //--------------------------------------------------------------------------
    // Prototypeable Interface Implementation:
    //--------------------------------------------------------------------------

	/**
	 * Initialize this array from a generic list.
	 */
	public void initialize(List list) 
	{        
        // Elements are appended after any already present, so on a non-empty array the old
        // elements stay in front.
        for (int i = 0; i < list.size(); i++)
        {
        	push(list.get(i));
        }
	}
    
	/**
	 * Initialize this array from a moblet prototype.
	 */
	public void initialize(Prototypeable prototype) 
	{
        // A prototype that is not a JSArray leaves this array unchanged.
        if (prototype instanceof JSArray)
        {
            JSArray array = (JSArray) prototype;
            for(int i = 0; i < array.size(); i++)
            {
            	Object element = array.get(i);
            	// Prototypeable elements get a fresh instance from Moblet.newInstance, so they are
            	// not shared with the prototype; other elements are pushed as the same references.
            	if (element instanceof Prototypeable)
            	{
            		try
            		{
                        push(Moblet.newInstance((Prototypeable) element));
            		}
            		catch (Exception e)
            		{
            		    throw new CoreException("Failed to initialize from prototype: " + prototype);
            		}
            	}
            	else
            	{
            		push(element);
            	}
            }
        }
	}

	//--------------------------------------------------------------------------
	// Scriptable Interface Implementation:
	//--------------------------------------------------------------------------
	
    /**
     * Get the value of a named field for this object.
     */
    public Object get(String name) 
    {
		// Only length is answered, as a new JSNumber of the current size; any other name gives
		// null.
		switch (name.hashCode())
		{
		    case -1106363674:	// length
		    	return new JSNumber(size());
		}

		return null;
    }
    
	public void set(String name, Object value) {}

	/**
	 * Invoke a scritable method. 
	 */
	public void invoke(String method, List args, Frame frame) 
	{
		// A name with no case falls out of the switch and does nothing. concat, splice, clear,
		// reverse and push change the array but push nothing onto the frame.
		switch (method.hashCode())
		{            
		    case -1354795244:	// concat()
		    {
		    	concat(this, args);
		    	break;
		    }
		    case -277637751:	// unshift()
		    {
		    	frame.push(unshift(this, args));
		    	break;
		    }
		    case -895859076:	// splice()
		    {
		    	splice(this, args);
		    	break;
		    }
		    case 3267882:  		// join()
		    {
		    	frame.push(join(this, args));
		    	break;
		    }
		    case 94746189:		// clear()
		    {
		    	clear();
		    	break;
		    }
		    case 1099846370:	// reverse()
		    {
		    	reverse(this);
		    	break;
		    }
            case 3452698:		// push()
            {
            	// Only the first argument is appended; any further ones are ignored.
            	if (args.size() == 0)
            	{
            		throw new CoreException("Invalid args for Array.push()");
            	}
            	push(args.get(0));
            	break;
            }
            case 111185:		// pop()
            {
            	frame.push(pop());
            	break;
            }
            case 109407362:		// shift()
            {
            	frame.push(shift(this));
            	break;
            }
		    case 109526418:		// slice()
		    {
		    	frame.push(slice(this, args));
		    }
		}
	}

	//--------------------------------------------------------------------------
	// Static Methods:
	//--------------------------------------------------------------------------
	
	/**
	 * Merge the supplied dynamic arrays with this array. 
	 */
	public static void concat(JSArray dst, List args)
	{
		// Arguments that are not Indexable are skipped, so a JSNumber argument adds nothing.
		for(int j = 0; j < args.size(); j++)
    	{
	    	if (args.get(j) instanceof Indexable)
	    	{
	    		Indexable array = (Indexable) args.get(j);
	    		for(int i = 0; i < array.size(); i++)
	    		{
	    			dst.push(array.get(i));
	    		}
	    	}
    	}
	}

	/**
	 * Convert content of this array into a string. 
	 */
	public static String join(JSArray array, List args)
	{
    	// With no arguments the separator is a comma. The separator goes only between elements, so
    	// 1, 2, 3 with "-" give "1-2-3" and an empty array gives "".
    	String separator = (args.size() == 0) ? "," : TypeUtil.toString(args.get(0));
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < array.size(); i++)
        {
            result.append(TypeUtil.toString(array.get(i)));
            if (i < array.size() - 1)
            {
            	result.append(separator);
            }
        }
        
        return result.toString();
	}
	
	/** 
	 * Reverse the order of elements in the array.
     */
	public static void reverse(JSArray dst)
	{
    	Object tmp = null;
    	// Swaps from both ends toward the middle; size 5 swaps (0,4), (1,3) and then (2,2), the
    	// middle element with itself.
    	for (int i = 0, j = dst.size() - 1; i <= j; i++, j--)
    	{
    		tmp = dst.get(i);
    		dst.set(i, dst.get(j));
    		dst.set(j, tmp);
    	} 		
	}
	
	/** 
	 * Remove the first element and shift the contents to the left.
     */
	public static Object shift(JSArray dst)
	{
		if (dst.size() == 0)
		{
			return null;
		}
		
		Object element = null;
		// Each later element moves one place left, leaving the last slot a copy of the one before
		// it, which pop() then removes.
		if (dst.size() > 1)
		{
			element = dst.get(0);
			for(int i = 1; i < dst.size(); i++)
			{
				dst.set(i - 1, dst.get(i));
			}
			dst.pop();
		}
		else
		{
			element = dst.pop();
		}
		
		return element;
	}
	
	/**
	 *  Return a portion of this array as a new array without modifying the source.
     */
	public static JSArray slice(JSArray array, List args)
	{
		if (args.size() < 1)
		{
			throw new CoreException("Insuficient number of args for slice() method");
		}
		// A negative start counts from the end: size 5 with -2 starts at 3.
		int min = TypeUtil.toInt(args.get(0));
		if (min < 0)
		{
			min = array.size() + min;
		}
		// The end index is inclusive. It defaults to the last index, and a negative end counts
		// back from the last index, so size 5 with -1 ends at 3; slice(1, 2) on a, b, c, d gives b
		// and c.
		int max = (args.size() > 1) ? TypeUtil.toInt(args.get(1)) : array.size() - 1;
		if (max < 0) 
		{
			max = array.size() - 1 + max;
		}
		
		JSArray result = new JSArray();
		// The size check stops the copy at the last element when the end lies beyond it.
		for (int i = min; i <= max && i < array.size(); i++)
		{
			result.push(array.get(i));
		}

		return result;
	}
	
	/** 
	 * Remove and replace elements in an array. 
	 */
	public static void splice(JSArray dst, List args)
	{
		if (args.size() < 3)
		{
			throw new CoreException("Insuficient number of args for splice() method");
		}
		int index = TypeUtil.toInt(args.get(0));
		int count = TypeUtil.toInt(args.get(1));
		int args_index = 2;
		int end_index = 0;

		// With a positive count, that many values overwrite the slots from index on, and the
		// remaining values are then set from the slot after them. For example, splice(1, 1, x, y)
		// sets x at 1, then y at 2 after ensureCapacity(2, 1).
		if (count > 0)
		{
			end_index = index + count;
			for(int i = index; i < end_index; i++)
			{
				dst.set(i, args.get(args_index++));
			}
			index = end_index;
		}
		
		dst.ensureCapacity(index, args.size() - args_index);
		while(args_index < args.size())
		{
			dst.set(index++, args.get(args_index++));
		}
	}
		
	/**
	 * Add elements to the beggining of an array and return the new array length.
     */
	public static int unshift(JSArray dst, List args)
	{
		dst.ensureCapacity(0, args.size());
		for(int i = 0; i < args.size(); i++)
		{
			dst.set(i, args.get(i));
		}

		return dst.size();
	}
	
	//--------------------------------------------------------------------------
	// Public Methods:
	//--------------------------------------------------------------------------
	
	/**
	 * Return a string representation of this array.
	 */
	public String toString() 
	{
		// StringBuffer.append(Object) writes each element's toString(), and a null element as
		// null, giving for example [1, a].
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		for(int i = 0; i < size(); i++)
		{
			buffer.append(get(i));
			if (i < size() - 1)
			{
				buffer.append(", ");
			}
		}
		buffer.append("]");
		return buffer.toString();
	}
}
