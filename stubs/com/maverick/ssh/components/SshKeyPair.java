/*
 * Stand-in for the SSH API's key pair: a JCA key pair, with the public half as an SshPublicKey.
 */
package com.maverick.ssh.components;

import java.security.KeyPair;
import java.security.PrivateKey;

public class SshKeyPair {

	private final KeyPair keyPair;

	public SshKeyPair(KeyPair keyPair) {
		this.keyPair = keyPair;
	}

	public PrivateKey getPrivateKey() {
		return keyPair.getPrivate();
	}

	public SshPublicKey getPublicKey() {
		return new SshPublicKey(keyPair.getPublic());
	}
}
