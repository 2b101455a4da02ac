/*
 * Stand-in for the SSH API's private key file factory: reads a private key file, and writes a key pair
 * as an OpenSSH private key encrypted with AES-256, both through Apache SSHD.
 */
package com.sshtools.publickey;

import com.maverick.ssh.components.SshKeyPair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;

public class SshPrivateKeyFileFactory {

	public static SshPrivateKeyFile parse(InputStream in) throws IOException {
		return new SshPrivateKeyFile(in.readAllBytes());
	}

	/** Writes the OpenSSH format, the only one the sources ask for (format 0). */
	public static void createFile(SshKeyPair keyPair, String passphrase, String comment, int format, File file)
			throws IOException, GeneralSecurityException {
		OpenSSHKeyEncryptionContext encryption = new OpenSSHKeyEncryptionContext();
		encryption.setPassword(passphrase);
		encryption.setCipherType("256");
		try (OutputStream out = new FileOutputStream(file)) {
			// owner only, as ssh-keygen writes a private key and wants it
			file.setReadable(false, false);
			file.setWritable(false, false);
			file.setReadable(true, true);
			file.setWritable(true, true);
			OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(
					new KeyPair(keyPair.getPublicKey().getJCEPublicKey(), keyPair.getPrivateKey()), comment,
					encryption, out);
		}
	}
}
