package com.zallaren.nixrobot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallaren.logging.AsyncLogger;
import com.zallaren.nixrobot.ui.PermissionDialog;
import com.zallaren.socket.SocketHelper;
import com.zallaren.socket.SocketMessage;
import com.zallaren.util.KeyStoreHelper;
import com.zallaren.util.LocalServer;
import com.zallaren.util.StringUtil;

/**
 * The daemon started as Application starts it, with the test playing the local socket server.
 */
class DaemonTest {

    private static LocalServer server;
    private static File pidFile;

    @BeforeAll
    static void startDaemon() throws Exception {
        server = new LocalServer();
        pidFile = File.createTempFile("nixr", ".pid");
        // the port is still taken at the start, so the first server start fails and a later one succeeds
        try (ServerSocket taken = new ServerSocket(NixConfig.getRemotePort(), 1, InetAddress.getLoopbackAddress())) {
            Application.main(new String[] { pidFile.getPath() });
            Thread.sleep(3000);
        }
        // the daemon's socket client waits 20 s before it connects
        server.accept(40000);
    }

    @AfterAll
    static void stopDaemon() throws IOException {
        NixDaemon.shutdown();
        server.close();
    }

    private static HttpsURLConnection post(String path, String user, String password, String body) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, KeyStoreHelper.getTrustManagers(), null);
        URL url = new URL("https://127.0.0.1:" + NixConfig.getRemotePort() + path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        if (user != null) {
            String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("Authorization", "Basic " + credentials);
        }
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return connection;
    }

    private static JSONObject request(String messageType, String tokenNumber, String data) throws IOException {
        server.send(new JSONObject().put("messageType", messageType).put("tokenNumber", tokenNumber).put("data", data).toString());
        return new JSONObject(server.receive());
    }

    @Test
    void startWritesThePidFile() throws IOException {
        assertEquals(String.valueOf(ProcessHandle.current().pid()), Files.readString(pidFile.toPath()).trim());
    }

    @Test
    void commandRunsOnlyWithEitherCredentialPair() throws Exception {
        HttpsURLConnection ok = post("/command", NixUtils.getPrimaryKey(), NixUtils.getSecondaryKey(), "echo hi");
        assertEquals(200, ok.getResponseCode());
        try (InputStream in = ok.getInputStream()) {
            assertEquals("hi", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
        assertEquals(200, post("/command", NixUtils.getPrimaryKeyWithSuffix(), NixUtils.getSecondaryKeyWithSuffix(), "true").getResponseCode());
        assertEquals(401, post("/command", null, null, "echo hi").getResponseCode());
        assertEquals(401, post("/command", NixUtils.getPrimaryKey(), NixUtils.getSecondaryKeyWithSuffix(), "echo hi").getResponseCode());
        assertEquals(404, post("/other", NixUtils.getPrimaryKey(), NixUtils.getSecondaryKey(), "").getResponseCode());
    }

    @Test
    void screenshotHasTheAskedTypeAndSize() throws Exception {
        HttpsURLConnection png = post("/screenshot", NixUtils.getPrimaryKey(), NixUtils.getSecondaryKey(), "type=png&size=400&rotation=90");
        assertEquals(200, png.getResponseCode());
        BufferedImage rotated = ImageIO.read(png.getInputStream());
        assertEquals(400, rotated.getHeight());
        assertTrue(rotated.getWidth() < 400);

        HttpsURLConnection jpg = post("/screenshot", NixUtils.getPrimaryKey(), NixUtils.getSecondaryKey(), "type=jpg&quality=50&size=300&skew=true");
        byte[] bytes = jpg.getInputStream().readAllBytes();
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xD8, bytes[1] & 0xFF);
        BufferedImage skewed = ImageIO.read(new ByteArrayInputStream(bytes));
        assertEquals(300, skewed.getWidth());
        assertEquals(300, skewed.getHeight());

        HttpsURLConnection tooLarge = post("/screenshot", NixUtils.getPrimaryKey(), NixUtils.getSecondaryKey(), "size=100000");
        assertEquals(500, tooLarge.getResponseCode());
    }

    @Test
    void retriedServerStartsShareOneSocketClient() {
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof SocketHelper).count());
    }

    @Test
    void socketRequestsGetTheirReplies() throws Exception {
        JSONObject status = request("Status", "1", "");
        assertEquals("1", status.getString("tokenNumber"));
        assertEquals("200", status.getString("responseData"));

        // an unknown type gets no reply, so the next frame is the user name's
        server.send(new JSONObject().put("messageType", "Unknown").put("tokenNumber", "9").put("data", "").toString());
        JSONObject user = request("Message", "2", "getusername");
        assertEquals("2", user.getString("tokenNumber"));
        assertEquals(NixUtils.getCurrentUser(), user.getString("responseData"));

        assertEquals("false", request("Lock", "3", "foo").getString("responseData"));
        assertEquals("true", request("Lock", "4", "lock").getString("responseData"));
    }

    @Test
    void remoteSupportSendsTheChoice() throws Exception {
        server.send(new JSONObject().put("messageType", "RemoteSupport").put("tokenNumber", "5").put("data", "").toString());
        PermissionDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof PermissionDialog && window.isShowing()) {
                    dialog = (PermissionDialog) window;
                }
            }
        }
        PermissionDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> findButton(shown, "Allow").doClick());
        JSONObject reply = new JSONObject(server.receive());
        assertEquals("5", reply.getString("tokenNumber"));
        assertEquals("true", reply.getString("responseData"));
        assertFalse(shown.isDisplayable());
    }

    private static AbstractButton findButton(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton found = findButton((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void logLinesReachTheFileEncrypted() throws Exception {
        String marker = "log marker " + System.nanoTime();
        AsyncLogger.logInfo(marker);
        boolean found = false;
        for (int i = 0; i < 50 && !found; i++) {
            Thread.sleep(100);
            List<String> lines = Files.readAllLines(new File("nixr.log").toPath());
            for (String line : lines) {
                assertFalse(line.contains(marker));
                String[] fields = line.trim().split("\\s+");
                String text = StringUtil.decrypt(fields[fields.length - 1]);
                found |= text != null && text.contains(marker);
            }
        }
        assertTrue(found);
    }

    @Test
    void socketParamsAreSplitIntoPairs() {
        Map<String, String> params = NixUtils.parseSocketParams(new SocketMessage("Lock", "1", "a=1& b &c=x=y"));
        assertEquals(Map.of("a", "1", "b", "", "c", "x"), params);
        assertNull(NixUtils.parseSocketParams(new SocketMessage("Lock", "1", null)));
    }
}
