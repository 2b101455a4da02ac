/*
 * A modal SWT dialog showing a heading, a label and a masked field. open() returns the typed text,
 * or null for Cancel or for closing the window. Each open() builds fresh widgets from the message,
 * label text and error text set beforehand, then runs its own event loop until the shell is
 * disposed. That lets Agent reuse one instance across attempts, setting an error message between
 * calls that the next open() shows in red.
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

public class PassphraseDialog extends Dialog {
	private String message;
	/**
	 * Result of open(): the field text after OK, or null after Cancel or the window frame.
	 */
	private String input;
	private String labelText;
	/**
	 * Starts empty so the red label is blank on the first open. It must stay non-null because
	 * createContents calls equals on it.
	 */
	private String errorMessage="";

	public PassphraseDialog(Shell parent) {
		this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	public String getLabelText() {
		return labelText;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public PassphraseDialog(Shell parent, int style) {
		super(parent, style);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public String open() {
		input = null; // what the close button returns, not the last try's entry
		Shell shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		createContents(shell);
		shell.pack();
		Tools.center(shell);
		shell.open();
		Display display = getParent().getDisplay();
		// Nested event loop; open() returns only after the shell has been disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return input;
	}

	private void createContents(final Shell shell) {

		shell.setLayout(new GridLayout(3, false));

		FontData[] fontData;
		GridData gridData;
		Label label = new Label(shell, SWT.NONE);
		// setMessage and setLabelText need to be called before open(), since both strings go
		// straight to Label.setText.
		label.setText(message);

		fontData = label.getFont().getFontData();
		fontData[0].setHeight(14);
		// A new OS font derived from the label's font data, disposed together with the label by
		// the listener below.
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
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.verticalIndent = 5;
		labelComponent.setLayoutData(gridData);
		// A single column stacks the label, the field and the error line.
		labelComponent.setLayout(new GridLayout(1, true));
		label = new Label(labelComponent, SWT.NONE);
		label.setText(getLabelText());
		final Text text = new Text(labelComponent, SWT.BORDER
				| SWT.PASSWORD);

		label = new Label(labelComponent, SWT.NONE);
		
		label.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
		
		// Shows the last text given to setErrorMessage. open() does not clear it, so it stays
		// until the caller changes it.
		label.setText(getErrorMessage());
		

		// Create the actions group component
		Composite actions = new Composite(shell, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		
		
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 4;
		gridLayout.verticalSpacing = 4;
		gridLayout.marginBottom = 5;
		gridLayout.marginTop = 5;
		actions.setLayout(gridLayout);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 3;
		actions.setLayoutData(gridData);

		Button ok = new Button(actions, SWT.PUSH);
		ok.setText("OK");

		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		// The OK button's indent depends on whether an error message is set: 20 pixels without
		// one, 60 with one.
		if(errorMessage.equals("")){
			gridData.horizontalIndent = 20;
		}else{
			gridData.horizontalIndent = 60;
		}
		gridData.widthHint = 80;
		gridData.heightHint = 30;
		ok.setLayoutData(gridData);
		ok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The text is taken unchecked, so an empty entry returns "" rather than null and
				// the caller treats it as a real attempt.
				input = text.getText();

				shell.close();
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
				input = null;
				shell.close();
			}
		});

		// The default button lets Enter in the field trigger OK.
		shell.setDefaultButton(ok);
	}

	/**
	 * Standalone run that shows the dialog once and prints the result.
	 */
	public static void main(String[] argv) {
		Display display = new Display();
		Shell shell = new Shell(display);
		PassphraseDialog dialog = new PassphraseDialog(shell);
		dialog.setText("Title 123");
		dialog.setMessage("This file is protected");
		dialog.setLabelText("Please enter passphrase :");
		String input = dialog.open();
		System.out.println("Entered :" + input);
	}
}
