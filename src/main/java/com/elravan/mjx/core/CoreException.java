/*
 * Runtime exception that carries an optional cause, a source string and a position; the position
 * defaults to -1 and prefixes every message.
 */
package com.elravan.mjx.core;

public class CoreException extends RuntimeException {
	private int position=-1;
	private String source;
	private Throwable cause = null;

	public CoreException( String msg ) { super(msg); }
	public CoreException( String msg, Throwable cause ) { 
		super(msg); this.cause = cause; }

	/**
	 * For message "x", position 5 and a cause whose message is "y", this returns "[5] x cause by
	 * >> y"; a null message on either side falls back to that object's class name.
	 */
	public String getMessage() {
		String msg = super.getMessage();
		if( msg == null ) msg = this.getClass().getName();
		if( cause != null ) {
			String causeMsg = cause.getMessage();
			if( causeMsg == null ) causeMsg = cause.getClass().getName();
			msg += " cause by >> " + causeMsg;
		}
		
		return "["+position+"] " + msg;
	}

	public int getPosition() { return position; }
	public void setPosition( int pos ) {position=pos; }

	public String getSource() { return source; }
	public void setSource( String source ) { this.source = source; }

	public void printStackTrace() {
		super.printStackTrace();
		if( cause != null ) cause.printStackTrace();
	}

	public String toString() {
		return getMessage();
	}
}
