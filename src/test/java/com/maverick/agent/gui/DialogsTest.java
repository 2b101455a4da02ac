/*
 * Runs each dialog's own main method and reads what it prints. The administrator password dialog
 * must reject blank and mismatched entries, print the password on OK, and print null on Cancel or
 * when closed while showing an error. The passphrase dialog prints whatever is typed.
 */
package com.maverick.agent.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Each dialog's own main, as a user starts it. */
class DialogsTest extends GuiTest {

	@Test
	void adminPasswordDialogWantsTwoEqualEntriesAndPrintsThem() throws Exception {
		on("Configure Administrator password", dialog -> {
			// A single space in both fields is reported as empty.
			enter(dialog, "OK", " ", " ");
			assertTrue(labels(dialog).contains("*Password can not be empty"));
			enter(dialog, "OK", "one", "two");
			assertTrue(labels(dialog).contains("*Passwords are mismatched"));
			enter(dialog, "OK", "admin1", "admin1");
		}).drive();
		assertTrue(printed(() -> AdminPasswordDialog.main(null)).contains("Entered :admin1\n"));

		on("Configure Administrator password", dialog -> enter(dialog, "Cancel", "admin1", "admin1")).drive();
		assertTrue(printed(() -> AdminPasswordDialog.main(null)).contains("Entered :null\n"));

		on("Configure Administrator password", dialog -> {
			enter(dialog, "OK", "one", "two");
			dialog.close(); // as its close button does
		}).drive();
		assertTrue(printed(() -> AdminPasswordDialog.main(null)).contains("Entered :null\n"));
	}

	@Test
	void passphraseDialogPrintsTheInput() throws Exception {
		on("Title 123", dialog -> enter(dialog, "OK", "some input")).drive();
		assertTrue(printed(() -> PassphraseDialog.main(null)).contains("Entered :some input\n"));
	}

	/** What a dialog's main prints; the display it leaves is disposed. */
	private String printed(Runnable main) {
		// The finally block restores System.out even if main throws, and disposes the display so
		// the next main on this thread can make a new one, since SWT allows one display per
		// thread.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
			disposeTheDisplay();
		}
		return printed.toString();
	}
}
