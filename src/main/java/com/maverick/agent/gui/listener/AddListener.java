/*
 * Lets the user pick a private key file in an SWT dialog, decode it, and add the key pair to the
 * shared key store in Main. A protected file is unlocked by asking for its passphrase, with up to
 * three tries. The master password is asked for once and kept in Main.masterPassword for later
 * adds. After the key is stored, a copy is written under a Keys folder in the working directory,
 * its path is recorded against the public key in the agent's file map, and the agent view is
 * refreshed.
 */
package com.maverick.agent.gui.listener;

import com.maverick.agent.KeyConstraints;
import com.maverick.agent.gui.AdminPasswordDialog;
import com.maverick.agent.gui.Agent;
import com.maverick.agent.gui.Main;
import com.maverick.agent.gui.PassphraseDialog;
import com.maverick.agent.gui.util.Tools;
import com.maverick.ssh.components.SshKeyPair;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;

public class AddListener extends SelectionAdapter {
	/**
	 * Supplies the parent shell for every dialog and receives the refresh once a key is added.
	 */
	Agent agent;

	public AddListener(Agent agent) {
		this.agent = agent;
	}

	public void widgetSelected(SelectionEvent event) {
		FileDialog dialog = new FileDialog(agent.getShell(), SWT.OPEN);
		String [] filterNames = new String [] {"All Files (*)"};
		String [] filterExtensions = new String [] {"*"};
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(filterExtensions);

		String fileName = dialog.open();
		// A null name means the dialog was cancelled, so no file is read.
		if (fileName != null) {
			addNewKey(fileName);
		}
	}

	private void addNewKey(String fileName) {
		try {
			InputStream inputStream = new FileInputStream(new File(fileName));
			SshPrivateKeyFile file;
			// The finally block closes the stream whether parsing succeeds or throws; a parse
			// failure then reaches the outer catch and shows the format error.
			try {
				file = SshPrivateKeyFileFactory.parse(inputStream);
			} finally {
				inputStream.close();
			}
			SshKeyPair keyPair = null;
			if (file.isPassphraseProtected()) {
				PassphraseDialog dialog = new PassphraseDialog(agent.getShell());
				dialog.setText("Private key passphrase");
				dialog.setMessage("This file is protected");
				dialog.setLabelText("Please enter passphrase :");

				// allow up to 3 passphrase attempts
				int attempt = 3;
				String password = null;
				// Trace: each wrong passphrase lowers attempt by one and shows the count left, 2
				// and then 1; the third failure leaves attempt at 0, skips continue and breaks
				// with keyPair still null.
				while (true) {
					password = dialog.open();
					// Cancel or the close button ends the add
					if (password == null) {
						return;
					}
					try {
						keyPair = file.toKeyPair(password);
					} catch (Exception e) {
						attempt--;
						dialog.setErrorMessage(String.format("Entered passphrase is incorrect. %d more attempt.", attempt));
						if (attempt > 0) {
							continue;
						}
					}
					break;
				}
				if(keyPair == null) {
					MessageBox erroMsg = new MessageBox(agent.getShell(), SWT.ICON_ERROR | SWT.OK);
					erroMsg.setMessage("Entered passphrase is incorrect for this file");
					erroMsg.open();
					return;
				}
			} else {
				keyPair = file.toKeyPair(null);
			}

			//its not a private key file
			if (keyPair == null) {
				return;
			}
			// The prompt appears only while the static field is unset; later adds reuse the stored
			// value.
			if(Main.masterPassword == null) {
				AdminPasswordDialog dialog = new AdminPasswordDialog(agent.getShell());
				Main.masterPassword = dialog.open();
			}
			// If the prompt also yields null, the add is refused and nothing is stored.
			if ( Main.masterPassword != null) {
				String comment = getDesc();
				// The key enters the store before the copy is written; a write failure is shown,
				// and the store keeps it.
				Main.keyStore.addKey(keyPair.getPrivateKey(), keyPair.getPublicKey(), comment, new KeyConstraints());

				// write it to the folder if both of this values are correct.
				writeToFolder(fileName, keyPair, comment);
				// Runs even when the copy failed, because writeToFolder catches its own errors.
				agent.update();
			} else {
				MessageBox erroMsg = new MessageBox(agent.getShell(), SWT.ICON_ERROR | SWT.OK);
				erroMsg.setMessage("Not allowed to add due to Master password is null");
				erroMsg.open();
			}

		} catch (Exception e) {
			MessageBox dialog = new MessageBox(agent.getShell(), SWT.ICON_ERROR | SWT.OK);
			dialog.setText("Key File Parsing error");
			dialog.setMessage("The selected file contains incorrect file format");
			dialog.open();
		}
	}

	private String getDesc() {
		return Tools.getDesc();
	}

	private void writeToFolder(String filename,SshKeyPair keyPair,String comment) {
		
		try {
			String file = filename.substring(filename.lastIndexOf(File.separator));
			String encryFile = Paths.get(".").toAbsolutePath().normalize().toString() + File.separator + "Keys" + File.separator + file;
			// A key from another folder may have left a copy of the same name
			String firstChoice = encryFile;
			// The suffix is always added to firstChoice, not to the last name tried: if id_rsa and
			// id_rsa_2 exist, the loop tries id_rsa_2, then id_rsa_3, and stops at the first free
			// name.
			for (int copy = 2; new File(encryFile).exists(); copy++) {
				encryFile = firstChoice + "_" + copy;
			}
			// The master password is passed as the passphrase for the written copy.
			SshPrivateKeyFileFactory.createFile(keyPair, Main.masterPassword, comment, 0, new File(encryFile));
			// The path is recorded only after createFile returns, so a failed write leaves no map
			// entry.
			agent.getFileNames().put(keyPair.getPublicKey(),encryFile);
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox erroMsg = new MessageBox(agent.getShell(), SWT.ICON_ERROR | SWT.OK);
			erroMsg.setMessage("The key could not be saved to the Keys folder");
			erroMsg.open();
		}
	}
}
