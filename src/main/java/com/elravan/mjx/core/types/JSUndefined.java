package com.elravan.mjx.core.types;

/**
 * Singleton representation of an undefined field value.
 */
public class JSUndefined
{
    //--------------------------------------------------------------------------
    // Private Static Variables: 
    //--------------------------------------------------------------------------
	
    private static JSUndefined instance = null;
    
	//--------------------------------------------------------------------------
	// Constructors: 
	//--------------------------------------------------------------------------

    private JSUndefined()
    {
    	// The constructor is private, so getInstance is the only way to obtain the value.
    	super();
    }
    
	//--------------------------------------------------------------------------
	// Public Methods: 
	//--------------------------------------------------------------------------
	
	/**
	 * Get the singleton instance of this class.
	 */
	public static Object getInstance()
	{
		// Created lazily on the first call; later calls return the same instance, so identity
		// comparison works.
		if(instance == null)
		{
			instance = new JSUndefined();
		}
		return instance;
	}
    
	/**
	 * String representation of this object.
	 */
	public String toString()
	{
		return "Undefined";
	}
}
