/*
 * Starts the program through Main.main and checks the tray item, its menu and the SSH agent
 * listener on localhost port 8989. Each test queues a step for the program's untitled shell and
 * then calls main, whose event loop fires it; the step ends by disposing the shell. The agent
 * helper frames SSH agent requests over a plain socket for Apache SSHD's client, so listing and
 * signing go through the listener to Main.keyStore.
 */
package com.maverick.agent.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maverick.agent.KeyConstraints;
import com.maverick.ssh.components.SshKeyPair;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.sshd.agent.SshAgent;
import org.apache.sshd.agent.common.AbstractAgentProxy;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainTest extends GuiTest {

	@BeforeAll
	static void shipTheImages() throws IOException {
		// The program loads images/logo.png relative to the working directory, target/run, so the
		// test copies it there from two levels up.
		Files.createDirectories(Paths.get("images"));
		Files.copy(Paths.get("../../images/logo.png"), Paths.get("images/logo.png"),
				StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	void startShowsTheTrayMenuAndListens() throws Exception {
		// The program's hidden shell has an empty title.
		on("", shell -> {
			Tray tray = shell.getDisplay().getSystemTray();
			TrayItem item = tray.getItem(0);
			assertEquals("KEYDESK Key Agent", item.getToolTipText());
			assertNotNull(item.getImage());
			List<Menu> shown = new ArrayList<>();
			// MenuDetect opens the menu without returning it, so this filter records the menu when
			// it is shown.
			shell.getDisplay().addFilter(SWT.Show, event -> shown.add((Menu) event.widget));
			item.notifyListeners(SWT.MenuDetect, new org.eclipse.swt.widgets.Event());
			// The checks run from a timer a second later, so the step first returns to the loop
			// and the menu can appear.
			shell.getDisplay().timerExec(1000, () -> {
				Menu menu = shown.get(0);
				assertEquals(List.of("Add New Key", "View Keys", "", "Exit"),
						List.of(menu.getItems()).stream().map(MenuItem::getText).collect(Collectors.toList()));
				menu.setVisible(false);
				// An empty store lists no identities.
				try (SshAgent agent = agent()) {
					assertFalse(agent.getIdentities().iterator().hasNext());
				} catch (IOException e) {
					throw new AssertionError(e);
				}
				shell.dispose();
			});
		}).drive();
		Main.main(new String[0]);
	}

	@Test
	void agentListsSignsWithAndForgetsTheKeysOfTheStore() throws Exception {
		SshKeyPair pair = SshPrivateKeyFileFactory.parse(new FileInputStream(keygen("agent_rsa", "", "-t", "rsa")))
				.toKeyPair(null);
		on("", shell -> {
			try (SshAgent agent = agent()) {
				// The key is added after connecting; the listener serves this same store, so the
				// key is listed at once.
				Main.keyStore.addKey(pair.getPrivateKey(), pair.getPublicKey(), "work key", new KeyConstraints());
				Map.Entry<PublicKey, String> listed = agent.getIdentities().iterator().next();
				assertEquals("work key", listed.getValue());
				byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);
				// Asks for rsa-sha2-256; the algorithm name that comes back selects the verifier,
				// which checks the signature against the JCE public key.
				Map.Entry<String, byte[]> signed = agent.sign(null, listed.getKey(), "rsa-sha2-256", data);
				Signature verifier = BuiltinSignatures.fromFactoryName(signed.getKey()).create();
				verifier.initVerifier(null, pair.getPublicKey().getJCEPublicKey());
				verifier.update(null, data);
				assertTrue(verifier.verify(null, signed.getValue()));
				Main.keyStore.deleteKey(pair.getPublicKey());
				// Deleting from the store also removes the key from what the agent lists.
				assertFalse(agent.getIdentities().iterator().hasNext());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			shell.dispose();
		}).drive();
		Main.main(new String[0]);
	}

	/** An SSH agent client on localhost:8989, once the listener that Main starts is up. */
	private static SshAgent agent() throws IOException {
		Socket socket = null;
		// Retries for up to 10 seconds while the listener thread starts, then rethrows the last
		// IOException.
		for (long end = System.currentTimeMillis() + 10000; socket == null;) {
			try {
				socket = new Socket("localhost", 8989);
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
		Socket connection = socket;
		return new AbstractAgentProxy(null) {
			@Override
			protected Buffer request(Buffer buffer) throws IOException {
				// The proxy leaves four bytes at the front for the length, which is the message
				// size without those four bytes; for example, a 13-byte buffer gets a length of 9,
				// and then the write position is restored.
				int end = buffer.wpos();
				buffer.wpos(0);
				buffer.putUInt(end - 4);
				buffer.wpos(end);
				connection.getOutputStream().write(buffer.array(), buffer.rpos(), buffer.available());
				DataInputStream in = new DataInputStream(connection.getInputStream());
				// The reply is framed the same way: a 4-byte big-endian length, then that many
				// bytes.
				byte[] reply = new byte[in.readInt()];
				in.readFully(reply);
				return new ByteArrayBuffer(reply);
			}

			@Override
			public boolean isOpen() {
				return !connection.isClosed();
			}

			@Override
			public void close() throws IOException {
				connection.close();
			}
		};
	}
}
