/*
 * Stand-in for the SSH API's in-memory key store: the keys with their comments, held by Apache SSHD's
 * AgentImpl, which also signs with them for the agent listener.
 */
package com.maverick.agent;

import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.sshd.agent.local.AgentImpl;

public class KeyStore extends AgentImpl {

	public Map<SshPublicKey, String> getPublicKeys() {
		Map<SshPublicKey, String> keys = new LinkedHashMap<SshPublicKey, String>();
		try {
			for (Map.Entry<PublicKey, String> identity : getIdentities()) {
				keys.put(new SshPublicKey(identity.getKey()), identity.getValue());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return keys;
	}

	public void addKey(PrivateKey privateKey, SshPublicKey publicKey, String comment,
			KeyConstraints constraints) throws IOException {
		addIdentity(new KeyPair(publicKey.getJCEPublicKey(), privateKey), comment);
	}

	public void deleteKey(SshPublicKey publicKey) throws IOException {
		removeIdentity(publicKey.getJCEPublicKey());
	}
}
