/*
 * Minimal string attribute store that callers can back with an HTTP session or anything else.
 */
package com.dalleria.touchenkey;

public interface TKSessionStorage {

	public void setSessionObject(Object sessionObject);

	public Object getAttribute(String attrName);

	public void setAttribute(String attrName, String attrValue);

}
