package com.zallaren.nixrobot;

import com.zallaren.logging.AsyncLogger;
import com.zallaren.socket.SocketMessage;

import java.util.Map;

/**
 * Handles socket messages that ask for the current user name.
 */
public class MessageHandler implements RequestHandler {

    /**
     * Singleton instance.
     */
    private static final MessageHandler instance = new MessageHandler();
    /**
     * Disabled by default.
     */
    private static boolean enabled = false;

    /**
     * Private constructor.
     */
    private MessageHandler() {
    }

    /**
     * Handle incoming socket Message.
     *
     * @param socketDataModel
     *            the {@link SocketMessage}
     */
    @Override
    public SocketMessage handle(SocketMessage socketDataModel) {
        try {
            AsyncLogger.logDebug("MessageHandler -  request received");
            // A null result, from a missing key or an error, is stored as the response data.
            String result = getUsername(socketDataModel);
            socketDataModel.setResponseData(result);
        } catch (Exception e) {
            AsyncLogger.logError("Error in MessageHandler", e);
        }
        return socketDataModel;
    }

    private String getUsername(SocketMessage socketDataModel) {
        Map<String, String> params = NixUtils.parseSocketParams(socketDataModel);
        String username = null;
        try {
            // Only the key's presence matters; its value is ignored.
            if (params.containsKey("getusername")) {
                username = NixUtils.getCurrentUser();
            }else{
               username = null;
            }
        } catch (Throwable t) {
             // Catching Throwable keeps a failing user lookup from reaching the handler, which
             // then replies with null.
             AsyncLogger.logError("Error in message request - ", t);
        }
        return username;
    }

    /**
     * Get {@link MessageHandler} instance.
     *
     * @return the singleton instance
     */
    public static MessageHandler getInstance() {
        return instance;
    }

}
