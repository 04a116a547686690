/*
 * Pointer press or drag event that carries screen coordinates, which scripts read as type, x and
 * y. When run, it is dispatched to its source if that source is a Widget.
 */
package com.elravan.mjx.core;

import com.elravan.mjx.core.types.JSNumber;

import app.layout.Widget;

public class PointerEvent extends Event implements Runnable {
	public static final int TYPE_PRESSED = 1;
	public static final int TYPE_DRAGGED = 2;

	private int type;
	public int x, y;

	public PointerEvent( int type, int x, int y, Object source ) {
		super(source);
		this.type = type;
		this.x = x;
		this.y = y;
	}
	
	public int getType() {return type;}
	public int getX() {return x;}
	public int getY() {return y;}

	/**
	 * Each read builds a new JSNumber from the stored int; other names fall through to Event's
	 * label and source.
	 */
	public Object get(String name) {
		Object obj;
		switch (name.hashCode()) {
        case 3575610:   //type
			obj = new JSNumber(type);
			break;
        case 120:   //x
			obj = new JSNumber(x);
			break;
        case 121:   //y
			obj = new JSNumber(y);
			break;
        default:
        	obj = super.get(name);
        	break;
		}
		return obj;
	}
	
	public void run() {
		if (source != null && source instanceof Widget) {
			((Widget)source).dispatchPointer(this);
		}
	}

	/**
	 * For example, a TYPE_PRESSED event at 10, 20 is labelled "pressed(10,20)".
	 */
	public String calculateLabel() {
		StringBuffer sb = new StringBuffer();
		switch(type) {
		case TYPE_PRESSED: sb.append("pressed("); break;
		case TYPE_DRAGGED: sb.append("dragged("); break;
		}
		sb.append(x).append(",").append(y).append(")");
		return sb.toString();
	}
}
