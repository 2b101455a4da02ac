/*
 * Supplies the text for each cell of the key table: the row element is cast to KeyRow, and the
 * column index picks the algorithm, fingerprint or comment, with no image in any cell.
 */
package com.maverick.agent.gui;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class KeyLabelProvider extends LabelProvider implements
		ITableLabelProvider {

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	// Algorithm, Key (the fingerprint) and Comment, as Agent makes the columns
	public String getColumnText(Object element, int columnIndex) {
		KeyRow row = (KeyRow) element;
		switch (columnIndex) {
		case 0:
			return row.getAlgorithm();
		case 1:
			return row.getFingerprint();
		// Any index other than 0 or 1 falls through to the comment, so the third column shows it.
		default:
			return row.getComment();
		}
	}
}
