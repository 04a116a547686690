/*
 * Dictionary-backed script object. invoke accepts bind, listen and reset, and any other name
 * throws. get reports length as the field count and otherwise reads the stored field. initialize
 * clones a JSObject prototype field by field: Prototypeable values get new instances, and each
 * constraint and listener is attached again under the same name.
 */
package com.elravan.mjx.core.types;

import com.elravan.mjx.component.Bindable;
import com.elravan.mjx.component.Indexable;
import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.util.Dictionary;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

/**
 * Generic linked composite structure representing a dynamic data type.
 */
public class JSObject extends Dictionary 
                      implements Bindable, Indexable, Prototypeable
{
    //--------------------------------------------------------------------------
    // Public Constructors:
    //--------------------------------------------------------------------------
    
	// NONE (Default)

    //--------------------------------------------------------------------------
    // Prototypeable Interface Implementation:
    //--------------------------------------------------------------------------

    public void initialize(List list) {}

	/**
	 * Clone this object by extracting the dynamic "properties" and 
	 * "functions" from a given prototype.
	 */
	public void initialize(Prototypeable prototype) 
	{
		// Any exception thrown inside the copy, from Moblet.newInstance, set, bind or listen,
		// becomes a CoreException naming the prototype.
		try
		{
		    // A prototype that is not a JSObject leaves this object unchanged, as does
		    // initialize(List).
		    if (prototype instanceof JSObject)
		    {
		    	JSObject source = (JSObject) prototype;
		    	for(int i = 0; i < source.size(); i++)
		    	{
		    		// Fields are read by position, 0 to size() - 1, giving key, value, constraint
		    		// and listener together.
		    		Dictionary.Field field = source.getField(i);
		    		String  name     = field.key;
		    		Object  value    = field.value;
		    		// A field that refers to the prototype itself is copied as a reference, so cloning
		    		// does not clone the prototype again and again.
		    		if ((value instanceof Prototypeable) && (value != source))
		    		{
		                set(name, Moblet.newInstance((Prototypeable) value));
		    		}
		    		else
		    		{
		    			set(name, value);
		    		}
		    		// The same constraint and listener function objects are attached to the clone,
		    		// after its value has been set, so prototype and clone share them.
		    		if(field.constraint != null)
		    		{
		    			bind(name, field.constraint);
		    		}
		    		if(field.listener != null)
		    		{
		    			listen(name, field.listener);
		    		}
		    	}
		    }
		}
		catch(Exception e)
		{
			throw new CoreException("Failed to clone prototype: " + prototype);
		}
	}
	
    //--------------------------------------------------------------------------
    // Public Methods:
    //--------------------------------------------------------------------------
    
	/**
	 * Return the integer representation of the named field.
	 */
	public int getInt(String name) 
	{
		// This goes through get, so getInt("length") gives the field count rather than any stored
		// length field.
		return TypeUtil.toInt(get(name));
	}
	
    //--------------------------------------------------------------------------
    // Scriptable Interface Implementation:
    //--------------------------------------------------------------------------

	/**
	 * Return the Java representation of the named field.
	 */
	public Object get(String name) 
	{
		switch(name.hashCode())
		{
		    // length is computed from size() on every read, as a new JSNumber, and hides any
		    // stored field of that name.
		    case -1106363674:	// length
		    	return new JSNumber(size());
		    default:
		    	return super.get(name);
		}
	}
	
	/**
	 * Invoke a scritable method. 
	 */
	public void invoke(String method, List args, Frame frame) 
	{
		// bind and listen need exactly two arguments, a name turned to text by TypeUtil.toString
		// and a JSFunction; anything else throws CoreException.
		switch (method.hashCode())
		{
            case 3023933: // bind()
            {
                if (args.size() == 2)
                {
                	String key = TypeUtil.toString(args.get(0));
                	Object function = args.get(1);
                	if(function instanceof JSFunction)
                	{
                	    bind(key, (JSFunction) function);
                	}
                	else
                	{
                        throw new CoreException("Invalid bind constraint " + function);
                	}
                }
                else
                {
                	throw new CoreException("Invalid number of arguments for bind.");
                }
                break;
            }
            case -1102508601: // listen(name, function)
            {	
                if (args.size() == 2)
                {
                	String key = TypeUtil.toString(args.get(0));
                	Object function = args.get(1);
                	if(function instanceof JSFunction)
                	{
                	    listen(key, (JSFunction) function);
                	}
                	else
                	{
                        throw new CoreException("Invalid listener " + function);
                	}
                }
                else
                {
                	throw new CoreException("Invalid number of arguments for listen.");
                }
                break;
            }
            case 108404047: // reset()
            {
            	// reset does not check its arguments, so any that are passed are ignored.
            	reset();
            	break;
            }
            default:
            {
            	throw new CoreException("Unsupported Method " + method);
            }
		}
	}
	
	//--------------------------------------------------------------------------
	// Public Methods:
	//--------------------------------------------------------------------------
	
	/**
	 * String representation of this object.
	 */
	public String toString()
	{
		// getClass() gives the runtime class, so a subclass prints its own simple name, for
		// example "JSObject" followed by the Dictionary's text.
		String type = getClass().getName();
		return type.substring(type.lastIndexOf('.') + 1) + super.toString();
	}
}
