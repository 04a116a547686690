package com.elravan.mjx.util;

import com.elravan.mjx.component.Bindable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.types.JSArray;
import com.elravan.mjx.core.types.JSFunction;
import com.elravan.mjx.core.types.JSUndefined;

import java.util.Enumeration;
import java.util.Hashtable;

import app.layout.CssStyle;

/**
 * Dictionary is a collection that pairs field keys with values, keeping the order in which fields were added.
 */
public class Dictionary
{
	//---------- INNER CLASSES ----------
	public static class Field
	{
		public String key		= null;
		public Object value		= null;

		// A scripted field may be notified of value changes via listener,
		// or constrained by a function whose result becomes the field's value.
		public JSFunction listener = null;
		public JSFunction constraint   = null;

		public Field(String key, Object value)
		{
			this.key = key;
			this.value = value;
		}

		public String toString()
		{
			return key + ":" + (value == null ? null : value.toString());
		}

		/**
		 * Compares the key with the given object, not with another Field, so List.remove(key) in
		 * del finds a field by its key string.
		 */
		public boolean equals(Object obj)
		{
			if ( key == null ) return false;

			return key.equals(obj);
		}

		public int hashCode()
		{
			if ( key == null )
				return super.hashCode();
			else
				return key.hashCode();
		}
	}
	//---------- END INNER CLASSES ----------

	//---------- MEMBERS ----------
	private Hashtable	fieldsByKey		= new Hashtable();
	private List		fieldsInOrder   = new List();

	//---------- CONSTRUCTION ----------
 	public Dictionary()
	{
	}

	//---------- FIELD ACCCESS ----------
	public Field getField(int index)
	{
		// An index at or past size returns null instead of throwing.
		if ( index < size() )
			return (Field) fieldsInOrder.get(index);
		else
			return null;
	}

	public Field getField(Object key)
	{
		return (Field) fieldsByKey.get(key);
	}

	public void setField(Object key, Field f)
	{
		// Only a key not yet present is appended, so each key appears once in the insertion order.
		if ( fieldsByKey.containsKey(key) == false )
			fieldsInOrder.push(f);

		fieldsByKey.put( key, f );
	}

	public void clear()
	{
		fieldsByKey.clear();
		fieldsInOrder.clear();
	}

	public void del(String key)
	{
		fieldsByKey.remove(key);
		// Removal from the order list depends on Field.equals matching the stored field against
		// the key string.
		fieldsInOrder.remove(key);
	}

	public Object get(String aKey)
	{
		Field f;
		if ( (f = getField( aKey )) != null )
			return f.value;

		return null;
	}

	public void set(String aKey, Object aValue)
	{
		if ( aKey == null ) return;

		Field f;
		// Creating a field does not call a listener; it is called only when an existing field's
		// value is overwritten.
		if( (f = getField(aKey)) == null )
			setField( aKey, new Field(aKey, aValue) );
		else
		{
			f.value = aValue;
			if ( f.listener != null )
				f.listener.invoke( null, this );
		}
	}

	/**
	 * Returns the key of the field at the given index.
	 */
	public Object get(int index)
	{
		Field f;
		if ( (f = getField(index)) != null )
			return f.key;

		return null;
	}

	public void set(int index, Object value)
	{
		Field f;
		if ( (f = getField(index)) != null )
			f.value = value;
		else
			throw new CoreException("No field at index "+index+" to set.");
	}

	public int size()
	{
		return fieldsByKey.size();
	}

	/**
	 * Listeners are notified after the value of an existing field changes.
	 * @param key
	 * @param listener
	 */
	public void listen( String key, JSFunction listener )
	{
		Field f;
		if ( (f = getField(key)) != null )
			f.listener = listener;
		else
		{
			// Listening on a missing key creates a placeholder holding JSUndefined so the listener
			// has a field to attach to; the placeholder counts toward size and order.
			f = new Field(key, JSUndefined.getInstance());
			f.listener = listener;
			setField( key, f );
		}
	}

	/**
	 * Binds a constraint to the field and sets the field to the constraint's result.
	 * @param key
	 * @param constraint
	 */
	public void bind( String key, JSFunction constraint )
	{
		Field f;
		if ( (f = getField(key)) != null )
			f.constraint = constraint;
		else
		{
			f = new Field(key, JSUndefined.getInstance());
			f.constraint = constraint;
			setField( key, f );
		}


		// Set value to resolve constraint
		try
		{
		// The result goes through set, so a listener on this field is called. An exception from
		// the constraint is discarded and the field keeps its previous value.
		set( f.key, f.constraint.invoke( null, this ) );
		}
		catch(Exception e) { }
	}

	/**
	 * Re-evaluates every constraint and stores its result in the field.
	 */
	public void reset()
	{
		// Keys come from the hashtable, so constraints run in hash order, not insertion order.
		for( Enumeration elements = fieldsByKey.keys(); elements.hasMoreElements(); )
		{
			Field f;
			if ( (f = getField(elements.nextElement())).constraint != null )
			{
				try
				{
					set( f.key, f.constraint.invoke( null, this ) );
				}
				catch(Exception e) { }
			}
		}
	}

	//---------------------- UTILITIES ----------------------
	public String toString()
	{
	   StringBuffer dictStr = new StringBuffer();
	   dictStr.append( '{' );


	   // Fields are listed in hash order. toString(String, String) lists them in insertion order.
	   for( Enumeration elements = fieldsByKey.keys(); elements.hasMoreElements(); )
	   {
	      Field f;
	      if ( (f = getField(elements.nextElement())) != null )
		  {
			 String key = f.key;
	         Object  value  = f.value;
	         dictStr.append( key );
	         dictStr.append( ':' );
	         if ( value instanceof JSArray )
	         {
	         	int len = ((JSArray)value).size();
	         	dictStr.append( "[" + len + "]" );
	         }
	         else if ( value instanceof Bindable )
	         {
	         	Object id = null;
	         	// CssStyle values are Bindable but are not asked for an id.
	         	if ( !(value instanceof CssStyle) )
	         		id = ((Bindable)value).get("id");
	         	if ( id != null )
		         	dictStr.append( "{ id:" + id + " ... }" );
		        else
	         		 dictStr.append( "{ ... }" );
	         }
	         else
			     dictStr.append( value );

	      }
          else
	          dictStr.append( "null" );

	      // The separator goes only between entries, so an empty dictionary prints "{}".
	      if( elements.hasMoreElements() )
	      	dictStr.append( ", " );
	   }

	   dictStr.append( '}' );

	   return (dictStr.toString());
	}

	/**
	 * Returns a string representation of this Dictionary.
	 *
	 * @param fieldSeperator  string seperator between fields when converting
	 * @param keyValueSeparator string separator between key and value when converting
	 * @return string representation of this Dictionary.
	 */
	public String toString( String fieldSeperator, String keyValueSeparator )
	{
		StringBuffer buf = new StringBuffer();
		for ( int i = 0; i < fieldsInOrder.size(); i++ )
		{
			if ( i != 0 )
				buf.append( fieldSeperator );
			Field f = (Field)fieldsInOrder.get(i);
			buf.append( f.key );
			buf.append( keyValueSeparator );
			buf.append( f.value );
		}
		return buf.toString();
	}
}
