package com.elravan.mjx.core.types;

import com.elravan.mjx.component.Bindable;
import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.util.Dictionary;
import com.elravan.mjx.util.List;

import java.io.IOException;

import app.layout.BytecodeInterpreter;
import app.layout.ByteStream;

/**
 * Bindable function object.
 */
public class JSFunction extends Dictionary 
                        implements Bindable
{
    //--------------------------------------------------------------------------
    // Public Instance Variables:
    //--------------------------------------------------------------------------

    public int        offset = 0;
    /**
     * offset is the jump position of the function body within source.
     */
    public ByteStream source = null;
    
	//--------------------------------------------------------------------------
	// Constructors:
	//--------------------------------------------------------------------------
    
	/**
	 * Constructor for a function object.
	 */
	public JSFunction(int offset, ByteStream source)
	{
		this.offset = offset;
		this.source = source;
	}
    
    //--------------------------------------------------------------------------
    // Dictionary Superclass Overrides:
    //--------------------------------------------------------------------------

    /**
     * Generate a hashcode for this function based on its jump offset.
     */
    public int hashCode()
    {
    	// Identity is the offset alone, so functions at the same offset are equal and hash alike
    	// even when their sources differ; equals uses the same rule.
    	return offset;
    }
    
    /**
     * Determine equality for this functin based on is jump offset.
     */
    public boolean equals(Object object)
    {
    	if (object instanceof JSFunction)
    	{
    		if (offset == ((JSFunction) object).offset)
    		{
    			return true;
    		}
    		return false;    		
    	}
    	
    	return false;
    }
    
	//--------------------------------------------------------------------------
	// Bindable Interface Implementation:
	//--------------------------------------------------------------------------
	
	/**
	 * Invoke function in a frame without a parent frame.
	 */
	public Object invoke(Object arguments, Object context)
	{
		// The frame has no parent.
		Frame frame = new Frame(null, arguments, context);
		return execute(frame);
	}
	
	/**
	 * Invoke function with an explicit parent frame relationship.
	 */
	public Object invoke(Frame parent, Object arguments, Object context)
	{
		Frame frame = new Frame(parent, arguments, context);
		return execute(frame);
	}
	
	//--------------------------------------------------------------------------
	// Private Methods:
	//--------------------------------------------------------------------------

	/**
	 * Execute the host function with the provided frame.
	 */
	private Object execute(Frame frame)
	{
		try
		{
			// The seek is applied to the stream returned by copy(), not to source itself.
			ByteStream stream = source.copy();
			stream.seek(offset);
			return BytecodeInterpreter.execute(frame, stream);
		}
		catch(IOException e)
		{
            // The IOException is kept as the cause.
            throw new CoreException("Failed to invoke " + this, e);
		}
	}
	
    //--------------------------------------------------------------------------
    // Scriptable Interface Implementation:
    //--------------------------------------------------------------------------

    /**
     * Get the Scriptable value for this object.
     */
    public Object get(String name) 
    {
    	Object value = super.get(name);
        switch(name.hashCode())
        {
    	    case -598792926:	// prototype
    		    // The prototype is created on first read and stored, so later reads return the
    		    // same object.
    		    if (value == null)
    		    {
    			   value = new JSObject();
    		       super.set(name, value);
    		    }
    		    break;
        }
        
        return value;
    }
    
    /**
     * Set the value for a Scriptable object.
     */
    public void set(String name, Object value) 
    {
        switch(name.hashCode())
        {
    	    case -598792926:	// prototype
    		    // When a prototype already exists, the new value is initialized from the old one
    		    // before it is stored. The new value must be Prototypeable or the cast throws.
    		    if (super.get(name) != null)
    		    {
        		    Prototypeable prototype = (Prototypeable) super.get(name);
        		    ((Prototypeable) value).initialize(prototype);
    		    }
    		    break;
        }
    	
        super.set(name, value);
    }
    
    //--------------------------------------------------------------------------
    // Scriptable Interface Overrides:
    //--------------------------------------------------------------------------
	
    /**
     * Invoke a scritable method. 
     */
    public void invoke(String method, List args, Frame frame) 
    {
    	// Functions expose no script methods, so every call throws.
    	throw new CoreException("method " + method + "() not support by type Function");
    }    
	
	/**
	 * String representation of this  object.
	 */
	public String toString()
	{
		return "Function [" + offset + "]";
	}	
}
