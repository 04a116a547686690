/*
 * Wraps a boolean in a public, non-final field, with TRUE and FALSE as shared instances, and
 * prints it as "true" or "false".
 */
package com.elravan.mjx.core.types;

/**
 * Wrapper for a boolean value.
 */
public class JSBoolean
{
    //--------------------------------------------------------------------------
    // Public Constants and Static Methods:
    //--------------------------------------------------------------------------
	
	public static final JSBoolean TRUE  = new JSBoolean(true);
	/**
	 * These two instances are shared by every holder, so a change to their value field is seen
	 * everywhere.
	 */
	public static final JSBoolean FALSE = new JSBoolean(false);
	
    //--------------------------------------------------------------------------
    // Public Instance Variables:
    //--------------------------------------------------------------------------
	
	public boolean value;
	
	//--------------------------------------------------------------------------
	// Constructors:
	//--------------------------------------------------------------------------
	
	/**
	 * Constructor for a boolean object.
	 */
	public JSBoolean(boolean value) 
	{
		this.value = value;
	}
	
	//--------------------------------------------------------------------------
	// Public Methods:
	//--------------------------------------------------------------------------
	
    public String toString() 
    {
        // Gives "true" or "false" through String.valueOf.
        return String.valueOf(value);
    }
}
