package com.zallaren.surelock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.zallaren.logging.AsyncLogger;
import com.zallaren.util.FileUtil;
import com.zallaren.util.StringUtil;

public class SystemCommands {
	
	static Process process;
	static Runtime runtime = Runtime.getRuntime();
	static String rootPassword = null;
	
	public static boolean surelockEnabled = false;
	
	public static boolean cleanupInProgress = false;
	
	public static boolean removeBlacklistedUrls() {
		try {
			
			String[] removeBlacklistedUrlsCmd =
					{ "sudo", "-S", "sed", "-i", "/#SURELOCKADDED/,+1d", "/etc/hosts" };
			
			
			return executeCommand(removeBlacklistedUrlsCmd, rootPassword);
			
			
		} catch (Exception ex) {
			AsyncLogger.logError("Exception in removeAllBlacklistedURLs" + ex.getMessage(), ex);
		}
		
		return false;
	}
	
	public static boolean removeConfiguration() {
		boolean success = false;
		try {
			
			File surelockSH = new File("/usr/share/Surelock/surelock.sh");
			if(surelockSH.exists()) {
				AsyncLogger.logInfo("surelock.sh File present");
				surelockSH.delete();
			}
			
			String[] removeSurelockConfigCmd =
					{ "sudo", "-S", "sed", "-i", "/#SURELOCKADDED/,+3d", "/etc/profile" };
			
			
			
			return success = executeCommand(removeSurelockConfigCmd, rootPassword);
						
		} catch (Exception ex) {
			AsyncLogger.logError("Exception in removeConfiguration" + ex.getMessage(), ex);
		}
		return success;
	}
	
	public static boolean executeCommand(String[] command, String input) {
		Process commandProcess = null;
		try 
		{
			commandProcess = Runtime.getRuntime().exec(command);
			// sudo -S reads the password from the first line of the input
			try (OutputStreamWriter writer = new OutputStreamWriter(commandProcess.getOutputStream())) {
				writer.write(input + "\n");
			}
			commandProcess.waitFor(2, TimeUnit.SECONDS);
			int exitCode = commandProcess.exitValue();
			
			if(exitCode != 0) {
				return false;
			} else {
				return true;
			}
		} 
		catch (IOException e) 
		{
			AsyncLogger.logError("IOException in executeCommand" + e.getMessage(),e);
			return false;
		}
		catch (InterruptedException e) 
		{
			AsyncLogger.logError("InterruptedException in executeCommand" + e.getMessage(),e);
			return false;
		} catch (Exception e) {
			AsyncLogger.logError("Exception in executeCommand" + e.getMessage(),e);
			return false;
		}
	}
	
	public static Boolean validateUser(String uname) {
		if (uname.contains("`") || uname.contains("'") || uname.contains("\"") || uname.contains("|"))
			return false;
		else if (uname.contains("&") || uname.contains(";"))
			return false;
		else {

			try {
				Process userValidation = Runtime.getRuntime()
						.exec(new String[] { "/bin/sh", "-c", "grep -c '^" + uname + ":' /etc/passwd" });
				userValidation.waitFor();

				if (userValidation.exitValue() == 0) {
					String sudoUserValidationCommand = "sudo -l -U '" + uname + "'";
					userValidation = runtime.exec(new String[] { "/bin/bash", "-c", sudoUserValidationCommand });
					userValidation.waitFor(2, TimeUnit.SECONDS);

					BufferedReader buf = new BufferedReader(new InputStreamReader(userValidation.getInputStream()));
					String line = null;

					if ((line = buf.readLine()) != null) {
						if (!line.contains("not allowed to run sudo")) {
							return true;
						}
					}
				}
			} catch (Exception e) {
				AsyncLogger.logError("Exception in validateUser" + e.getMessage(), e);
			}
		}
		return false;
	}
	
	public static Boolean validatePassword(String uname, String pswd) {

		try {
			// The user's entry is picked out below, so the name never reaches the shell
			String readShadowCommand = "sudo cat /etc/shadow";
			Process passwordValidation = runtime.exec(new String[] { "/bin/bash", "-c", readShadowCommand });
			passwordValidation.waitFor(2, TimeUnit.SECONDS);
			
			BufferedReader buf = new BufferedReader(new InputStreamReader(passwordValidation.getInputStream()));
			
			String line = null, shadowEntry = null, hash = "", salt = "";
			
			while ((line = buf.readLine()) != null) {
				if (line.startsWith(uname + ":")) {
					shadowEntry = line;
					String[] shadowFields = line.split(":");
					//get password which is at index 1 position
					String passwd = shadowFields[1];
					String dollar = "$";
					final List<Integer> indexes = new ArrayList<Integer>();
						
					// Positions of '$' separate the hash id and the salt
					for (int i = 0; i < passwd.length() - dollar.length() + 1; ++i) {
						if (passwd.substring(i, i + dollar.length()).equals(dollar)) {
							indexes.add(i);
						}
					}
					hash = passwd.substring(indexes.get(0) + 1, indexes.get(1));
					salt = passwd.substring(indexes.get(1) + 1, indexes.get(2));

				}
			}
			
			String validatePasswordCommand = "openssl passwd -" + hash + " -salt " + salt;
			String hashedPassword = runCommandWithPassword(validatePasswordCommand, pswd);
			
			if (shadowEntry != null && !StringUtil.isEmpty(hashedPassword) && shadowEntry.contains(hashedPassword)) {
				AsyncLogger.logInfo("Entered password is correct");
				return true;
			}
		} catch (Exception e) {
			AsyncLogger.logError("Exception in validatePassword" + e.getMessage(), e);
		}
		
		return false;
	}
	
