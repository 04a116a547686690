package com.elravan.mjx.component;

import app.layout.CssStyle;

/**
 * Styleable -- for marking UI components that can respond to MJX style
 * changes and requests
 */
public interface Styleable extends Scriptable {
	public CssStyle getStyle();
	public void initStyleDefaults(CssStyle parentStyle);
	public void notifyStyleChanged();
	
	/**
	 * initStyleDefaults receives the parent's CssStyle; this link is the chain walked upward.
	 */
	public Styleable getParentStyleable();
	public String getName();
	public String getCSSClass();
	public String getId();

	public boolean hasFocus();

}
