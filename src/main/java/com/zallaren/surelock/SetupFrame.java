package com.zallaren.surelock;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The exit window: an administrator signs in, then grants app permissions, cleans up, or switches
 * the lock-down on or off.
 */
public class SetupFrame extends JFrame {

	private static SetupFrame instance = null;

	final JTextField userField = new JTextField(16);
	final JPasswordField passwordField = new JPasswordField(16);
	final JButton signInButton = new JButton("Sign in");
	final JButton permissionsButton = new JButton("Grant app permissions");
	final JButton cleanupButton = new JButton("Clean up");
	final JButton enableButton = new JButton("Enable");
	final JLabel statusLabel = new JLabel(" ");
	boolean signedIn = false;

	public SetupFrame() {
		super("Exit");
		String user = SystemCommands.getLoggedInUser();
		if (user != null) {
			userField.setText(user);
		}
		signInButton.addActionListener(e -> signIn());
		permissionsButton.addActionListener(e -> SurelockSetup.startPermissionSetup());
		cleanupButton.addActionListener(e -> new Thread(SurelockSetup::cleanupSurelock).start());
		enableButton.addActionListener(e -> SocketHelper.sendDataToServer(String.valueOf(!SystemCommands.surelockEnabled)));

		JPanel panel = new JPanel(new GridLayout(0, 2, 8, 8));
		panel.setBorder(new EmptyBorder(16, 16, 16, 16));
		panel.add(new JLabel("User name"));
		panel.add(userField);
		panel.add(new JLabel("Password"));
		panel.add(passwordField);
		panel.add(new JLabel());
		panel.add(signInButton);
		panel.add(permissionsButton);
		panel.add(cleanupButton);
		panel.add(enableButton);
		panel.add(statusLabel);
		add(panel);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		instance = this;
		update();
	}

	@Override
	public void dispose() {
		if (instance == this) {
			instance = null;
		}
		super.dispose();
	}

	private void signIn() {
		String user = userField.getText().trim();
		String password = new String(passwordField.getPassword());
		if (!user.isEmpty() && SystemCommands.validateUser(user) && SystemCommands.validatePassword(user, password)) {
			SystemCommands.rootPassword = password;
			signedIn = true;
			update();
		} else {
			JOptionPane.showMessageDialog(this, "Sign in failed: wrong user name or password.");
		}
		passwordField.setText("");
	}

	private void update() {
		boolean enabled = signedIn && !SystemCommands.cleanupInProgress;
		permissionsButton.setEnabled(enabled);
		cleanupButton.setEnabled(enabled);
		enableButton.setEnabled(enabled);
		enableButton.setText(SystemCommands.surelockEnabled ? "Disable" : "Enable");
		statusLabel.setText(SystemCommands.cleanupInProgress ? "Working, please wait..." : " ");
	}

	public static void refreshButtons() {
		refreshSetupState();
	}

	public static void refreshSetupState() {
		SwingUtilities.invokeLater(() -> {
			if (instance != null) {
				instance.update();
			}
		});
	}
}
