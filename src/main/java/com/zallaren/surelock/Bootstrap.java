package com.zallaren.surelock;

import javax.swing.SwingUtilities;

/**
 * Opens the exit window; the socket client starts with the first window of the process.
 */
public class Bootstrap {

	private static SocketHelper socketHelper = null;

	public static synchronized void start() {
		if (socketHelper == null) {
			socketHelper = new SocketHelper();
			socketHelper.start();
		}
		SwingUtilities.invokeLater(() -> new SetupFrame().setVisible(true));
	}
}
