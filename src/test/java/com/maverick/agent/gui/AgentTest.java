/*
 * Tests the key window that Agent opens: its table columns and rows, unlocking saved keys with the
 * master password, and deleting a key. Keys are made with ssh-keygen and either put straight into
 * the store or copied under Keys encrypted with master1. Each test queues the windows it expects
 * and then constructs an Agent, in whose event loop the steps run. A second Agent after the first
 * one closes shows what state carries over.
 */
package com.maverick.agent.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maverick.agent.KeyConstraints;
import com.maverick.agent.gui.listener.AddListener;
import com.maverick.ssh.components.SshKeyPair;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

class AgentTest extends GuiTest {

	@Test
	void windowListsTheKeysOfTheStoreAndMakesKeysFolder() throws Exception {
		Display display = new Display();
		// The key has an empty passphrase, so toKeyPair takes null.
		SshKeyPair pair = SshPrivateKeyFileFactory.parse(new FileInputStream(keygen("listed", ""))).toKeyPair(null);
		Main.keyStore.addKey(pair.getPrivateKey(), pair.getPublicKey(), "laptop", new KeyConstraints());
		on("Key Agent", shell -> {
			// The store already holds a key and Keys has no files, so no master key or passphrase
			// dialog opens over the window.
			assertEquals(0, shell.getShells().length, "nothing is asked");
			Table table = find(shell, Table.class).get(0);
			assertEquals(List.of("Algorithm", "Key", "Comment"), List.of(table.getColumns()).stream()
					.map(TableColumn::getText).toList());
			TableItem row = table.getItem(0);
			// ssh-keygen's default type is ed25519; the fingerprint is the text SshPublicKey
			// computes.
			assertEquals(List.of("ssh-ed25519", pair.getPublicKey().getFingerprint(), "laptop"),
					List.of(row.getText(0), row.getText(1), row.getText(2)));
			shell.close();
		}).drive();
		new Agent(display, Main.keyStore);
		assertTrue(KEYS.isDirectory());
	}

	@Test
	void unlockAsksTheMasterKeyAgainThenLoadsEverySavedKey() throws Exception {
		Display display = new Display();
		save("first");
		save("second");
		// A wrong master key comes first, so the second prompt must show the count of 2 before
		// master1 is accepted.
		on("Master key", dialog -> enter(dialog, "OK", "not the key"))
				.on("Master key", dialog -> {
					assertTrue(labels(dialog).contains("Entered Password is incorrect. 2 more attempt."));
					enter(dialog, "OK", "master1");
				})
				.on("Key Agent", shell -> {
					Table table = find(shell, Table.class).get(0);
					assertEquals(2, table.getItemCount());
					// Each loaded key gets a timestamp comment followed by _1 or _2; the test does
					// not fix which file gets which number.
					assertTrue(table.getItem(0).getText(2).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d_[12]"));
					shell.close();
				}).drive();
		new Agent(display, Main.keyStore);
		assertEquals("master1", Main.masterPassword);
		assertEquals(2, Main.keyStore.getPublicKeys().size());
	}

	@Test
	void deleteInASecondWindowRemovesTheKeyAndItsSavedCopy() throws Exception {
		Display display = new Display();
		File saved = save("doomed");
		// The first Agent only unlocks the saved key with master1 and closes, so the second one
		// starts with the master password known and asks nothing.
		on("Master key", dialog -> enter(dialog, "OK", "master1"))
				.on("Key Agent", Shell::close).drive();
		new Agent(display, Main.keyStore);
		on("Key Agent", shell -> {
			// Pressing Delete with nothing selected brings up the message box that onMessage
			// answers below.
			button(shell, "Delete").notifyListeners(SWT.Selection, new Event());
			Table table = find(shell, Table.class).get(0);
			table.setSelection(0);
			Event event = new Event();
			event.item = table.getItem(0);
			// table.setSelection fires no event, so the selection event with its item is sent by
			// hand for the window to learn the chosen row.
			table.notifyListeners(SWT.Selection, event);
			invoke(agentOf(shell), "deleteKey");
			assertEquals(0, table.getItemCount());
			shell.close();
		}).onMessage("Please select a Key to delete").drive();
		new Agent(display, Main.keyStore);
		assertTrue(Main.keyStore.getPublicKeys().isEmpty());
		// Deleting also removes the key's file under Keys.
		assertFalse(saved.exists());
	}

	/** A key saved under Keys/ with the master password "master1". */
	private static File save(String name) throws Exception {
		// The copy under Keys keeps the generated name, and the original stays in files/.
		File saved = new File(KEYS, name);
		FileUtils.copyFile(keygen(name, "master1"), saved);
		return saved;
	}

	/** The window's Agent, as its Add button holds it. */
	static Agent agentOf(Shell shell) {
		try {
			// The Agent is reachable only through the Add button's listener, so its private agent
			// field is read by reflection.
			Field agent = AddListener.class.getDeclaredField("agent");
			agent.setAccessible(true);
			return (Agent) agent.get(addListener(shell));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
