package com.elravan.mjx.component;

import com.elravan.mjx.core.types.JSFunction;

/**
 * Scriptable object that script functions can be attached to by event name.
 */
public interface Bindable extends Scriptable {
	/**
	 * generic event binding mechanism
	 * 
	 * @param name
	 * @param function
	 */		
	public void bind(String name, JSFunction function);
	public void listen(String name, JSFunction function);

}
