/*
 * Initializes an object from a property list or from another prototype.
 */
package com.elravan.mjx.component;

import com.elravan.mjx.util.List;

public interface Prototypeable {
	public void initialize( List properties );
	public void initialize( Prototypeable prototype );
}
