/*
 * Static helpers shared by the socket handlers, the HTTP handlers and the daemon: a sleep that
 * tolerates interruption, blank checks, stream reading, ampersand-separated parameter parsing,
 * HTTP replies, integer parsing, PID lookup, exception descriptions, external command runs and
 * session user lookup. Most helpers catch their own exceptions, log them through AsyncLogger and
 * return null, -1, false, a default or an empty value instead of throwing, so callers must check
 * results. getCurrentUser keeps the last name it found in a static field that later calls return.
 */
package com.zallaren.nixrobot;

import com.zallaren.logging.AsyncLogger;
import com.zallaren.socket.SocketMessage;
import com.zallaren.util.AppConstants;
import com.zallaren.util.StringUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;

public class NixUtils {

    /**
     * Returns 'true' if the call succeeded in sleeping.
     *
     * @param timeMillis the time to sleep in milliseconds
     * @return whether the sleep was not interrupted
     */
    public static boolean sleep(int timeMillis){
        // Returns false when interrupted; Thread.sleep clears the interrupt flag when it throws,
        // and this method does not set it again.
        try {
            Thread.sleep(timeMillis);
            return true;
        } catch (Exception e){
            AsyncLogger.logError("sleep was interupted", e);
            return false;
        }
    }

    /**
     * Check if the string is null or blank
     *
     * @param value
     * @return
     */
    public static boolean isBlank(String value) {
        // trim strips every character up to and including the space character, so "  \t" counts as
        // blank.
        if (value == null || value.trim().length() == 0) {
            return true;
        }
        return false;
    }

    protected static String getPrimaryKey(){
        return AppConstants.PRIMARY_KEY;
    }

    protected static String getPrimaryKeyWithSuffix(){
        return StringUtil.appendSuffix(AppConstants.PRIMARY_KEY, "6"); //$NON-NLS-1$
    }

    protected static String getSecondaryKey(){
        return AppConstants.SECONDARY_KEY;
    }

    protected static String getSecondaryKeyWithSuffix(){
        return StringUtil.appendSuffix(AppConstants.SECONDARY_KEY, "6"); //$NON-NLS-1$
    }

    /**
     * Read all bytes from input stream.
     *
     * @param stream
     *            the stream to read
     * @return the byte array
     */
    public static byte[] readAllBytes(InputStream stream) {
        byte[] buffer = new byte[8192];
        int bytesRead;
        try (ByteArrayOutputStream result = new ByteArrayOutputStream(buffer.length)) {
            // The loop reads until read returns -1, and this method does not close the stream. On
            // an IOException it returns null; wrapping that null in new String then throws, which
            // parseRequestParams and readRequestBody catch.
            while ((bytesRead = stream.read(buffer)) > -1) {
                result.write(buffer, 0, bytesRead);
            }
            return result.toByteArray();
        } catch (Exception e) {
            AsyncLogger.logError("Error while reading stream", e);
        }
        return null;
    }

    /**
     * Parse query parameters from the query string
     *
     * @param socketDataModel
     * @return
     */
    public static Map<String, String> parseSocketParams(SocketMessage socketDataModel) {
        try {
            final String query = socketDataModel.getData();
            final Map<String, String> result = new HashMap<>();
            // Example: "a=1&b&c=x=y" gives a→"1", b→"" and c→"x", because only the first two parts
            // of each split are used. A key that appears again overwrites the earlier value. An
            // empty query yields one entry, "" → "". A null data string throws inside the try and
            // returns null.
            for (final String param : query.split("&")) {
                final String[] pair = param.split("=");
                if (pair.length > 1) {
                    result.put(pair[0].trim(), pair[1].trim());
                } else {
                    result.put(pair[0].trim(), "");
                }

            }
            return result;
        } catch (Exception e) {
            AsyncLogger.logError("Cannot parse Query Parameters", e);
            return null;
        }

    }

    /**
     * Parse query parameters
     *
     * @param httpExchange the current http exchange
     * @return the result map
     */
    public static Map<String, String> parseRequestParams(HttpExchange httpExchange) {
        try {
            // The parsing is the same as parseSocketParams, but it reads the UTF-8 request body
            // rather than the URI query, and values are not URL-decoded.
            final String query = new String(readAllBytes(httpExchange.getRequestBody()), "UTF-8");
            final Map<String, String> result = new HashMap<>();
            for (final String param : query.split("&")) {
                final String[] pair = param.split("=");
                if (pair.length > 1) {
                    result.put(pair[0].trim(), pair[1].trim());
                } else {
                    result.put(pair[0].trim(), "");
                }

            }
            return result;
        } catch (Exception e) {
            AsyncLogger.logError("Cannot parse Query Parameters", e);
            return null;
        }
    }

