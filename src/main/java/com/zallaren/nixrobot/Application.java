package com.zallaren.nixrobot;

import com.zallaren.logging.AsyncLogger;

import java.io.File;

/**
 * The start of the daemon.
 */
public class Application {

    /**
     * The X display that the daemon serves.
     */
    public static String display = System.getenv("DISPLAY") == null ? ":0" : System.getenv("DISPLAY");

    /**
     * Start the logger and the daemon.
     *
     * @param args an optional pid file
     */
    public static void main(String[] args) {
        new AsyncLogger().start();
        if (args.length > 0) {
            NixUtils.writePidFile(new File(args[0]), String.valueOf(NixUtils.getPid()));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(NixDaemon::shutdown));
        new NixDaemon().start();
    }
}
