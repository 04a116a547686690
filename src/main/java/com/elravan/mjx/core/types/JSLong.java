package com.elravan.mjx.core.types;

/**
 * Wrapper for a long number value.
 */
public class JSLong
{
    //--------------------------------------------------------------------------
    // Public Instance Variables:
    //--------------------------------------------------------------------------
	
	public long value;
	
	//--------------------------------------------------------------------------
	// Constructors:
	//--------------------------------------------------------------------------
	
	/**
	 * Constructor for a number object.
	 */
	public JSLong(long value) 
	{
		// Holds a 64-bit value, whereas JSNumber holds an int; value is public and mutable.
		this.value = value;
	}
	
	//--------------------------------------------------------------------------
	// Public Methods:
	//--------------------------------------------------------------------------
	
    public String toString() 
    {
        return String.valueOf(value);
    }
}
