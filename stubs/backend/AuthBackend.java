/*
 * Stand-in for the app's backend, a server that can't be had here: a small HTTP server (the JDK's
 * own) with the two calls that AuthApi makes.
 *   POST /code      phone=...           issues a random 6-digit code for the number and "sends" it:
 *                                       the SMS text is printed and kept in sentSms, where whoever
 *                                       plays the SMS gateway reads it.
 *   POST /validate  phone=...&code=...  the right code answers a token and the user for a number in
 *                                       stubs/backend/users.txt ("phone,name" a line), a token alone
 *                                       for any other number; a wrong code is refused with 401.
 * Run from the project root: java stubs/backend/AuthBackend.java [port]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthBackend {

    public static final Map<String, String> sentSms = new ConcurrentHashMap<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
    }

    public static HttpServer start(int port) throws IOException {
        List<String> users = Files.readAllLines(Paths.get("stubs/backend/users.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/code", exchange -> {
            String phone = form(exchange).get("phone");
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, code);
            String sms = "<#> Su código de verificación es " + code;
            sentSms.put(phone, sms);
            System.out.println("SMS to " + phone + ": " + sms);
            answer(exchange, 200, "{\"sent\":true}");
        });
        server.createContext("/validate", exchange -> {
            Map<String, String> form = form(exchange);
            String phone = form.get("phone");
            if (phone == null || !codes.remove(phone, form.get("code"))) {
                answer(exchange, 401, "{\"message\":\"Código incorrecto\"}");
                return;
            }
            String body = "{\"token\":\"" + new BigInteger(128, random).toString(16) + "\"";
            for (int i = 0; i < users.size(); i++) {
                String[] user = users.get(i).split(",");
                if (user[0].equals(phone)) {
                    body += ",\"user\":{\"id\":" + (i + 1) + ",\"name\":\"" + user[1] + "\",\"phone\":\"" + phone + "\"}";
                }
            }
            answer(exchange, 200, body + "}");
        });
        server.start();
        return server;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
