// A stand-in for the SMS gateway server that the MIDlet posts to: the real one can't be had.
// It holds accounts, captcha challenges, sessions and quotas in memory, "delivers" an SMS by
// printing it, and answers in the <name>value</name> fields that getinfo reads.
// Start: java stubs/SmsGateway.java PORT USER:PASSWORD[:QUOTA]...   (QUOTA defaults to 5)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class SmsGateway {

    final Map<String, String> passwords = new HashMap<>();
    final Map<String, Integer> quotas = new HashMap<>();
    /** cookie of a pending challenge to its code */
    final Map<String, String> challenges = new HashMap<>();
    /** cookie of a signed-in session to its user */
    final Map<String, String> sessions = new HashMap<>();
    final PrintStream out;
    final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    public SmsGateway(int port, String[] accounts, PrintStream out) throws IOException {
        for (String account : accounts) {
            String[] parts = account.split(":");
            passwords.put(parts[0], parts[1]);
            quotas.put(parts[0], parts.length > 2 ? Integer.parseInt(parts[2]) : 5);
        }
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        String[] accounts = new String[args.length - 1];
        System.arraycopy(args, 1, accounts, 0, accounts.length);
        SmsGateway gateway = new SmsGateway(Integer.parseInt(args[0]), accounts, System.out);
        System.out.println("SMS gateway stand-in on http://127.0.0.1:" + gateway.server.getAddress().getPort() + "/");
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/")) {
            reply(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String com = form.getOrDefault("com", "");
        String cookie = form.getOrDefault("cookies", "");
        if (com.equals("captcha")) {
            String code = challenges.get(cookie);
            if (code == null) {
                reply(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 200, "image/png", picture(code));
            }
        } else if (com.equals("send") || com.equals("check")) {
            text(ex, account(com, cookie, form));
        } else {
            reply(ex, 400, "text/plain", "Bad Request".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply fields of a send or check. */
    private String account(String com, String cookie, Map<String, String> form) {
        String user = form.getOrDefault("username", "");
        if (!user.equals(sessions.get(cookie))) {
            String code = challenges.remove(cookie);
            String given = form.get("captcha");
            if (code == null || !code.equals(given)) {
                return challenge(given != null && code != null ? "Wrong captcha" : null);
            }
            if (!form.getOrDefault("password", "").equals(passwords.get(user))) {
                return info("Wrong user name or password");
            }
            sessions.put(cookie, user);
        }
        int quota = quotas.get(user);
        if (com.equals("check")) {
            return "<quota>" + quota + "</quota>" + info("Account " + user);
        }
        if (quota == 0) {
            return "<quota>0</quota>" + info("No free SMS left");
        }
        quotas.put(user, --quota);
        String phone = form.getOrDefault("phone", "");
        String content = form.getOrDefault("content", "");
        out.println("SMS from " + user + " to " + phone + ": " + content);
        return "<quota>" + quota + "</quota>" + info("Sent to " + phone + ": " + content);
    }

    private String challenge(String why) {
        String cookie = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        challenges.put(cookie, String.format("%04d", random.nextInt(10000)));
        return "<captcha>true</captcha><cookies>" + cookie + "</cookies>" + (why == null ? "" : info(why));
    }

    private static String info(String text) {
        return "<info>" + text + "</info><MagicSMS>" + text + "</MagicSMS>";
    }

    private static byte[] picture(String code) throws IOException {
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        g.drawString(code, 10, 22);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void text(HttpExchange ex, String fields) throws IOException {
        reply(ex, 200, "text/plain; charset=UTF-8", fields.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
