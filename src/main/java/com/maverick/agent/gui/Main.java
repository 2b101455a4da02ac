/*
 * Starts the agent: a background thread runs an SSH agent socket listener on localhost:8989 over
 * the shared keyStore. The main thread creates the SWT display and blocks inside the tray agent's
 * event loop.
 */
package com.maverick.agent.gui;

import com.maverick.agent.KeyStore;
import com.maverick.agent.SshAgentSocketListener;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.swt.widgets.Display;

public class Main {

	public static final KeyStore keyStore = new KeyStore();

	/**
	 * Null until the master key has been accepted in an Agent window.
	 */
	public static String masterPassword = null;

	public static void main(String[] args) {

		BasicConfigurator.configure();

		//Creates a new thread
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {

					SshAgentSocketListener agent = new SshAgentSocketListener(
							"localhost:8989", keyStore);
					agent.start();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		thread.start();
		Display agentDis = new Display();

		@SuppressWarnings("unused")
		TrayAgent trayAgent = new TrayAgent(agentDis);
		agentDis.dispose();

	}

}
