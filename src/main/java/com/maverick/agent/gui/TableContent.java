/*
 * Gives a table viewer its rows: the input must be a KeyTableData, and its row list becomes the
 * element array.
 */
package com.maverick.agent.gui;

import org.eclipse.jface.viewers.IStructuredContentProvider;

public class TableContent implements IStructuredContentProvider {

	public Object[] getElements(Object inputElement) {
		return ((KeyTableData) inputElement).getRows().toArray();
	}
}
