package com.zallaren.surelock;

import java.awt.Frame;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

import com.zallaren.logging.AsyncLogger;
import com.zallaren.util.AppConstants;
import com.zallaren.util.StringUtil;

public class SocketHelper extends Thread {
	static AFUNIXSocket socket;
	final File socketFile =  new File(StringUtil.decrypt(StringUtil.decode(AppConstants.SOCKET_PATH)));
	public static ForgotPasswordFrame passcodeDialog = null;
	
	@Override
	public void run() {
		try {
			
				
			try {
				for(int i = 0;i < 3;i++) {
					try {
							socket = AFUNIXSocket.newInstance();
							socket.connect(AFUNIXSocketAddress.of(socketFile));
							AsyncLogger.logInfo("Surelock socket Connected");
					} catch(Exception ex) {
						AsyncLogger.logError(ex);
						AsyncLogger.logInfo("Trying to connect"+(i+1)+"th time");
					}
					Thread.sleep(3000);
					if(socket.isConnected()) {
						AsyncLogger.logInfo("Server connected");
						break;
					}
				}
				
				
			}
			catch(Exception e) { 
				AsyncLogger.logError("Cannot connect to socke server",e);
			}
			
			MessageReader messageReader = new MessageReader(socket);
			messageReader.start();
			
			while (true) {
				Thread.sleep(10);
			}
			
		} catch (Exception e) {
			AsyncLogger.logError("Error in Sockethelper thread"+e.getMessage()+e);
		}
	}
	
	public class MessageReader extends Thread {
		
		protected AFUNIXSocket clientSocket;
		
		public MessageReader(AFUNIXSocket clientSocket) {
			this.clientSocket = clientSocket;
		}
		
		@Override
		public void run() {
			
			DataInputStream din = null;
			String str;
			try {
				din = new DataInputStream(clientSocket.getInputStream());
				while (true) { // keep running until the application kills the process .
					try {
						Thread.sleep(1024);
						if (din.available() != 0) {
							str = StringUtil.decrypt(din.readUTF());
							AsyncLogger.logInfo("status="+str);
							
							if (!StringUtil.isEmpty(str) && StringUtil.isJson(str)) {
								JSONObject input = new JSONObject(str);
								if (input.has("messageType") && input.getString("messageType").equals("passcode")) {
									AsyncLogger.logInfo("change password UI");
									if(passcodeDialog != null && passcodeDialog.isShowing()) {
										passcodeDialog.dispose();
									}
										passcodeDialog = new ForgotPasswordFrame(input.getString("passcode"));
										passcodeDialog.setLocationRelativeTo(null);
										passcodeDialog.setExtendedState(Frame.MAXIMIZED_BOTH);
										passcodeDialog.setVisible(true);
										ForgotPasswordFrame.clearFields();
										
								}
							} else if (str != null && str.equals("true")) {
								SystemCommands.surelockEnabled = true;
							} else {
								SystemCommands.surelockEnabled = false;
							}
							
							SetupFrame.refreshButtons();
						}
					} catch (Exception e1) {
						AsyncLogger.logError("Error in EchoThread"+e1.getMessage()+e1);
					}
				}
			} catch (IOException e1) {
				AsyncLogger.logError("Error in EchoThread"+e1.getMessage()+e1);
			} finally {
				try {
					if (din!= null) {
						din.close();
						clientSocket.close();
					}
				} catch (IOException e1) {
					AsyncLogger.logError("Error in EchoThread"+e1.getMessage()+e1);
				}
			}
		}
	}
	
	public static String sendDataToServer(String data) {
		try {
			if (socket != null) {
				
				OutputStream os = socket.getOutputStream();
				DataOutputStream dout = new DataOutputStream(os);
				dout.writeUTF(StringUtil.encrypt(data));
				dout.flush();
				AsyncLogger.logInfo("sent data to server");
			}

			return "Sent successfully";
		} catch (Exception e) {
			AsyncLogger.logError("Error in sendDataToServer"+e.getMessage()+e);
		}
		return null;

	}
}
