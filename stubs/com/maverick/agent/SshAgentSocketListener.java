/*
 * Stand-in for the SSH API's agent listener: serves a KeyStore over the SSH agent protocol on a TCP
 * "host:port", a thread for each connection; Apache SSHD's AbstractAgentClient speaks the protocol.
 */
package com.maverick.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.sshd.agent.common.AbstractAgentClient;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

public class SshAgentSocketListener {

	private final String location;
	private final KeyStore keyStore;

	public SshAgentSocketListener(String location, KeyStore keyStore) {
		this.location = location;
		this.keyStore = keyStore;
	}

	/** Listens until the program ends: the caller gives it a thread of its own. */
	public void start() throws IOException {
		int colon = location.lastIndexOf(':');
		try (ServerSocket server = new ServerSocket(Integer.parseInt(location.substring(colon + 1)), 50,
				InetAddress.getByName(location.substring(0, colon)))) {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket), "agent-connection").start();
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket connection = socket) {
			OutputStream out = connection.getOutputStream();
			AbstractAgentClient client = new AbstractAgentClient(keyStore) {
				@Override
				protected void reply(Buffer buffer) throws IOException {
					out.write(buffer.array(), buffer.rpos(), buffer.available());
					out.flush();
				}
			};
			InputStream in = connection.getInputStream();
			byte[] data = new byte[8192];
			for (int read; (read = in.read(data)) > 0;) {
				client.messageReceived(new ByteArrayBuffer(data, 0, read));
			}
		} catch (IOException e) {
			// the client went away
		}
	}
}
