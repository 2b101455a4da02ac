/*
 * Stand-in for the SSH API's public key: a JCA public key, named and fingerprinted as SSH does by
 * Apache SSHD's KeyUtils. Two objects of the same key are equal, so it can key a map.
 */
package com.maverick.ssh.components;

import java.security.PublicKey;
import java.util.Arrays;

import org.apache.sshd.common.config.keys.KeyUtils;

public class SshPublicKey {

	private final PublicKey key;

	public SshPublicKey(PublicKey key) {
		this.key = key;
	}

	public PublicKey getJCEPublicKey() {
		return key;
	}

	public String getAlgorithm() {
		return KeyUtils.getKeyType(key);
	}

	public String getFingerprint() {
		return KeyUtils.getFingerPrint(key);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SshPublicKey && KeyUtils.compareKeys(key, ((SshPublicKey) other).key);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(key.getEncoded());
	}
}
