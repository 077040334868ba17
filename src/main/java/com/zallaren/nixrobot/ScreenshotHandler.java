/*
 * Serves screen captures over HTTP. Callers not on loopback get a 404. Capture options are read
 * from the form-style request body and passed to ScreenCapture.capture, and the returned bytes go
 * back with status 200. One shared instance serves every request and keeps running timing totals
 * to log an average.
 */
package com.zallaren.nixrobot;

import com.zallaren.logging.AsyncLogger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public class ScreenshotHandler implements HttpHandler {

    /**
     * Singleton instance.
     */
    private static final ScreenshotHandler instance = new ScreenshotHandler();

    /**
     * These running totals produce the average capture time logged after each request.
     */
    private long totalTimeMillis = 0;
    private long requestCount = 0;

    /**
     * Private constructor.
     */
    private ScreenshotHandler() {
    }

    /**
     * Handle incoming requests.
     *
     * @param exchange
     *            the {@link HttpExchange}
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            AsyncLogger.logDebug("ScreenshotHandler -  request received");
            // The check uses the peer's IP address; refused callers get status 404 with a
            // "Permission Denied" body.
            if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
                AsyncLogger.logInfo("Permission denied");
                NixUtils.sendResponse(exchange, 404, "Permission Denied".getBytes());
                return;
            }

            // Get Parameters
            Map<String, String> params = NixUtils.parseRequestParams(exchange);

            String type = null;
            Integer quality = null;
            Integer size = null;
            Integer rotation = null;
            Boolean skew = null;

            if (params.containsKey("type")) {
                type = params.get("type");
            }

            if (params.containsKey("quality")) {
                // A non-numeric value becomes null, the same as an absent key.
                quality = NixUtils.parseInteger(params.get("quality"));
            }

            if (params.containsKey("size")) {
                size = NixUtils.parseInteger(params.get("size"));
            }

            if (params.containsKey("rotation")) {
                rotation = NixUtils.parseInteger(params.get("rotation"));
            }

            if (params.containsKey("skew")) {
                String strSkew = params.get("skew");
                if (!NixUtils.isBlank(strSkew)) {
                    // parseBoolean gives true only for "true" in any case; any other non-blank
                    // text gives false, and blank text leaves skew null.
                    skew = Boolean.parseBoolean(strSkew);
                }
            }

            // Capture the screen
            long startTime = System.currentTimeMillis();
            byte[] data = ScreenCapture.capture(type, quality, size, rotation, skew);
            long endTime = System.currentTimeMillis();

            // Performance calculation
            totalTimeMillis += (endTime - startTime);
            requestCount++;

            // This uses integer division: for example, 250 ms over 3 requests logs an average of
            // 83.
            AsyncLogger.logDebug("Screen capture time = " + (endTime - startTime) +
                    " ms. Average = " + (totalTimeMillis / requestCount) + " ms");

            // Sending results
            NixUtils.sendResponse(exchange, 200, data);
            AsyncLogger.logDebug("Sending " + (data == null ? -1 : data.length) + " bytes of screen image");
        } catch (Throwable t) {
            AsyncLogger.logError("Error in ScreenshotHandler", t);
            NixUtils.sendResponse(exchange, 500, null);
        }
    }

    /**
     * Get {@link ScreenshotHandler} instance.
     *
     * @return the singleton instance
     */
    public static ScreenshotHandler getInstance() {
        return instance;
    }
}
