/*
 * Drains a shared 128-slot queue of SocketMessage objects filled by SocketHelper's reader, passing
 * each to a handler chosen by its message type. Handler results go back over the socket through
 * SocketHelper.sendDataToServer. The loop runs while this object is instance, so constructing
 * another dispatcher stops the earlier one.
 */
package com.zallaren.socket;

import com.zallaren.logging.AsyncLogger;
import com.zallaren.nixrobot.HandlerFactory;
import com.zallaren.nixrobot.RequestHandler;
import com.zallaren.util.StringUtil;

import java.util.concurrent.ArrayBlockingQueue;

public class MessageDispatcher extends Thread {

	public final static ArrayBlockingQueue<SocketMessage> queue = new ArrayBlockingQueue<>(128);
	public static MessageDispatcher instance = null;
	public static boolean runningStatus = false;



	public static void enqueue(SocketMessage socketDataModel) {
		// Once more than 127 messages are waiting, the new one is dropped and the overflow is
		// logged.
		if (queue.size() > 127) {
			AsyncLogger.logError(StringUtil.encrypt("Logger Queue Getting Filled up"));
			return;
		}
		queue.add(socketDataModel);
	}

	public MessageDispatcher() {
		instance = this;
	}

	public void run() {

		runningStatus = true;
		try {
			while (this == instance) {
				try {

					Thread.sleep(1);
					SocketMessage message = queue.poll();
					if (message != null) {
						dispatch(message);
					}

				} catch (Throwable e) {
					AsyncLogger.logError(e.getMessage());
					Thread.sleep(100);
				}
			}
		} catch (Exception e) {
			AsyncLogger.logError(e.getMessage());
		}
		runningStatus = false;
	}

	public static void dispatch(SocketMessage data) {
		try {
			RequestHandler handler = HandlerFactory.create(data.getMessageType());
			// For "RemoteSupport" the handler runs, but its result is not sent back to the server.
			if (data.getMessageType().equals("RemoteSupport")) {
				handler.handle(data);
			} else {

				data = handler.handle(data);
				SocketHelper.sendDataToServer(data);
			}
		} catch (Exception e1) {
			AsyncLogger.logError(e1);
		}

	}
}
