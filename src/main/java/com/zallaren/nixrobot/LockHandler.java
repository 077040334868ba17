/*
 * Answers socket lock commands by treating the message's raw query text as the command and writing
 * the outcome back onto the same message as the text "true" or "false". handle wraps
 * executeCommand so that any exception is only logged, and the message is then returned without a
 * response set by this call.
 */
package com.zallaren.nixrobot;

import com.zallaren.surelock.Bootstrap;
import com.zallaren.logging.AsyncLogger;
import com.zallaren.socket.SocketMessage;

public class LockHandler implements RequestHandler {

    /**
     * Singleton instance.
     */
    private static final LockHandler instance = new LockHandler();

    /**
     * Private constructor.
     */
    private LockHandler() {
    }

    /**
     * Handle incoming lock commands.
     *
     * @param socketDataModel
     *            the {@link SocketMessage}
     */
    @Override
    public SocketMessage handle(SocketMessage socketDataModel) {
        try {
            AsyncLogger.logDebug("LockHandler -  request received");
            boolean result = executeCommand(socketDataModel);
            socketDataModel.setResponseData(String.valueOf(result));
        } catch (Exception e) {
            AsyncLogger.logError("Error in LockHandler", e);
        }
        return socketDataModel;
    }

    /**
     * The whole query string is the command, not a key=value pair: "lock" returns what
     * LockScreen.lockScreen reports, "launchexitwindow" calls Bootstrap.start and reports true,
     * and any other text, null or blank reports false.
     */
    private boolean executeCommand(SocketMessage socketDataModel) {
        String paramType = NixUtils.getSocketQuery(socketDataModel);
        if (!NixUtils.isBlank(paramType)) {
            switch (paramType) {
                case "lock":
                    return LockScreen.lockScreen();
                case "launchexitwindow":
                    Bootstrap.start();
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Get {@link LockHandler} instance.
     *
     * @return the singleton instance
     */
    public static LockHandler getInstance() {
        return instance;
    }
}
