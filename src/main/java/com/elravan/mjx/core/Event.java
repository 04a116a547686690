package com.elravan.mjx.core;

import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.util.List;

public abstract class Event implements Scriptable {
	public Object source;
	public String label;
	public boolean consumed;

	public Event( Object source ) { this.source = source; }
	
	/**
	 * generic Scriptable.get property accessor
	 */
    public Object get(String name) {
        Object obj;
        // Names dispatch on String.hashCode, so any name whose hash collides with a case matches
        // that case.
        switch (name.hashCode()) {
        case 102727412: //label
        	obj = getLabel();
        	break;
        case -896505829: //source
        	obj = source;
        	break;
        // Unknown names yield null rather than throwing.
        default:
        	obj = null;
        }
        return obj;
    }

	public String getLabel() {
		// Computed once on first use, then cached in the field.
		if( label == null ) label = calculateLabel();
		return label;
	}

	public Object getSource() { return source; }

	public void invoke( String method, List args, Frame frame ) {
		// the only call available on events is consume
		switch( method.hashCode() ) {
		case 951516156:  //consume: consume the event 
			consumed = true;
			return;
		default:
            // Every name other than consume is rejected with an exception.
            throw new CoreException("method " + method + "() not support by type " + this.getClass().getName());
		}
	};

	public boolean isConsumed() { return consumed; }

	public void set( String name, Object value ) {
		// events cannot be set programmatically
	}

	public void setConsumed( boolean consumed ) { this.consumed = consumed; }

	public String toString() {
		return getLabel();
	}

	//Subclasses provide the label used when none was set
	public abstract String calculateLabel();
}
