package com.zallaren.nixrobot;

import com.zallaren.logging.AsyncLogger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;

/**
 * HTTP handler running the request body as a command line, for loopback callers only.
 */
public class CommandHandler implements HttpHandler {

    /**
     * Singleton instance.
     */
    private static final CommandHandler instance = new CommandHandler();

    /**
     * Private constructor.
     */
    private CommandHandler() {
    }

    /**
     * Handle incoming requests.
     *
     * @param exchange the {@link HttpExchange}
     */
    @Override
    public void handle(HttpExchange exchange) {
        try {
            AsyncLogger.logDebug("CommandHandler -  request received");
            if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
                AsyncLogger.logInfo("Permission denied");
                NixUtils.sendResponse(exchange, 404, "Permission Denied".getBytes());
                return;
            }
            String output = NixUtils.runScript(NixUtils.readRequestBody(exchange), 0);
            if (output == null) {
                NixUtils.sendResponse(exchange, 500, null);
            } else {
                NixUtils.sendResponse(exchange, 200, output.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            AsyncLogger.logError("Error in CommandHandler", t);
            NixUtils.sendResponse(exchange, 500, null);
        }
    }

    /**
     * Get {@link CommandHandler} instance.
     *
     * @return the singleton instance
     */
    public static CommandHandler getInstance() {
        return instance;
    }
}
