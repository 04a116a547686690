package com.elravan.mjx.core;

import com.elravan.mjx.core.types.JSArray;
import com.elravan.mjx.core.types.JSUndefined;
import com.elravan.mjx.util.List;

import java.util.Hashtable;

/**
 * Operand stack for one call level. Frame depth doubles as the index into per-name slot arrays.
 */
public class Frame extends List {
	private final int MAX_DEPTH = 200;

	// arguments from a call site
	private JSArray arguments=null;

	// the list of declared variables
	private Hashtable variables=null;

	// slot arrays of the variables declared in this frame
	private List declaredSlots;

	private Frame parent=null;
	private int depth;
	private Object context=null;

	public Frame( Frame parent, Object arguments, Object context ) {
		this.parent = parent;
		this.context = context;
		// Remembers which slot arrays this frame wrote, so clear can release exactly those
		// entries.
		this.declaredSlots = new List(5);

		if( parent == null ) {
			variables = new Hashtable();
			this.depth = 0;
		} else {
			// All frames under one root share this table; each frame is told apart only by its
			// depth.
			this.variables = parent.variables;
			this.depth = parent.depth+1;
		}

		// A List argument is copied into a same-sized array, and any other non-null value becomes
		// a one-element array.
		if( arguments != null && arguments instanceof List) {
			this.arguments = new JSArray(((List)arguments).size());
			this.arguments.initialize((List)arguments);
		} else if( arguments != null ) {
			this.arguments = new JSArray(1);
			this.arguments.set(0,arguments);
		}
	}
	
	public JSArray getArguments() { 
		if (this.arguments == null) {
		    this.arguments = new JSArray();
        }
        return this.arguments;
    }
	
	public int getDepth() { return depth; }
	public Object getContext() { return context; }
	public Frame getParent() { return parent; }
	
	public void setContext( Object context ) {this.context = context; }

	public void store(String name) {
		storeVariable(name, pop());
	}
	public void load(String name) {
		push(lookup(name));
	}

	/**
	 * places a 'var' declaration into the slot of this frame's depth;
	 * at the global frame the variable is set on the moblet instead
	 * 
	 * @param name
	 */
	public void declare( String name ) {
		if( parent != null ) {
			// Slot arrays hold MAX_DEPTH entries, so depth 200 or more would index past the end.
			if( depth >= MAX_DEPTH ) 
				throw new CoreException("mojax stack overflow");
			Object[] slots;
			if( (slots=(Object[])variables.get(name)) == null ) {
				variables.put(name, slots=new Object[MAX_DEPTH]);
			}
			declaredSlots.push(slots);
			// A non-null entry marks the variable live at this depth; findSlot depends on that.
			slots[depth] = JSUndefined.getInstance();
		} else {
			//declaration at the global frame
			Moblet.getInstance().set(name, JSUndefined.getInstance());
		}
	}

	// releases the slots declared at this frame's depth
	public void clear() {
		for( int i=0; i<declaredSlots.size(); i++ ) {
			Object[] slots = (Object[])declaredSlots.get(i);
			slots[depth] = null;
		}
	}

	/**
	 * attempt to store value at a variable named by 'name'
	 * this method will peek up from the list of variables 
	 * until it finds a declaration of this var declared at this level or higher
	 * 
	 * @param name
	 * @param value
	 */
	private void storeVariable(String name,Object value) {
		Object[] slots;
		// Root frames and undeclared names store to the moblet instead of to slots.
		if( parent == null || (slots = (Object[])variables.get(name)) == null ) {
			//an assignment (without previous declaration)
			Moblet.getInstance().set(name, value);
		} else {
			int i;
			if ((i=findSlot(slots)) > -1) {
				slots[i] = value;
			} else {
				Moblet.getInstance().set(name, value);
			}
		}
	}

	/**
	 * search for variable index based on current depth but following back upward
	 */
	private int findSlot( Object[] slots ) {
		// Searches from this depth downward, so an inner frame sees the nearest enclosing
		// declaration.
		if( slots != null ) for( int i=depth; i>=0; i-- ) 
			if( slots[i] != null ) return i;
		return -1;
	}

	public Object lookup( String name ) {
		if( parent != null ) {
			Object[] slots = (Object[])variables.get(name);
			int i;
			if ((i=findSlot(slots)) > -1) {
				return slots[i];
			}
		}
	
		return Moblet.getInstance().get(name);
	}

	public void pload() {  // push the call arguments
		push(getArguments());
	}
	
	public void cload() {  // push the context
		push(context);
	}

	public List flush(int count) {
		List seq = new List(count);
		
		// Fills from the end so push order survives, e.g. pushing a, b, c then flush(3) gives [a,
		// b, c].
		for (int i = count - 1; i >= 0; i--) {
			seq.set(i, pop());
		}
		
		return seq;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{").append(depth).append("}").append(super.toString());
		return sb.toString();
	}
}
