/*
 * Window helpers: centring a shell on its display, and a timestamp text for new entries.
 */
package com.maverick.agent.gui.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class Tools {

	public static void center(Shell shell) {
		Rectangle bds = shell.getDisplay().getBounds();

		Point p = shell.getSize();

		// For example, a 1920×1080 display and a 400×300 shell give a left of 760 and a top of
		// 390.
		int nLeft = (bds.width - p.x) / 2;
		int nTop = (bds.height - p.y) / 2;

		shell.setBounds(nLeft, nTop, p.x, p.y);
	}

	public static String getDesc() {
		// The 24-hour, fixed-width pattern makes these texts sort in time order.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return df.format(new Date());
	}
}
