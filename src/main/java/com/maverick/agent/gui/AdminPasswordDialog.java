/*
 * A modal SWT dialog that asks for a new administrator password twice and returns it from open(),
 * or null when the user cancels. open() builds the widgets on a fresh shell, centres it, then runs
 * its own event loop until the shell is disposed, so the call blocks until the user is done. The
 * OK listener writes the password field directly. A failed check sets it back to null and leaves
 * the dialog open with a red message. Only a non-blank, matching pair closes the shell with the
 * value kept.
 */
package com.maverick.agent.gui;

import com.maverick.agent.gui.util.Tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AdminPasswordDialog extends Dialog {

	/**
	 * Result of the dialog: set by the OK listener, reset to null by a failed check or Cancel, and
	 * returned by open(). open() does not reset it, so closing through the window frame returns
	 * whatever it already held, such as a value given to setPassword.
	 */
	private String password;
	/**
	 * Kept as a field so the OK listener can rewrite the message after each failed check.
	 */
	private Label errorMessage;

	public AdminPasswordDialog(Shell parent) {
		// Framed and application modal, so the application's other windows get no input while the
		// dialog is open.
		this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	public AdminPasswordDialog(Shell parent, int style) {
		super(parent, style);
		setText("Configure Administrator password");
	}

	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String open() {
		Shell shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		createContents(shell);
		shell.pack();
		Tools.center(shell);
		shell.open();
		Display display = getParent().getDisplay();
		// Nested event loop on the parent's display. It ends when OK, Cancel or the window frame
		// disposes the shell, which is why open() returns only after the user has finished.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return password;
	}

	private void createContents(final Shell shell) {

		// Three columns: the heading spans all three, the field grid spans two and the button row
		// spans three.
		shell.setLayout(new GridLayout(3, false));

		FontData[] fontData;
		GridData gridData;
		Label label = new Label(shell, SWT.NONE);
		label.setText("Configure new Administrator password");

		fontData = label.getFont().getFontData();
		fontData[0].setHeight(12);
		// The larger font is a new OS resource built from the label's own font data, so the
		// listener below disposes it together with the label.
		final Font font = new Font(shell.getDisplay(), fontData[0]);
		label.setFont(font);
		label.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				font.dispose();
			}
		});

		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalIndent = 10;

		label.setLayoutData(gridData);

		Composite labelComponent = new Composite(shell, SWT.NONE);
		labelComponent.setLayout(new GridLayout(2, false));
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.verticalIndent = 5;
		labelComponent.setLayoutData(gridData);

		label = new Label(labelComponent, SWT.NONE);
		label.setText("New password        :");

		final Text txtPassword = new Text(labelComponent, SWT.PASSWORD
				| SWT.BORDER);

		label = new Label(labelComponent, SWT.NONE);
		label.setText("Re-enter password :");

		final Text reentered_PW = new Text(labelComponent, SWT.BORDER
				| SWT.PASSWORD);

		// Added last to the two-column field grid and spanning both columns, so it sits under the
		// two text fields.
		errorMessage = new Label(labelComponent, SWT.NONE);
		errorMessage.setForeground(shell.getDisplay().getSystemColor(
				SWT.COLOR_RED));

		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		errorMessage.setLayoutData(gridData);

		// Create the actions group component
		Composite actions = new Composite(shell, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 4;
		gridLayout.verticalSpacing = 4;
		gridLayout.marginBottom = 5;
		actions.setLayout(gridLayout);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 3;
		actions.setLayoutData(gridData);

		final Button ok = new Button(actions, SWT.PUSH);
		ok.setText("OK");

		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData.horizontalIndent = 50;
		gridData.widthHint = 80;
		gridData.heightHint = 30;
		ok.setLayoutData(gridData);
		ok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {

				password = txtPassword.getText();
				// The blank check trims, so "   " is rejected, but the kept password and the
				// comparison below use the untrimmed text: "abc " and "abc" count as a mismatch.
				if (password.trim().equals("")) {
					errorMessage.setText("*Password can not be empty");
					password = null;
				} else {
					String reenterPW = reentered_PW.getText();
					if (!password.equals(reenterPW)) {
						errorMessage.setText("*Passwords are mismatched");
						password = null;
					} else {
						// This is the only path that closes the dialog with a non-null password.
						shell.close();
					}
				}

			}
		});

		Button cancel = new Button(actions, SWT.PUSH);
		cancel.setText("Cancel");

		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData.horizontalIndent = 5;
		gridData.widthHint = 80;
		gridData.heightHint = 30;
		cancel.setLayoutData(gridData);
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				password = null;
				shell.close();
			}
		});

	}

	/**
	 * Standalone run with its own Display and an unopened parent shell; prints what open()
	 * returned.
	 */
	public static void main(String[] argv) {
		Display display = new Display();
		Shell shell = new Shell(display);
		AdminPasswordDialog dialog = new AdminPasswordDialog(shell);

		String input = dialog.open();
		System.out.println("Entered :" + input);
	}
}
