/*
 * Holds one row of the key table: the algorithm, fingerprint and comment as displayed, plus the
 * public key they describe, all fixed in the constructor.
 */
package com.maverick.agent.gui;

import com.maverick.ssh.components.SshPublicKey;

public class KeyRow {

	private String algorithm;
	private String fingerprint;
	private String comment;
	private SshPublicKey pubKey;
	/**
	 * The constructor leaves this null; it is set only through setTableData.
	 */
	private KeyTableData tableData;

	public KeyRow(String algorithm, String fingerprint, String comment,
			SshPublicKey pubKey) {
		this.algorithm = algorithm;
		this.fingerprint = fingerprint;
		this.comment = comment;
		this.pubKey = pubKey;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public String getComment() {
		return comment;
	}

	public SshPublicKey getPubKey() {
		return pubKey;
	}

	public void setTableData(KeyTableData tableData) {
		this.tableData = tableData;
	}
}
