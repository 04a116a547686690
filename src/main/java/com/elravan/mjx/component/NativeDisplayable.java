/*
 * Exposes the MIDP Displayable that a component presents on screen.
 */
package com.elravan.mjx.component;

import javax.microedition.lcdui.Displayable;

public interface NativeDisplayable {
	public Displayable getDisplayable();
}
