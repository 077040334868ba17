/*
 * Handles remote support socket requests by opening a PermissionDialog built from the message. On
 * success this class writes no response itself. Other failures set an error text on the message
 * and send it back to the server through SocketHelper.
 */
package com.zallaren.nixrobot;

import com.zallaren.logging.AsyncLogger;
import com.zallaren.socket.SocketHelper;
import com.zallaren.socket.SocketMessage;
import com.zallaren.nixrobot.ui.PermissionDialog;

import java.util.Map;

public class RemoteSupportHandler implements RequestHandler {

    /**
     * Singleton instance.
     */
    private static final RemoteSupportHandler instance = new RemoteSupportHandler();

    /**
     * Private constructor.
     */
    private RemoteSupportHandler() {
    }

    /**
     * Handle incoming remote support requests.
     *
     * @param socketDataModel the {@link SocketMessage}
     */
    @Override
    public SocketMessage handle(SocketMessage socketDataModel) {
        try {
            runRemoteSupport(socketDataModel);
        } catch (Exception e) {
            AsyncLogger.logError("Error in RemoteSupportHandler", e);
            socketDataModel.setResponseData("Error in RS admin permission dialog");
            SocketHelper.sendDataToServer(socketDataModel);
        }
        return socketDataModel;
    }

    private void runRemoteSupport(SocketMessage socketDataModel) {
        Map<String, String> mapParameters = NixUtils.parseSocketParams(socketDataModel);
        try {
            // The dialog receives the message object itself.
            new PermissionDialog(socketDataModel);
        } catch (java.lang.NoClassDefFoundError noClassErr) {
            // NoClassDefFoundError is caught before the general Throwable branch, so a missing
            // class leads to a service restart instead of an error reply.
            NixUtils.restartService();
        } catch (Throwable t) {
            socketDataModel.setResponseData("Error in RS admin permission dialog");
            SocketHelper.sendDataToServer(socketDataModel);
        }
    }

    /**
     * Get {@link RemoteSupportHandler} instance.
     *
     * @return the singleton instance
     */
    public static RemoteSupportHandler getInstance() {
        return instance;
    }
}
