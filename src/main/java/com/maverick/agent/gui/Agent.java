/*
 * A window that lists the keys of a KeyStore in a three-column table (algorithm, fingerprint,
 * comment) and offers Add and Delete buttons. The constructor builds the window, fills the table,
 * opens it and then blocks in its own event loop until the window closes. While
 * Main.masterPassword is still null it first calls validateAgent. That method looks in a Keys
 * folder under the working directory, asks for the master key through PassphraseDialog, decrypts
 * each file there into Main.keyStore and records each public key's file path in the static
 * fileNames map. deleteKey uses that map later to remove the file together with the key.
 */
package com.maverick.agent.gui;

import com.maverick.agent.KeyConstraints;
import com.maverick.agent.KeyStore;
import com.maverick.agent.gui.listener.AddListener;
import com.maverick.agent.gui.util.Tools;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileDeleteStrategy;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Agent {
	private Shell shell;
	final Display display;

	/**
	 * Source of the rows built by update() and the store that deleteKey removes keys from.
	 */
	private KeyStore keyStore;

	private TableViewer tv;
	/**
	 * Model given to the viewer. update() empties and refills this same instance.
	 */
	private KeyTableData tableData = new KeyTableData();

	/**
	 * Row most recently selected in the table. It is null until the user picks a row, and the
	 * Delete action checks for that.
	 */
	private KeyRow selectedKey = null;

	/**
	 * Static, so every Agent window shares it and it outlives each window. It maps a public key to
	 * the absolute path of the key file it was loaded from.
	 */
	private static HashMap<SshPublicKey, String> fileNames = new HashMap<SshPublicKey, String>();

	Logger log = LoggerFactory.getLogger(Agent.class);

	public Agent(Display display, KeyStore keyStore) {
		this.display = display;
		this.keyStore = keyStore;
		this.shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.MIN);
		shell.setText("Key Agent");
		shell.setToolTipText("Key Agent");
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		shell.setLayout(gridLayout);

		this.tv = new TableViewer(shell);
		tv.setContentProvider(new TableContent());
		tv.setLabelProvider(new KeyLabelProvider());
		Table table = tv.getTable();

		table.setLayoutData(new GridData(GridData.FILL_BOTH));

		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText("Algorithm");
		column.setWidth(70);

		column = new TableColumn(table, SWT.NONE);
		column.setText("Key");
		column.setWidth(255);

		column = new TableColumn(table, SWT.NONE);
		column.setText("Comment");
		column.setWidth(125);

		// Fills the table before the selection listener is attached.
		update();

		tv.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {

				IStructuredSelection thisSelection = (IStructuredSelection) event
						.getSelection();
				// Only the first row of a selection is used. It becomes null when the selection is
				// emptied.
				selectedKey = (KeyRow) thisSelection.getFirstElement();
			}

		});

		table.setSize(200, 50);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.horizontalIndent = 10;
		gridData.verticalIndent = 10;
		gridData.heightHint = 200;
		table.setLayoutData(gridData);

		Label rightsp = new Label(shell, SWT.NONE);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.widthHint = 10;
		rightsp.setLayoutData(gridData);

		// Create the actions group component
		Composite actions = new Composite(shell, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 4;
		gridLayout.verticalSpacing = 4;
		gridLayout.marginBottom = 10;
		gridLayout.marginTop = 5;
		actions.setLayout(gridLayout);

		Button addKey = new Button(actions, SWT.PUSH);
		addKey.setText("Add");
		addKey.setToolTipText("Add new key to the agent");

		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.horizontalIndent = 5;
		gd.widthHint = 80;
		gd.heightHint = 30;
		addKey.setLayoutData(gd);
		addKey.addSelectionListener(new AddListener(this));

		Button deleteKey = new Button(actions, SWT.PUSH);
		deleteKey.setText("Delete");

		deleteKey.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (selectedKey == null) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION
							| SWT.OK);
					mb.setText("Delete Key from agent");
					mb.setMessage("Please select a Key to delete ");
					mb.open();
				} else {
					MessageBox mb = new MessageBox(shell, SWT.ICON_QUESTION
							| SWT.OK | SWT.CANCEL);
					mb.setText("Delete Key from agent");
					mb.setMessage("Do you want to delete key "
							+ selectedKey.getComment() + " from the agent ?");
					// Only OK deletes. Cancel or closing the box leaves the key in place.
					int val = mb.open();
					if (val == SWT.OK) {

						log.info("User requested " + selectedKey.getComment()
								+ " to delete from the agent");
						deleteKey();
					}
				}
			}
		});

		gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.horizontalIndent = 5;
		gd.widthHint = 80;
		gd.heightHint = 30;
		deleteKey.setLayoutData(gd);

		shell.pack();
		center(shell);
		shell.open();

		// Once a master password has been accepted, later windows skip the unlock step. A false
		// result, from cancelling the prompt or declining the reset, ends the whole process.
		if (Main.masterPassword == null) {
			if (!validateAgent()) {
				System.exit(0);
			}
		}

		// The constructor does not return until this window is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	public Shell getShell() {
		return shell;
	}

	/**
	 * Rebuilds the rows from scratch: one KeyRow per map entry, made from the key's algorithm and
	 * fingerprint, with the map value as the comment. A key whose fields throw is printed and
	 * skipped.
	 */
	public void update() {
		Map<SshPublicKey, String> keys = this.keyStore.getPublicKeys();

		this.tableData.removeAll();
		for (SshPublicKey pubkey : keys.keySet()) {

			try {

				tableData
						.addRow(new KeyRow(pubkey.getAlgorithm(), pubkey
								.getFingerprint(),
								keys.get(pubkey), pubkey));
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		tv.setInput(this.tableData);

	}

	/**
	 * Removes the key from the store first and only then looks up its file. Any exception after
	 * that point, including a key with no recorded path in fileNames, skips update(), so the table
	 * can still show a key the store no longer holds.
	 */
	private void deleteKey() {

		try {

			keyStore.deleteKey(selectedKey.getPubKey());

			// Delete file from file system
			File file = new File(fileNames.get(selectedKey.getPubKey()));
			file.delete();
			update();
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	private void center(Shell shell) {
		Tools.center(shell);
	}

	/**
	 * Returns true to keep the window open and false to make the caller exit. A missing folder is
	 * created and an empty one needs no unlock; otherwise the first listed file is used to test
	 * the password.
	 */
	private boolean validateAgent() {

		File keyFolder = new File(Paths.get(".").toAbsolutePath().normalize()
				.toString()
				+ File.separator + "Keys");

		if (keyFolder.exists()) {

			if (!(keyFolder.list().length > 0))
				return true;
		} else {

			keyFolder.mkdir();
			return true;
		}

		PassphraseDialog dialog = new PassphraseDialog(shell);
		dialog.setText("Master key");
		dialog.setMessage("Master Key");
		dialog.setLabelText("Please enter Master key :");
		// The user gets three tries at the master key.
		int attempt = 3;
		String password = null;

		InputStream inputStream = null;
		SshPrivateKeyFile keyfile = null;
		SshKeyPair keyPair = null;
		try {
			inputStream = new FileInputStream(new File(
					keyFolder.getAbsolutePath() + File.separator
							+ keyFolder.list()[0]));

			keyfile = SshPrivateKeyFileFactory.parse(inputStream);
			inputStream.close();

			// A correct password leaves keyPair set and breaks at once. Each failure decrements
			// attempt and stores a message that the next open() shows, e.g. "2 more attempt."
			// after the first failure. After the third failure attempt is 0, so control falls
			// through to break with keyPair still null.
			while (true) {

				password = dialog.open();
				// Cancel or the close button: the saved keys stay locked
				if (password == null)
					return false;

				try {
					keyPair = keyfile.toKeyPair(password);
				} catch (Exception e) {

					attempt--;
					dialog.setErrorMessage(String.format(
							"Entered Password is incorrect. %d more attempt.",
							attempt));

					if (attempt > 0)
						continue;

				}
				break;
			}
			if (keyPair != null) {

				// Storing the password globally makes later Agent windows skip this check.
				Main.masterPassword = password;
				String[] files = keyFolder.list();
				// The suffix counts only loaded keys: with files a, b and c where b fails, the
				// descriptions end in _1 and _2.
				int count = 1;
				for (String strFile : files) {

					try {

						inputStream = new FileInputStream(new File(
								keyFolder.getAbsolutePath() + File.separator
										+ strFile));
						keyfile = SshPrivateKeyFileFactory.parse(inputStream);

						// Every file is opened with the same master password; a file that fails is
						// printed and skipped.
						keyPair = keyfile.toKeyPair(Main.masterPassword);
						Main.keyStore.addKey(keyPair.getPrivateKey(),
								keyPair.getPublicKey(),
								Tools.getDesc() + "_" + count,
								new KeyConstraints());
						fileNames.put(keyPair.getPublicKey(), keyFolder
								.getAbsolutePath()
								+ File.separator + strFile);
						count++;

					} catch (Exception e) {

						e.printStackTrace();
					} finally {
						try {
							inputStream.close();
						} catch (Exception e) {
						}
					}
				}

			} else {

				MessageBox mb = new MessageBox(shell, SWT.ICON_QUESTION
						| SWT.OK | SWT.CANCEL);
				mb.setText("Reset Master Password");
				// Choosing OK deletes every stored file and returns true while masterPassword
				// stays null, so the next window finds an empty folder and needs no unlock.
				mb.setMessage("All your password attempt were failed.\n Do you want to reset Master Password ? \n Please note that this operation will delete all the stored key files");
				int val = mb.open();
				if (val == SWT.OK) {

					this.clearKeyFolder(keyFolder);
					return true;
				} else {
					return false;
				}
			}

			// Refreshes the table so the keys just loaded appear.
			update();

		} catch (Exception e) {
			e.printStackTrace();
			// If the first key file cannot be read or parsed, the error is reported and the method
			// still returns true, so the window stays open with the saved keys locked.
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			mb.setText("Master key");
			mb.setMessage("The saved key files could not be read");
			mb.open();
		}

		return true;
	}

	/**
	 * Returns the shared static map itself.
	 */
	public HashMap<SshPublicKey, String> getFileNames() {
		return fileNames;
	}

	/**
	 * Commons IO FORCE.delete removes files and also directories with their contents. A failure on
	 * one entry is ignored and the loop moves on to the next.
	 */
	private void clearKeyFolder(File keyFolder) {

		for (File file : keyFolder.listFiles()) {
			try {
				FileDeleteStrategy.FORCE.delete(file);
			} catch (Exception e) {
			}
		}
	}

}
