package com.elravan.mjx.core.types;

import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import java.util.Random;

/**
 * Utility for basic math operations.
 */
public class JSMath extends Random 
                    implements Scriptable
{
    //--------------------------------------------------------------------------
    // Public Consants:
    //--------------------------------------------------------------------------
	
	public static final Object NAN = new Object() 
	{
		// NaN equals only itself by reference. No other object, including the string "NaN", is
		// equal to it, even though the hash codes match.
		public final boolean equals(Object object)
		{
			return (this == object) ? true : false;
		}
		
		public final int hashCode()
		{
			return "NaN".hashCode();
		}
		
		public final String toString()
		{
			return "NaN";
		}
	};
	
	//--------------------------------------------------------------------------
    // Constructors:
    //--------------------------------------------------------------------------
	
	/**
	 * Construct a new Math object seeded with the current time.
	 */
	public JSMath()
	{
		// Seeded with the current time, so runs started at different milliseconds produce
		// different sequences.
		super(System.currentTimeMillis());
	}

    //--------------------------------------------------------------------------
    // Scriptable Interface Implementation:
    //--------------------------------------------------------------------------

	public void init(List args)
	{
	}

	public Object get(String name) 
	{
		return null;
	}
	
	public void set(String name, Object value) {}
	
	public void invoke(String method, List args, Frame frame) 
	{
		// Argument counts must match exactly or the call throws. Arguments go through
		// TypeUtil.toInt and all results are ints.
		switch(method.hashCode())
		{
	    	case 96370:			// abs()
	    	{
	    		if (args.size() != 1)
	    			throw new CoreException("Invalid args for Math.abs()");
	    		frame.push(abs(TypeUtil.toInt(args.get(0))));
	    		break;
	    	}
	    	case 111192:		// pow()
	    	{
	    		if (args.size() != 2)
	    			throw new CoreException("Invalid args for Math.pow()");
	    		frame.push(pow(TypeUtil.toInt(args.get(0)), 
	    				       TypeUtil.toInt(args.get(1))));
	    		break;
	    	}
	    	case 107876:		// max()
	    	{
	    		if (args.size() != 2)
	    			throw new CoreException("Invalid args for Math.max()");
	    		frame.push(max(TypeUtil.toInt(args.get(0)), 
	    				       TypeUtil.toInt(args.get(1))));
	    		break;
	    	}
	    	case 108114:		// min()
	    	{
	    		if (args.size() != 2)
	    			throw new CoreException("Invalid args for Math.min()");
	    		frame.push(min(TypeUtil.toInt(args.get(0)), 
				               TypeUtil.toInt(args.get(1))));
	    		break;
	    	}
	    	case -938285885: 	    // random()
	    	{
	    		if (args.size() != 1)
	    			throw new CoreException("Invalid args for Math.random()");
	    		frame.push(random(TypeUtil.toInt(args.get(0))));
	    		break;
	    	}
	    	default:
	    		throw new CoreException("Unknown method " + method + args + " for Math object");
		}
	}
	
	//--------------------------------------------------------------------------
	// Public Methods:
	//--------------------------------------------------------------------------
    
	public int abs(int value)
	{
		// Math.abs(Integer.MIN_VALUE) stays negative.
		return Math.abs(value);
	}
	
	public int max(int left, int right)
	{
		return Math.max(left, right);
	}
	
	public int min(int left, int right)
	{
		return Math.min(left, right);
	}
	
	public int pow(int base, int exponent)
	{
		int result = 1;
		// e.g. pow(2, 3): the loop runs three times, giving 8; pow(x, 0) is 1. A negative exponent
		// gives the int part of 1 / base^-exponent. Int overflow wraps without an error.
		for(int i = 0; i < Math.abs(exponent); i++)
		{
			result = result * base;
		}
		
		return exponent < 0 ? 1 / result : result;
	}
	
	public int random(int max)
	{
		// For a positive max the result lies in 0..max-1; e.g. max 6 gives 0 to 5. A max of 0 has
		// no such range and is an error, as a divide by zero is.
		if (max == 0)
			throw new CoreException("Invalid args for Math.random()");
		return (nextInt() >>> 1) % max;
	}
}
