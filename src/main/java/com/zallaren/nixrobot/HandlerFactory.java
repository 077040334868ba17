package com.zallaren.nixrobot;

/**
 * Picks the socket handler of a message type.
 */
public class HandlerFactory {

    /**
     * Get the handler of a message type.
     *
     * @param messageType the message type
     * @return the handler, or null for an unknown type
     */
    public static RequestHandler create(String messageType) {
        if (messageType == null) {
            return null;
        }
        switch (messageType) {
            case "Status":
                return StatusHandler.getInstance();
            case "Lock":
                return LockHandler.getInstance();
            case "Message":
                return MessageHandler.getInstance();
            case "RemoteSupport":
                return RemoteSupportHandler.getInstance();
            default:
                return null;
        }
    }
}
