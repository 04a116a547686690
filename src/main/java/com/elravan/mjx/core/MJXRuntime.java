/*
 * Read-only script object exposing the runtime version string; names other than the version key
 * return null, and any set or invoke throws CoreException.
 */
package com.elravan.mjx.core;

import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.util.List;

public class MJXRuntime implements Scriptable {

	public static final String version = "0.23.4339";

	public Object get(String name) {
		Object obj = null;
		switch(name.hashCode()) {
		case 351608024: //mjx version
			obj = version;
			break;
		}
		return obj;
	}

	public void invoke(String method, List args, Frame frame) {
		throw new CoreException("Runtime object does not understand: " + method);
	}

	public void set( String name, Object value) {
		throw new CoreException("Runtime object is read-only");
	}
}
