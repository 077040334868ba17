package com.zallaren.nixrobot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * HTTP handler of every path that no other handler serves.
 */
public class NotFoundHandler implements HttpHandler {

    /**
     * Singleton instance.
     */
    private static final NotFoundHandler instance = new NotFoundHandler();

    /**
     * Private constructor.
     */
    private NotFoundHandler() {
    }

    /**
     * Answer 404.
     *
     * @param exchange the {@link HttpExchange}
     */
    @Override
    public void handle(HttpExchange exchange) {
        NixUtils.sendResponse(exchange, 404, null);
    }

    /**
     * Get {@link NotFoundHandler} instance.
     *
     * @return the singleton instance
     */
    public static NotFoundHandler getInstance() {
        return instance;
    }
}
