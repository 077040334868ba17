/*
 * Runs a background thread that keeps a loopback-bound HTTPS server alive until shutdown is
 * called, rebuilding the server whenever it stops being bound. The first startServer call of a
 * daemon also starts a SocketHelper and a MessageDispatcher. "/screenshot" and "/command" sit
 * behind one shared authenticator, and every other path goes to NotFoundHandler. The static
 * daemonInstance and httpServer fields are shared by the run loop and shutdown: run keeps looping
 * only while its own object is daemonInstance, so clearing or replacing that field ends the loop.
 */
package com.zallaren.nixrobot;

import com.zallaren.logging.AsyncLogger;
import com.zallaren.socket.MessageDispatcher;
import com.zallaren.socket.SocketHelper;
import com.zallaren.util.KeyStoreHelper;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

public class NixDaemon extends Thread {

    /** The daemon instance.
     *
     */
    private static volatile NixDaemon daemonInstance = null;

    /** Http Server
     *
     */
    private static volatile HttpServer httpServer;

    /** The socket client, started once for this daemon
     *
     */
    private SocketHelper universalSocket = null;

    /**
     * Constructor
     */
    public NixDaemon(){
        super("NixR_Daemon");
        // Constructing a newer daemon makes it the current instance, so an older thread's run loop
        // ends after its current pass.
        daemonInstance = this;
    }

    /**
     * Run
     */
    @Override
    public void run(){
        // Each pass waits about a second, builds a fresh server, then checks it every 65536 ms.
        // shutdown nulling httpServer ends the inner loop, and caught errors are only logged, so
        // the outer loop retries.
        while (this ==  daemonInstance){
            NixUtils.sleep(1024);
            try {
                startServer();

                while(httpServer != null){
                    InetSocketAddress address = httpServer.getAddress();
                    // A null address is taken as a server that is no longer bound: wait 8192 ms,
                    // then break so the next pass rebuilds it.
                    if (address == null){
                        AsyncLogger.logInfo("Will re-create HTTP server in some time");
                        NixUtils.sleep(8192);
                        break;
                    }

                    NixUtils.sleep(65536);
                }
                NixUtils.sleep(8192);
            } catch (Throwable e) {
                AsyncLogger.logError("Unexpected error in main daemon", e);
            }
        }
    }

    /**
     * Start HTTP Server
    */
    private void startServer(){
        // HttpServer.stop takes seconds, so the previous server gets up to 1024 seconds for open
        // exchanges before the new one is built.
        stopCurrentServer();
        HttpsServer server = null;
        try {
            // The null check makes later rebuilds reuse the socket client instead of starting
            // another client and dispatcher.
            if (universalSocket == null) {
                //Starting up the Nix socket
                universalSocket = new SocketHelper();
                universalSocket.start();

                //Starting up the Nix socket queue
                MessageDispatcher universalSocketQueue = new MessageDispatcher();
                universalSocketQueue.start();
            }

            // Create Server
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), NixConfig.getRemotePort()), 16);

            // Setup the HTTPS context and parameters
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Key and trust managers come from KeyStoreHelper; a null SecureRandom lets JSSE pick
            // its default source.
            sslContext.init(KeyStoreHelper.getKeyManagers(), KeyStoreHelper.getTrustManagers(), null);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
                @Override
                public void configure(HttpsParameters params) {
                    // Each connection gets its cipher suites, protocols and SSL parameters from
                    // the JVM default context, not from sslContext; any failure here is only
                    // logged.
                    try {
                    // initialise the SSL context
                    SSLContext context = SSLContext.getDefault();
                    SSLEngine engine = context.createSSLEngine();
                    params.setCipherSuites(engine.getEnabledCipherSuites());
                    params.setProtocols(engine.getEnabledProtocols());

                    // get the default parameters
                    SSLParameters defaultSSLParameters = context.getDefaultSSLParameters();
                    params.setSSLParameters(defaultSSLParameters);

                    } catch (Exception ex) {
                       AsyncLogger.logError(ex);
                    }
                }
            });


            // Set Context
            server.createContext("/", NotFoundHandler.getInstance());
            // Only these two contexts get the authenticator; the root context answers without one.
            HttpContext screenshotContext =  server.createContext("/screenshot", ScreenshotHandler.getInstance());
            HttpContext commandContext = server.createContext("/command", CommandHandler.getInstance());

            BasicAuthenticator authenticator = CredentialsAuthenticator.getInstance();

            screenshotContext.setAuthenticator(authenticator);
            commandContext.setAuthenticator(authenticator);


            // Use the default executor.
            server.setExecutor(null);

            // Starting ...
            server.start();

            // The field is set only after start succeeds, so run's inner loop watches a running
            // server.
            httpServer = server;
            // A shutdown that ran while the server was being built had no server to stop.
            if (daemonInstance == null) {
                shutdown();
            }
        } catch (Exception e) {
            AsyncLogger.logError("Cannot initiate Http Server", e);
            // This stops a server that was created but failed later in setup; it is null if create
            // itself threw, and stopServer ignores null.
            stopServer(server);
        }
    }

    /**
     * Shutdown.
     *
     * Stops listeners and informs daemon not to re-initiate listeners next time.
     */
    public static void shutdown(){
        AsyncLogger.logWarn("Stopping Nix Daemon");
        try {
            // Both fields are copied and then nulled before stopping. This stops the run loop from
            // rebuilding the server and lets a startServer call already in progress see the
            // shutdown through daemonInstance.
            NixDaemon myInstance = daemonInstance;
            HttpServer myHttpServer = httpServer;

            daemonInstance = null;
            httpServer = null;
            stopServer(myHttpServer);
            if (myInstance != null){
                // The interrupt wakes the thread from its current sleep. NixUtils.sleep logs it
                // and returns, and the loop then finds daemonInstance null and exits.
                myInstance.interrupt();
            }

        } catch (Exception e) {
            AsyncLogger.logError("Cannot stop Nix Daemon", e);
        }
    }

    /**
     * Stops http server.
     *
     * @param server is the instance to be stopped.
     */
    private static void stopServer(HttpServer server){
        try {
            if (server != null) {
                // One second of grace for open exchanges, compared with 1024 in stopCurrentServer.
                server.stop(1);
            }
        } catch (Exception e) {
            AsyncLogger.logError("Cannot stop Http Server", e);
        }
    }

    /**
     * Stop Current HTTP Server
     */
    private void stopCurrentServer(){
        try {
            if (httpServer != null) {
                httpServer.stop(1024);
            }
        } catch (Exception e) {
            AsyncLogger.logError("Cannot stop Http Server", e);
        }
    }
}