    /**
     * Send http response
     *
     * @param httpExchange the current http exchange
     * @param responseCode the response code
     * @param response the response body
     */
    public static void sendResponse(HttpExchange httpExchange, int responseCode, byte[] response) {
        try {
            if (response == null || response.length < 1) {
                // A length of -1 tells HttpExchange that no body follows; a positive length sets
                // Content-Length, and closing the body stream completes the exchange.
                httpExchange.sendResponseHeaders(responseCode, -1);
            } else {
                httpExchange.sendResponseHeaders(responseCode, response.length);
                try (OutputStream os = httpExchange.getResponseBody()) {
                    os.write(response);
                }
            }
        } catch (Exception e) {
            AsyncLogger.logError("Error during sending response", e);
        }
    }


    /**
     * Parse integer value, parsing exceptions are logged.
     *
     * @param value the integer as string
     * @return the integer, is possible, else it is null
     */
    public static Integer parseInteger(String value) {
        if (value != null) {
            try {
                // An optional sign is accepted. Input such as "12a" or "3000000000" (outside int
                // range) is logged and yields null.
                return Integer.parseInt(value);
            } catch (Exception e) {
                AsyncLogger.logError("Cannot parse " + value, e);
            }
        }
        return null;
    }

    /**
     * Parse integer value, or default if parsing failed.
     *
     * @param input the input string
     * @param defaultValue the default value
     * @return the result or default value
     */
    public static int parseIntOrDefault(String input, int defaultValue) {
        // Blank input goes to the default without logging; only non-blank text that cannot be
        // parsed is logged.
        if (!isBlank(input)) {
            try {
                return Integer.parseInt(input);
            } catch (Exception e) {
                AsyncLogger.logError("Cannot Parse " + input + " as integer");
            }
        }
        return defaultValue;
    }

    /**
     * Write string to a file.
     *
     * @param pidFile the file
     * @param text the string to write
     */
    public static void writePidFile(File pidFile, String text) {
        try {
            System.out.println("Writing "+text+" to "+pidFile.getAbsolutePath());
            // The text is encoded with the platform default charset, and the file is created or
            // truncated.
            Files.write(pidFile.toPath(), text.getBytes());
        } catch (Exception e) {
            AsyncLogger.logError("Error while handling command line arguments", e);
        }
    }

    /** Returns the PID of this program.
     * @return the PID, or -1 if it cannot be determined
     *
     */
    public static long getPid() {        
            try {
                // The RuntimeMXBean name is tried first; on common JVMs it has the form
                // "pid@host", and the part before "@" is parsed. Non-numeric text throws, is
                // logged, and the /proc fallback runs next.
                final String pid = getPidFromRuntimeName();
                if (pid != null && pid.length() > 0) {
                    return Long.parseLong(pid.trim());
                }
            } catch (Exception e) {
                AsyncLogger.logError("Error while getting PID1", e);
            }
            try {
                final String pid = getPidFromProcStat();
                if (pid != null && pid.length() > 0) {
                    return Long.parseLong(pid.trim());
                }
            } catch (Exception e) {
                AsyncLogger.logError("Error while getting PID2", e);
            }
            return -1;
        
    }

    private static String getPidFromRuntimeName() {
        try {
            final String jvmName = ManagementFactory.getRuntimeMXBean().getName();
            return jvmName.split("@")[0];
        } catch (Exception e){
            AsyncLogger.logError("Error in getPidFromRuntimeName", e);
            return null;
        }
    }
    
    private static String getPidFromProcStat() {
        // This reads at most 256 bytes in one call. The first field of /proc/self/stat is the PID,
        // so the digits before the first non-digit byte are returned; for example, "4321 (java) S
        // ..." gives "4321".
        byte buffer[] = new byte[256]; 
        try (InputStream is = new FileInputStream("/proc/self/stat")) {
            is.read(buffer);
            for (int i = 0; i < buffer.length; i++) { 
                if (buffer[i] < '0' || buffer[i] > '9') {
                    return new String(buffer, 0, i);
                }
            }
        } catch (Exception e){
            AsyncLogger.logError("Error in getPidFromProcStat", e);
        }
        return null;
    }
    /**
     * Describe a throwable.
     *
     * @param th The throwable.
     * @return the description of given throwable along with class name.
     */
    public static String describeThrowable(Throwable th) {
        // Builds the text recursively along the cause chain, using the localized message first,
        // then getMessage, then the class name alone. Example: a RuntimeException("x") whose cause
        // is an IOException with no message gives "java.lang.RuntimeException: x ~ caused by ~
        // java.io.IOException".
        if (th == null){
            return " <NulL> ";
        }
        final Throwable ex = th.getCause();
        if (ex == null) {
            String msg = th.getLocalizedMessage();
            if (!isBlank(msg)) {
                return th.getClass().getName() + ": " + msg;
            }
            msg = th.getMessage();
            if (!isBlank(msg)) {
                return th.getClass().getName() + ": " + msg;
            }
            return th.getClass().getName();
        } else {
            String msg = th.getLocalizedMessage();
            if (!isBlank(msg)) {
                return th.getClass().getName() + ": " + msg + " ~ caused by ~ " + describeThrowable(ex);
            }
            msg = th.getMessage();
            if (!isBlank(msg)) {
                return th.getClass().getName() + ": " + msg + " ~ caused by ~ " + describeThrowable(ex);
            } 
            return th.getClass().getName() + " ~ caused by ~ " + describeThrowable(ex);
        }
    }
    
