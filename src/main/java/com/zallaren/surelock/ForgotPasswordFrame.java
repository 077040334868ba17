package com.zallaren.surelock;

import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.json.JSONObject;

/**
 * Takes the passcode that the server sent and a new password, and sends the new password back.
 */
public class ForgotPasswordFrame extends JFrame {

	private static ForgotPasswordFrame instance = null;

	private final String passcode;
	final JTextField passcodeField = new JTextField(16);
	final JPasswordField newPasswordField = new JPasswordField(16);
	final JPasswordField repeatPasswordField = new JPasswordField(16);
	final JButton submitButton = new JButton("Submit");

	public ForgotPasswordFrame(String passcode) {
		super("Forgotten password");
		this.passcode = passcode;
		submitButton.addActionListener(e -> submit());

		JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
		form.add(new JLabel("Passcode"));
		form.add(passcodeField);
		form.add(new JLabel("New password"));
		form.add(newPasswordField);
		form.add(new JLabel("Repeat new password"));
		form.add(repeatPasswordField);
		form.add(new JLabel());
		form.add(submitButton);
		JPanel center = new JPanel(new GridBagLayout());
		center.add(form);
		add(center);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		instance = this;
	}

	public static void clearFields() {
		if (instance != null) {
			instance.passcodeField.setText("");
			instance.newPasswordField.setText("");
			instance.repeatPasswordField.setText("");
		}
	}

	private void submit() {
		String password = new String(newPasswordField.getPassword());
		String message = null;
		if (!passcode.equals(passcodeField.getText().trim())) {
			message = "The passcode is wrong.";
		} else if (password.isEmpty()) {
			message = "The new password is empty.";
		} else if (!password.equals(new String(repeatPasswordField.getPassword()))) {
			message = "The new passwords do not match.";
		}
		if (message != null) {
			clearFields();
			JOptionPane.showMessageDialog(this, message);
			return;
		}
		SocketHelper.sendDataToServer(new JSONObject().put("messageType", "passcode").put("password", password).toString());
		dispose();
	}
}
