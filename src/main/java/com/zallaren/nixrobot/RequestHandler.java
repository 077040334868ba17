package com.zallaren.nixrobot;

import com.zallaren.socket.SocketMessage;

/**
 * Handler of one type of socket message.
 */
public interface RequestHandler {

    /**
     * Handle a socket message.
     *
     * @param socketDataModel the {@link SocketMessage}
     * @return the message with its response data set
     */
    SocketMessage handle(SocketMessage socketDataModel);
}