    public static void restartService() {
        // Expects exit code 0; the output or null returned by runScript is dropped.
        runScript("service nixr restart", 0);
        AsyncLogger.logDebug("Unreachable code.");
    }
    
    public static String runScript(String cmdStr, int exitValue) {
        try {
            // CommandLine.parse splits the string into arguments itself and no shell runs it, so
            // pipes and redirections are not interpreted.
            CommandLine commandLine = CommandLine.parse(cmdStr);

            DefaultExecutor executor = new DefaultExecutor();
            // commons-exec treats any other exit code as failure and execute throws
            // ExecuteException, which is logged and turned into a null return.
            executor.setExitValue(exitValue);
            AsyncLogger.logDebug("executor" + executor.getWorkingDirectory().getAbsolutePath());
            try (ByteArrayOutputStream memoryStream = new ByteArrayOutputStream()) {
                // The single-stream PumpStreamHandler sends both stdout and stderr into one
                // in-memory buffer, and toString decodes it with the default charset.
                PumpStreamHandler stdOut = new PumpStreamHandler(memoryStream);
                executor.setStreamHandler(stdOut);
                int exitCode = executor.execute(commandLine);
                AsyncLogger.logInfo("Run Script Output = " + exitCode);
                return memoryStream.toString();
            }
        } catch (Exception e) {
            AsyncLogger.logError("Error while executing script. "+describeThrowable(e), e);
            return null;
        }
    }

    /**
     * Read the request body as a UTF-8 string.
     *
     * @param httpExchange the current http exchange
     * @return the request body
     */
    public static String readRequestBody(HttpExchange httpExchange) {
        try {
            // A failed read makes readAllBytes return null, so this constructor throws and the
            // method returns null.
            return new String(readAllBytes(httpExchange.getRequestBody()), "UTF-8");
        } catch (Exception e) {
            AsyncLogger.logError("Cannot parse Query Parameters", e);
            return null;
        }

    }

    /**
     * Gets query data from {@link SocketMessage}
     *
     * @param socketDataModel
     *            the {@link SocketMessage}
     * @return the query data
     */
    public static String getSocketQuery(SocketMessage socketDataModel) {
        try {
            return socketDataModel.getData();
        } catch (Exception e) {
            AsyncLogger.logError("Cannot parse Query Parameters", e);
            return null;
        }
    }
    
    /**
     * Holds the last user found. It stays unchanged when a lookup finds nothing or fails, so
     * callers may get an earlier name or "".
     */
    static String currentUser = "";
    public static String getCurrentUser() {        
        try {
            Runtime runtime = Runtime.getRuntime();
            // bash -c runs /bin/sh -c on the quoted pipeline. That pipeline lists sessions with
            // who, keeps lines containing "(" + Application.display + ")", and prints only their
            // first column.
            String currentUserCmd = "/bin/sh -c \"who | grep '('"+Application.display +"')' | awk '{print $1}'\"";
            Process findUser = runtime.exec(new String[] { "/bin/bash", "-c", currentUserCmd });
            // Waits at most two seconds, and the output is read afterwards whether or not the
            // process has ended.
            findUser.waitFor(2, TimeUnit.SECONDS);
            BufferedReader buf = new BufferedReader(new InputStreamReader(findUser.getInputStream()));
            String line = "";
            // Only the first line of output is examined
            if ((line = buf.readLine()) != null) {
                String regex = "\\s+";
                line = line.replaceAll(regex, " ");
                String[] output = line.split(" ");
                if (output[1].equals(Application.display)) {
                    currentUser = output[0];
                }
            }
        } catch (Throwable t) {
            AsyncLogger.logError("Error in message request - ", t);
        }
        return currentUser;
    }
    
    public static ArrayList<String> getLoggedInUsers() {
        ArrayList<String> users = new ArrayList<String>();
        try {
            Runtime runtime = Runtime.getRuntime();
            String loggedInUsersCmd = "who | awk '{print $1}'";
            
            // Each output line from who becomes one entry after runs of whitespace collapse to
            // single spaces. A user with several sessions appears several times, and the list is
            // empty on failure or when no sessions exist.
            Process findUser = runtime.exec(new String[] { "/bin/bash", "-c", loggedInUsersCmd });
            findUser.waitFor(2, TimeUnit.SECONDS);
            BufferedReader buf = new BufferedReader(new InputStreamReader(findUser.getInputStream()));
            String line = "";
            // One name for each session line
            while ((line = buf.readLine()) != null) {
                String regex = "\\s+";
                line = line.replaceAll(regex, " ");
                users.add(line);
            }
        } catch (Throwable t) {
            AsyncLogger.logError("Error in message request - ", t);
        }
        return users;
    }

}