	public static String getLoggedInUser() {
		String currentUserCmd = "/bin/sh -c \"who | grep '(':0')' | awk '{print $1}'\"";
		String loggedInUser = null;
		try { 
			Process findUser = runtime.exec(new String[] { "/bin/bash", "-c", currentUserCmd });
			findUser.waitFor(2, TimeUnit.SECONDS);

			BufferedReader buf = new BufferedReader(new InputStreamReader(findUser.getInputStream()));

			String line = "";

			while ((line = buf.readLine()) != null) {
				String regex = "\\s+";
				String[] output = line.replaceAll(regex, " ").split(" ");

				if (output[1].equals(":0")) {
					loggedInUser = output[0];
				}
			}
		} catch (Exception e) {
			AsyncLogger.logError(e);
		}
		return loggedInUser;
	}
	
	
	public static boolean executePermissionsScript(String permissions) {
		try {
			//Create bash file and store the command to execute in it. 
			FileUtil.writeToFile(
					new File(System.getProperty("user.home") + File.separator + "permissions.sh"),
					permissions, false);
			//Grant execute permission to the bash file
			boolean success = executeCommand(new String[] { "sudo", "-S", "chmod", "+x",
					System.getProperty("user.home") + File.separator + "permissions.sh" }, rootPassword);
			//Execute the bash file
			success &= executeCommand(new String[] { "sudo", "-S",
					System.getProperty("user.home") + File.separator + "permissions.sh" }, rootPassword);
			//Delete the bash file
			success &= executeCommand(new String[] { "sudo", "-S", "rm",
					System.getProperty("user.home") + File.separator + "permissions.sh" }, rootPassword);
			return success;

		} catch (Exception ex) {
			AsyncLogger.logError("Exception in executePermissionsBashFile" + ex.getMessage(), ex);
		}
		return false;
	}
	
	public static boolean setSyslogService(boolean status) {
		try {

			if (status) {
				
				Process syslogService = runtime.exec(new String[] { "/bin/bash", "-c", "sudo systemctl stop syslog.socket rsyslog.service" });
				syslogService.waitFor();

				if (syslogService.exitValue() == 0) {
					Process syslogServiceStatus = runtime
							.exec(new String[] { "/bin/bash", "-c", "sudo service syslog status | grep Active:" });
					syslogServiceStatus.waitFor();
					
					BufferedReader buf = new BufferedReader(new InputStreamReader(syslogServiceStatus.getInputStream()));
					String line;

					while ((line = buf.readLine()) != null) {
						if (line.contains(" inactive")) {
							AsyncLogger.logInfo("Stopped Syslog Service");
							return true;
						}
					}
				}
			} else {
				
				Process syslogService = runtime.exec(new String[] { "/bin/bash", "-c", "sudo systemctl start syslog.socket rsyslog.service" });
				syslogService.waitFor();

				if (syslogService.exitValue() == 0) {
					Process syslogServiceStatus = runtime
							.exec(new String[] { "/bin/bash", "-c", "sudo service syslog status | grep Active:" });
					syslogServiceStatus.waitFor();
					BufferedReader buf = new BufferedReader(new InputStreamReader(syslogServiceStatus.getInputStream()));
					String line;

					while ((line = buf.readLine()) != null) {
						if (line.contains(" active (running)")) {
							AsyncLogger.logInfo("Started Syslog Service");
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			AsyncLogger.logError("Error in Switching " + ((status) ? "ON" : "OFF") + " the Syslog Service : ", e);
		}
		return false;
	}
	
	public static String runCommandWithPassword(String cmd, String password) {
		String data = "";
		String result = "";

		try {
			Process shellProcess = new ProcessBuilder("/bin/bash", "-c", cmd + " 2>&1").start();

			OutputStreamWriter output = new OutputStreamWriter(shellProcess.getOutputStream());
			InputStreamReader input = new InputStreamReader(shellProcess.getInputStream());

			final int BUFFER_SIZE = 2048;
			
			int n;
			int tries = 0;
			
			char[] buffer = new char[BUFFER_SIZE];

			while (((n = input.read(buffer, 0, BUFFER_SIZE)) != -1) && tries < 5) {
				tries++;
				if (n == 0)
					continue;

				data = String.valueOf(buffer, 0, n);

				if (!StringUtil.isEmpty(data)) {
					result = data.trim();

					// Answer a password prompt through the process's input
					if (data.toLowerCase().contains("password")) {
						char[] pswd = password.toCharArray();

						output.write(pswd);
						output.write('\n');
						output.flush();

						Arrays.fill(pswd, '\0');
					}
				}
			}
		} catch (Exception e) {
			AsyncLogger.logError(e);
		}
		return result;
	}
}
