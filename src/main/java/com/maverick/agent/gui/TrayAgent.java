/*
 * Puts the agent into the system tray with a pop-up menu and runs the application's main event
 * loop inside its constructor. Without a system tray the process exits with status 1. "Add New
 * Key" and "View Keys" both open an Agent window over Main.keyStore, and its constructor blocks in
 * its own nested loop. "Exit" ends the process.
 */
package com.maverick.agent.gui;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class TrayAgent {

  private Display display;

  public TrayAgent(Display display) {
    
    this.display = display;
    
    // Never opened. It only owns the pop-up menu and keeps the event loop below running while it
    // exists.
    Shell shell = new Shell(display);

    // Loaded relative to the working directory, before the tray check.
    final Image image = new Image(display, "images" + File.separator + "logo.png");

    final Tray tray = display.getSystemTray();
    if (tray == null) {

      System.out.println("The system tray is not available");
      System.exit(1);

    } else {

      final TrayItem item = new TrayItem(tray, SWT.NONE);
      item.setToolTipText("KEYDESK Key Agent");

      item.addListener(SWT.Show, new Listener() {

        @Override
        public void handleEvent(Event event) {

          System.out.println("show");
        }
      });

      item.setImage(image);

      final Menu menu = new Menu(shell, SWT.POP_UP);

      MenuItem mi1 = new MenuItem(menu, SWT.PUSH);
      mi1.setText("Add New Key");

      mi1.addListener(SWT.Selection, new Listener() {

        @Override
        public void handleEvent(Event event) {

          @SuppressWarnings("unused")
          Agent agent = new Agent(TrayAgent.this.display, Main.keyStore);
        }
      });

      mi1 = new MenuItem(menu, SWT.PUSH);
      mi1.setText("View Keys");

      mi1.addListener(SWT.Selection, new Listener() {

        @Override
        public void handleEvent(Event event) {

          @SuppressWarnings("unused")
          Agent agent = new Agent(TrayAgent.this.display, Main.keyStore);
        }
      });

      // mi1 now refers to "View Keys", so that entry is the menu's default.
      menu.setDefaultItem(mi1);
      
      //Add a separator
      new MenuItem(menu, SWT.SEPARATOR);
      
      MenuItem mi2 = new MenuItem(menu, SWT.PUSH);
      mi2.setText("Exit");

      mi2.addListener(SWT.Selection, new Listener() {
        public void handleEvent(Event event) {

          System.exit(0);
        }
      });

      // MenuDetect fires when the platform's context-menu gesture is made on the icon, and the
      // handler then shows the menu.
      item.addListener(SWT.MenuDetect, new Listener() {

        public void handleEvent(Event event) {

          menu.setVisible(true);
        }

      });
    }

    // Nothing here disposes the hidden shell, so this loop ends only when Exit calls System.exit.
    while (!shell.isDisposed()) {

      // If there are no messages available,
      // sleep until the next one.
      if (!display.readAndDispatch())
        display.sleep();
    }

    // Dispose of the image and the display
    image.dispose();
    // Disposes the display that Main passed in.
    display.dispose();
    
  }
}
