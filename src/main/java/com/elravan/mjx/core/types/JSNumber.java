package com.elravan.mjx.core.types;

/**
 * Wrapper for a number value.
 */
public class JSNumber
{
    //--------------------------------------------------------------------------
    // Public Instance Variables:
    //--------------------------------------------------------------------------
	
	public int value;
	
	//--------------------------------------------------------------------------
	// Constructors:
	//--------------------------------------------------------------------------
	
	/**
	 * Constructor for a number object.
	 */
	public JSNumber(int value) 
	{
		// Holds a 32-bit int, so fractional values cannot be represented; value is public and
		// mutable.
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
