package com.zallaren.nixrobot;

import com.zallaren.socket.SocketMessage;

/**
 * Socket handler answering every status request with "200" whatever the request holds.
 */
public class StatusHandler implements RequestHandler{


    /**
     * Singleton instance.
     */
    private static final StatusHandler instance = new StatusHandler();

    /**
     * Private constructor.
     */
    private StatusHandler() {
    }

    /**
     * Handle incoming status requests.
     *
     * @param socketDataModel
     *            the {@link SocketMessage}
     */
    @Override
    public SocketMessage handle(SocketMessage socketDataModel) {
        // Fixed reply with no checks, so a response means only that the process is alive and
        // dispatching.
        socketDataModel.setResponseData("200");
        return socketDataModel;
    }

    /**
     * Get {@link StatusHandler} instance.
     *
     * @return the singleton instance
     */
    public static StatusHandler getInstance() {
        return instance;
    }


}
