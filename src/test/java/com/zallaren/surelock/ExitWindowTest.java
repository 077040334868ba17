/*
 * Drives the exit window end to end while the test plays the local socket server. The class setup
 * binds a LocalServer, asks LockHandler to launch the window through a Lock request, and waits for
 * the window to connect; every test then shares that one connection. Tests poll for Swing windows
 * and conditions in 100 ms steps, push messages with send and read the client's replies with
 * receive. Some tests also set static fields of SetupFrame and SurelockSetup.
 */
package com.zallaren.surelock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallaren.nixrobot.LockHandler;
import com.zallaren.socket.SocketMessage;
import com.zallaren.util.LocalServer;

/**
 * The exit window opened as the Lock request opens it, with the test playing the local socket server.
 */
class ExitWindowTest {

	private static LocalServer server;

	@BeforeAll
	static void launchExitWindow() throws Exception {
		// The socket is bound before the launch so that it exists when the window tries to
		// connect.
		server = new LocalServer();
		SocketMessage reply = LockHandler.getInstance().handle(new SocketMessage("Lock", "1", "launchexitwindow"));
		assertEquals("true", reply.getResponseData());
		// Waits up to 10 s for the window to connect; on timeout accept throws, which fails every
		// test.
		server.accept(10000);
	}

	@AfterAll
	static void closeServer() throws Exception {
		server.close();
	}

	/**
	 * Checks the open windows up to 100 times, 100 ms apart (about 10 s), and returns the first
	 * showing window of the type, or null if none appears.
	 */
	private static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return type.cast(window);
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Retries up to 100 times; the empty invokeAndWait lets queued Swing events run before the
	 * next check, and the final assert fails the test if the condition never holds.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void enableButtonFollowsTheServerAndSendsTheWish() throws Exception {
		SetupFrame frame = waitForWindow(SetupFrame.class);
		assertNotNull(frame);
		assertFalse(frame.enableButton.isEnabled());

		// A server message of true must turn the button's label to Disable.
		server.send("true");
		waitFor(() -> "Disable".equals(frame.enableButton.getText()));

		// signedIn is set on the event thread, then refreshButtons has to re-evaluate the buttons
		// before the button can become enabled.
		SwingUtilities.invokeAndWait(() -> frame.signedIn = true);
		SetupFrame.refreshButtons();
		waitFor(() -> frame.enableButton.isEnabled());
		SwingUtilities.invokeAndWait(frame.enableButton::doClick);
		// Clicking Disable must send false to the server.
		assertEquals("false", server.receive());
	}

	@Test
	void userNamesWithShellCharactersAreRefused() {
		assertFalse(SystemCommands.validateUser("root;id"));
		assertFalse(SystemCommands.validateUser("root`id`"));
	}

	@Test
	void permissionScriptGetsTheQuotedPathsOfLauncherCommands(@TempDir File applications) throws Exception {
		// target/testbin is on the tests' PATH, where whereis finds this command
		Path command = Path.of("target", "testbin", "nixr-test-app").toAbsolutePath();
		Files.createDirectories(command.getParent());
		Files.writeString(command, "#!/bin/sh\n");
		Files.writeString(applications.toPath().resolve("app.desktop"), "[Desktop Entry]\nName=App\nExec=nixr-test-app --start\n");
		// The snap directory is never created, so app.desktop is the only desktop entry present.
		SurelockSetup.applicationsDir = applications.getPath();
		SurelockSetup.snapApplicationsDir = new File(applications, "none").getPath();

		SurelockSetup.startPermissionSetup();
		// The script is polled because it may still be filled in after startPermissionSetup
		// returns.
		waitFor(() -> SurelockSetup.chmodScript.contains("sudo chmod 755 '" + command + "'"));
	}

	@Test
	void forgottenPasswordNeedsTheRightPasscode() throws Exception {
		// The passcode message sets the expected passcode to 4711 and opens ForgotPasswordFrame.
		server.send("{\"messageType\":\"passcode\",\"passcode\":\"4711\"}");
		ForgotPasswordFrame frame = waitForWindow(ForgotPasswordFrame.class);
		assertNotNull(frame);

		SwingUtilities.invokeAndWait(() -> {
			frame.passcodeField.setText("1111");
			frame.newPasswordField.setText("secret");
			frame.repeatPasswordField.setText("secret");
		});
		// invokeLater is used because the click may show a modal dialog, and that would block an
		// invokeAndWait call until the dialog is dismissed.
		SwingUtilities.invokeLater(frame.submitButton::doClick);
		JDialog message = waitForWindow(JDialog.class);
		// A wrong passcode (1111) clears both fields.
		assertEquals("", frame.passcodeField.getText());
		assertEquals(0, frame.newPasswordField.getPassword().length);
		SwingUtilities.invokeAndWait(message::dispose);

		SwingUtilities.invokeAndWait(() -> {
			frame.passcodeField.setText("4711");
			frame.newPasswordField.setText("secret");
			frame.repeatPasswordField.setText("secret");
			// With the matching passcode the frame must send a passcode message that carries the
			// new password.
			frame.submitButton.doClick();
		});
		JSONObject sent = new JSONObject(server.receive());
		assertEquals("passcode", sent.getString("messageType"));
		assertEquals("secret", sent.getString("password"));
	}
}
