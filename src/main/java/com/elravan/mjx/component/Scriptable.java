/*
 * Script-facing property get/set and method invocation, where invoke also receives the arguments
 * and the calling Frame.
 */
package com.elravan.mjx.component;

import com.elravan.mjx.core.Frame;
import com.elravan.mjx.util.List;

public interface Scriptable {
	public Object get( String name );
	public void set(String name, Object value); 
	public void invoke(String method, List args, Frame frame);
}
