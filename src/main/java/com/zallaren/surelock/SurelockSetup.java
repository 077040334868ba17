package com.zallaren.surelock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.zallaren.logging.AsyncLogger;

public class SurelockSetup {
	
	public static Runtime runtime = Runtime.getRuntime();
	public static String nameKey = "Name";
	public static String execKey = "Exec";
	public static String noDisplayKey = "NoDisplay";
	
	private static Thread setupThread = null;
	public static String applicationsDir = "/usr/share/applications";
	public static String snapApplicationsDir = "/var/lib/snapd/desktop/applications";
	public static String chmodScript = "#! /bin/bash\n";

	public static void startPermissionSetup() {
		setupThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				SystemCommands.cleanupInProgress = true;
				SetupFrame.refreshSetupState();
				
				File file = new File(applicationsDir);
				grantAppPermissions(file);
				
				file = new File(snapApplicationsDir);
				grantAppPermissions(file);
				
				SystemCommands.cleanupInProgress = false;
				SetupFrame.refreshSetupState();
			}
		});
		setupThread.start();
	}
	
	public static void grantAppPermissions(File file) {
		if(file.exists()) {
			File[] apps = file.listFiles();
			
			for(File app : apps) {
				//Handler for application list
				Properties appProperties = new Properties();
				SystemCommands.executeCommand(new String[] {"sudo", "-S", "chmod", "655", app.getAbsolutePath()},
						SystemCommands.rootPassword);
				
				try (InputStream input = new FileInputStream(app)) {
					appProperties.load(input);
					
					if(appProperties.getProperty(execKey) == null || appProperties.getProperty(execKey).trim().length() == 0) {
						continue;
					}
					
					String execCommand = appProperties.getProperty(execKey);
					String noDisplay = appProperties.getProperty(noDisplayKey);
					
					if(noDisplay == null) {
						// Resolve the paths of the launcher's command and keep only the ones that exist
						List<String> whereisCommand = new ArrayList<String>();
						whereisCommand.add("whereis");
						whereisCommand.addAll(Arrays.asList(execCommand.trim().split("\\s+")));
						Process process = runtime.exec(whereisCommand.toArray(new String[0]));
						process.waitFor(2, TimeUnit.SECONDS);
						
						String execCommandList[];
						BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
				
						String line = "";
							
						if ((line = buf.readLine()) != null) {
								
							String command = line.substring(line.indexOf(": ") + 1);
								
							execCommandList = command.split(" ");
								
							List<String> list = new ArrayList<String>(Arrays.asList(execCommandList));
							List<String> existingPaths = new ArrayList<String>(list);
								
							for(String cmd : list) {
								File cmdFile = new File(cmd);
								if(!cmdFile.exists()) {
									existingPaths.remove(cmd);
								}
							}
							List<String> quotedList = new ArrayList<String>();
							for(String cmd : existingPaths) {
								quotedList.add(shellQuote(cmd));
							}
							chmodScript = chmodScript + "sudo chmod 755 " +String.join(" ", quotedList) +"\n";
						}
							
					}
				} catch (FileNotFoundException e) {
					AsyncLogger.logError(e);
				} catch (Exception e) {
					AsyncLogger.logError(e);
				}
			}
			
			if(SystemCommands.executePermissionsScript(chmodScript)) {
				AsyncLogger.logInfo("Execute permissions granted");
			} else AsyncLogger.logInfo("Couldn't grant execute permissions");
			
		} else AsyncLogger.logWarn("Application List folder does not exist ");
	}
	
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	public static void cleanupSurelock() {
		AsyncLogger.logWarn("Initiatiating Surelock cleanup...");
		SystemCommands.cleanupInProgress = true;
		SetupFrame.refreshSetupState();
		if (SystemCommands.removeBlacklistedUrls()) {
			AsyncLogger.logWarn("Remove Blacklisted URLs SUCCESSFULL");
		} else {
			AsyncLogger.logWarn("Remove Blacklisted URLs FAILED");
		}
		

		if (SystemCommands.removeConfiguration()) {
			AsyncLogger.logWarn("Remove Configuration SUCCESSFULL");
		} else {
			AsyncLogger.logWarn("Remove Configuration FAILED");
		}
		AsyncLogger.logWarn("Surelock cleanup DONE!");
		SystemCommands.cleanupInProgress = false;
		SetupFrame.refreshSetupState();
	}
}
