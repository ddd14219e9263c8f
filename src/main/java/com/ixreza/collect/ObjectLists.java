/*
 * Holds three public object lists that start out null. The shared instance comes from
 * ObjectListsProvider, and the byte constructor just delegates to the no-argument one.
 */
package com.ixreza.collect;

import agent.internal.collect.ObjectListsProvider;

import java.util.List;

public class ObjectLists {
	public List<Object> primaryList = null;
	public List<Object> secondaryList = null;
	public List<Object> tertiaryList = null;

	public ObjectLists(byte unused) {
		this();
	}

	public ObjectLists() {

	}

	public static final ObjectLists getInstance() {
        return ObjectListsProvider.getInstance();
	}

}
