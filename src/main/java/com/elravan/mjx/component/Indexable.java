/*
 * Integer-indexed read and write access to elements, bounded by size.
 */
package com.elravan.mjx.component;

public interface Indexable {
	public int size();
	public Object get(int index);
	public void set(int index, Object value);
	
}
