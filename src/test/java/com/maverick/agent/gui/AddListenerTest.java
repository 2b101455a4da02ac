/*
 * Tests adding a key file through AddListener's addNewKey, called by reflection so no file chooser
 * opens. Each test queues the windows it expects by title, with the action for each, and then
 * calls drive. The steps fire once the Agent made afterwards opens its window. The tests then
 * check the key store, the master password and the files under Keys.
 */
package com.maverick.agent.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

/** Add, from the point after the file chooser: AddListener's addNewKey with the chosen file. */
class AddListenerTest extends GuiTest {

	/**
	 * Matches the timestamp pattern of Tools.getDesc; as fixed-width text it compares in time
	 * order, which the range check below relies on.
	 */
	private static final DateTimeFormatter COMMENT = DateTimeFormatter.ofPattern("uuuu/MM/dd HH:mm:ss");

	@Test
	void addAsksThePassphraseAndMasterPasswordThenStoresAndSavesTheKey() throws Exception {
		Display display = new Display();
		// An RSA key in PEM format with a passphrase, so adding it brings up the passphrase
		// dialog.
		File file = keygen("id_pem", "passphrase1", "-t", "rsa", "-m", "PEM");
		// Same file name in another folder and no passphrase, so no passphrase prompt; the master
		// password is already set by then, so that dialog comes only once.
		File sameName = keygen("other/id_pem", "");
		// Taken before the add, so the stored comment must fall between this and after.
		String before = COMMENT.format(LocalDateTime.now());
		on("Key Agent", shell -> {
			invoke(addListener(shell), "addNewKey", file.getAbsolutePath());
			assertEquals(1, find(shell, Table.class).get(0).getItemCount());
			invoke(addListener(shell), "addNewKey", sameName.getAbsolutePath());
			assertEquals(2, KEYS.list().length, "each key keeps its own saved copy");
			shell.close();
		})
				.on("Private key passphrase", dialog -> enter(dialog, "OK", "passphrase1"))
				.on("Configure Administrator password", dialog -> enter(dialog, "OK", "master1", "master1"))
				.drive();
		new Agent(display, Main.keyStore);
		String after = COMMENT.format(LocalDateTime.now());

		// The first entry is taken as the PEM key added first, checked against the saved id_pem
		// below.
		Map.Entry<SshPublicKey, String> added = Main.keyStore.getPublicKeys().entrySet().iterator().next();
		assertTrue(added.getValue().compareTo(before) >= 0 && added.getValue().compareTo(after) <= 0,
				added.getValue() + " is the time of the add, in 24 hours");
		// The saved copy under Keys keeps the name id_pem and is encrypted with the master
		// password, not with the key's own passphrase.
		SshPrivateKeyFile saved = SshPrivateKeyFileFactory.parse(new FileInputStream(new File(KEYS, "id_pem")));
		assertTrue(saved.isPassphraseProtected());
		assertEquals(added.getKey(), saved.toKeyPair("master1").getPublicKey());
	}

	@Test
	void wrongPassphrasesAndFilesWithNoPrivateKeyAddNothing() throws Exception {
		Display display = new Display();
		// Default type ed25519, protected by passphrase1.
		File file = keygen("id_locked", "passphrase1");
		on("Key Agent", shell -> {
			invoke(addListener(shell), "addNewKey", file.getAbsolutePath());
			// The .pub file holds no private key, so parsing fails and the error message box is
			// answered with Escape.
			invoke(addListener(shell), "addNewKey", file.getAbsolutePath() + ".pub");
			shell.close();
		})
				.on("Private key passphrase", dialog -> {
					// The first prompt shows no warning; each wrong entry lowers the count from 2
					// to 1, and the third wrong entry ends in a message box.
					assertFalse(labels(dialog).contains("incorrect"));
					enter(dialog, "OK", "wrong");
				})
				.on("Private key passphrase", dialog -> {
					assertTrue(labels(dialog).contains("Entered passphrase is incorrect. 2 more attempt."));
					enter(dialog, "OK", "wrong");
				})
				.on("Private key passphrase", dialog -> {
					assertTrue(labels(dialog).contains("Entered passphrase is incorrect. 1 more attempt."));
					enter(dialog, "OK", "wrong");
				})
				.onMessage("Entered passphrase is incorrect for this file")
				.onMessage("Key File Parsing error")
				.drive();
		new Agent(display, Main.keyStore);
		assertTrue(Main.keyStore.getPublicKeys().isEmpty());
		// Nothing was added, so the master password dialog never opened and the password stays
		// null.
		assertNull(Main.masterPassword);
		assertEquals(0, KEYS.list().length);
	}
}
