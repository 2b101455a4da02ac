/*
 * Stand-in for the SSH API's private key file: a file as ssh-keygen writes it (OpenSSH or PEM), read by
 * Apache SSHD's key parsers.
 */
package com.sshtools.publickey;

import com.maverick.ssh.components.SshKeyPair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Iterator;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

public class SshPrivateKeyFile {

	private final byte[] data;
	private boolean passphraseProtected;
	private KeyPair keyPair;

	/** Throws when the data holds no private key. */
	SshPrivateKeyFile(byte[] data) throws IOException {
		this.data = data;
		try {
			keyPair = load((session, resource, retry) -> {
				passphraseProtected = true;
				return null;
			});
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			if (!passphraseProtected) {
				throw new IOException("The file holds no private key", e);
			}
		}
	}

	public boolean isPassphraseProtected() {
		return passphraseProtected;
	}

	/** Throws on a wrong or missing passphrase. */
	public SshKeyPair toKeyPair(String passphrase) throws IOException, GeneralSecurityException {
		return new SshKeyPair(passphraseProtected ? load(FilePasswordProvider.of(passphrase)) : keyPair);
	}

	private KeyPair load(FilePasswordProvider passwords) throws IOException, GeneralSecurityException {
		Iterable<KeyPair> pairs = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("key file"),
				new ByteArrayInputStream(data), passwords);
		Iterator<KeyPair> first = pairs == null ? null : pairs.iterator();
		if (first == null || !first.hasNext()) {
			throw new IOException("The file holds no private key");
		}
		return first.next();
	}
}
