/*
 * Event wrapping a Throwable, which scripts read as "error" alongside the label and source
 * properties that Event provides.
 */
package com.elravan.mjx.core;

public class ErrorEvent extends Event {
	private Throwable error;

	public ErrorEvent( Object source, String label ) { 
		super(source); setLabelAndError(label,null);
	}
	public ErrorEvent( Object source, String label, Throwable error ) { 
		super(source); setLabelAndError(label,error); 
	}

    public Object get(String name) {
        Object obj = null;
        switch (name.hashCode()) {
            case 96784904:  //error
                obj = error;
                break;
            default:
            	obj = super.get(name);
            	break;
        }
        return obj;
    }
    
	public Throwable getError() { return error; }

	public String calculateLabel() {
		return "Undefined";
	}

	/**
	 * When no label is given, the error's message becomes the label; if both are null,
	 * Event.getLabel later falls back to calculateLabel's "Undefined".
	 */
	private void setLabelAndError( String label, Throwable error ) {
		this.label = label;
		this.error = error;
		if( this.label == null && error != null) this.label = error.getMessage();
	}
}
