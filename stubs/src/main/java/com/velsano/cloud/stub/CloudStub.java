package com.velsano.cloud.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * A stand-in for the real cloud, which renders a web app on a server and is not rebuilt here.
 * It lets the SDK run against something: a WebSocket server on 127.0.0.1 that accepts a session
 * (plain, or encrypted when the client offers the sub-protocol {@code ts-<key>}), draws a screen
 * of the requested image size from the session's state (url, last key, last mouse point, frame
 * counter) and sends it as a grid of PNG fragments on open and after every key, mouse, URL or
 * frame request message. Every message received is printed as one line. Each non-empty line of
 * standard input (a JSON web message) is sent to every session. An HTTP server on a second port
 * answers {@code GET /<name>.png} with a generated square, for image-animation components.
 * Tests use it in-process: {@link #start()}, {@link #send(String)}, {@link #nextLine(long)}.
 */
public class CloudStub {
    private static final String HOST = "127.0.0.1";
    private static final int COLUMNS = 4;
    private static final int ROWS = 3;
    private static final long FIRST_FRAME_DELAY = 300;

    private final Server server;
    private final int requestedImagePort;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final AtomicInteger sessionCount = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private HttpServer imageServer;

    /** Port 0 takes any free port, for the image server too; otherwise images use port + 1. */
    public CloudStub(int port) {
        this(port, port == 0 ? 0 : port + 1);
    }

    private CloudStub(int port, int imagePort) {
        server = new Server(port);
        server.setReuseAddr(true);
        requestedImagePort = imagePort;
    }

    /** Usage: CloudStub [port (9006)] [image port (port + 1)]; then type JSON lines to send. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9006;
        CloudStub stub = new CloudStub(port, args.length > 1 ? Integer.parseInt(args[1]) : port + 1);
        stub.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // At the end of input the servers keep running until the process is stopped.
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) stub.send(line.trim());
        }
    }

    /** Returns once both servers listen. */
    public void start() throws IOException, InterruptedException {
        imageServer = HttpServer.create(new InetSocketAddress(HOST, requestedImagePort), 0);
        imageServer.createContext("/", this::serveImage);
        imageServer.start();
        server.start();
        started.await();
        if (startError != null) {
            imageServer.stop(0);
            throw new IOException("cannot listen on port " + server.getAddress().getPort(), startError);
        }
        print("listening on ws://" + HOST + ":" + getPort() + "/v1/req, images on http://" + HOST + ":"
                + getImagePort() + "/<name>.png");
    }

    public void stop() throws InterruptedException {
        server.stop(1000);
        imageServer.stop(0);
    }

    public int getPort() {
        return server.getPort();
    }

    public int getImagePort() {
        return imageServer.getAddress().getPort();
    }

    /** Sends a JSON web message to every session, encrypted for the encrypted ones. */
    public void send(String json) {
        int count = 0;
        for (WebSocket conn : server.getConnections()) {
            Session session = conn.getAttachment();
            if (session.key == null) {
                conn.send(json);
            } else {
                byte[] text = encrypt(session.key, json).getBytes(StandardCharsets.UTF_8);
                conn.send(ByteBuffer.allocate(1 + text.length).put((byte) 49).put(text).flip());
            }
            count++;
        }
        print("sent to " + count + " session(s)");
    }

    /** The next printed line, waiting up to timeoutMillis; null if none came. */
    public String nextLine(long timeoutMillis) throws InterruptedException {
        return lines.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void print(String line) {
        System.out.println(line);
        lines.add(line);
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        print("image " + name);
        if (!name.endsWith(".png")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 128, 128);
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.7f, 0.9f));
        g.fillRect(8, 8, 112, 112);
        g.dispose();
        byte[] png = png(image);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        exchange.getResponseBody().write(png);
        exchange.close();
    }

    /** The screen as one 0x90 message: image type 4 (PNG), then x, y, w, h, length, bytes per tile. */
    private void sendFrame(WebSocket conn, Session session) {
        BufferedImage image = session.draw();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(0x90);
            out.writeByte(4);
            for (int row = 0; row < ROWS; row++) {
                for (int column = 0; column < COLUMNS; column++) {
                    int x = column * session.width / COLUMNS;
                    int y = row * session.height / ROWS;
                    int w = (column + 1) * session.width / COLUMNS - x;
                    int h = (row + 1) * session.height / ROWS - y;
                    byte[] png = png(image.getSubimage(x, y, w, h));
                    out.writeInt(x);
                    out.writeInt(y);
                    out.writeInt(w);
                    out.writeInt(h);
                    out.writeInt(png.length);
                    out.write(png);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        conn.send(bytes.toByteArray());
    }

    private static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** AES/CBC/PKCS5Padding with the 16-character key as key and IV; Base64 text. */
    private static String encrypt(String key, String text) {
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(String key, String base64) {
        return new String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
    }

    private static byte[] aes(int mode, String key, byte[] input) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of the offered sub-protocol that starts with prefix, without the prefix; or null. */
    private static String offer(ClientHandshake request, String prefix) {
        for (String protocol : request.getFieldValue("Sec-WebSocket-Protocol").split(",")) {
            if (protocol.trim().startsWith(prefix)) return protocol.trim().substring(prefix.length());
        }
        return null;
    }

    private static String hex(ByteBuffer buffer) {
        StringBuilder text = new StringBuilder();
        while (buffer.hasRemaining()) text.append(String.format("%02x", buffer.get()));
        return text.toString();
    }

    private static String action(int eventType) {
        return eventType == 1 ? "press" : eventType == 2 ? "release" : String.valueOf(eventType);
    }

    /** The state of one connection, kept as its attachment. */
    private static class Session {
        final String name;
        final String query;
        final String key;
        final String initial;
        final int width;
        final int height;
        String url;
        String lastKey = "-";
        String lastMouse = "-";
        int frames;
        /** The code and reason of the close frame that the connection received or sent; null before one. */
        volatile String closing;

        Session(int number, ClientHandshake request) {
            name = "[session " + number + "] ";
            query = request.getResourceDescriptor();
            key = offer(request, "ts-");
            String initialOffer = offer(request, "initial-");
            initial = initialOffer == null ? null : decrypt(key, URLDecoder.decode(initialOffer, StandardCharsets.UTF_8));
            Map<String, String> params = new HashMap<>();
            int start = query.indexOf('?');
            if (start >= 0) {
                for (String pair : query.substring(start + 1).split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            url = params.get("url");
            String[] size = params.getOrDefault("imageSize", "1280x720").split("x");
            width = Integer.parseInt(size[0]);
            height = Integer.parseInt(size[1]);
        }

        BufferedImage draw() {
            frames++;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x20, 0x30, 0x60));
            g.fillRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            int size = Math.max(12, height / 14);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            String[] texts = {"url: " + url, "key: " + lastKey, "mouse: " + lastMouse, "frame: " + frames};
            for (int i = 0; i < texts.length; i++) {
                g.drawString(texts[i], size, size * 2 + i * size * 3 / 2);
            }
            g.dispose();
            return image;
        }
    }

    /** The WebSocket side: handshake, session state and the messages of the client. */
    private class Server extends WebSocketServer {
        Server(int port) {
            super(new InetSocketAddress(HOST, port));
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
            ServerHandshakeBuilder response = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            Session session = new Session(sessionCount.incrementAndGet(), request);
            conn.setAttachment(session);
            // The client refuses a handshake that does not name its ts- protocol.
            if (session.key != null) response.put("Sec-WebSocket-Protocol", "ts-" + session.key);
            return response;
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Session session = conn.getAttachment();
            print(session.name + "open " + (session.key == null ? "plain " : "encrypted ") + session.query);
            if (session.initial != null) print(session.name + "initial " + session.initial);
            // Like the real cloud, which renders the page first, the first frame follows a moment
            // after the handshake, once the client has finished its connect.
            CompletableFuture.delayedExecutor(FIRST_FRAME_DELAY, TimeUnit.MILLISECONDS).execute(() -> {
                if (conn.isOpen()) sendFrame(conn, session);
            });
        }

        // Java-WebSocket may report a normal close of the client as 1006 when the client's end of
        // stream is read before the answer to its close frame is marked sent: the frame tells.
        @Override
        public void onClosing(WebSocket conn, int code, String reason, boolean remote) {
            Session session = conn.getAttachment();
            session.closing = code + " " + reason;
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Session session = conn.getAttachment();
            print(session.name + "close " + (session.closing == null ? code + " " + reason : session.closing));
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Session session = conn.getAttachment();
            print(session.name + "web " + (session.key == null ? message : decrypt(session.key, message)));
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            Session session = conn.getAttachment();
            int type = message.get(0);
            switch (type) {
                case 1:
                    session.lastKey = message.getShort(2) + " " + (message.get(1) == 1 ? "press" : "release");
                    print(session.name + "key " + (message.get(1) == 1 ? "press " : "release ") + message.getShort(2));
                    break;
                case 2:
                    session.lastMouse = message.getInt(3) + "," + message.getInt(7);
                    print(session.name + "mouse " + action(message.get(1)) + " " + message.get(2) + " " + session.lastMouse);
                    break;
                case 3:
                    message.position(1);
                    session.url = StandardCharsets.UTF_8.decode(message).toString();
                    print(session.name + "url " + session.url);
                    break;
                case 4:
                    print(session.name + "frame request " + message.get(1) + " " + message.getInt(2) + ","
                            + message.getInt(6) + " " + message.getInt(10) + "x" + message.getInt(14));
                    break;
                case 5:
                    print(session.name + "quit");
                    conn.close();
                    return;
                default:
                    print(session.name + "binary " + hex(message));
                    return;
            }
            sendFrame(conn, session);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null && started.getCount() > 0) {
                // Before onStart: the port could not be bound.
                startError = ex;
                started.countDown();
                return;
            }
            Session session = conn == null ? null : conn.getAttachment();
            print((session == null ? "" : session.name) + "error " + ex);
        }
    }
}
