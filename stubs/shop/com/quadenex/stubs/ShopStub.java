/*
 * Stand-in for the shop backend, which can't be had here. It serves the three calls ShopApi makes,
 * on 127.0.0.1, from the accounts in a data file (stubs/shop/accounts.txt by default):
 *   POST /api/app/login  {email, password}          -> the account's info with a fresh token
 *   GET  /api/app/me     Authorization: Bearer <t>  -> the same for a token it issued
 *   GET  /sub/<id>       (the sub_url it hands out) -> the account's links, Base64-encoded
 * As a billing stand-in it answers unpaid: every account comes back expired unless a test sets
 * Account.paid. Run it alone with: java stubs/shop/com/quadenex/stubs/ShopStub.java [port] [file]
 */
package com.quadenex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopStub {

    public static void main(String[] args) throws IOException {
        ShopStub stub = new ShopStub(Path.of(args.length > 1 ? args[1] : "stubs/shop/accounts.txt"));
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("shop stand-in at " + stub.baseUrl() + " (start the app with -Dshop.baseUrl=" + stub.baseUrl() + ")");
    }

    public static class Account {
        public final String email;
        public final String password;
        public final String subId = UUID.randomUUID().toString();
        public String planName;
        public double trafficTotalGb;
        public double trafficUsedGb;
        public long expiry;
        public double balance;
        public boolean paid;
        public final List<String> links = new ArrayList<>();

        Account(String[] f) {
            email = f[1];
            password = f[2];
            planName = f[3];
            trafficTotalGb = Double.parseDouble(f[4]);
            trafficUsedGb = Double.parseDouble(f[5]);
            expiry = Long.parseLong(f[6]);
            balance = Double.parseDouble(f[7]);
        }
    }

    /** By email. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private HttpServer server;

    /**
     * Reads the data file: "account email password plan total_gb used_gb expiry balance" lines,
     * each followed by that account's subscription links; '#' starts a comment line.
     */
    public ShopStub(Path data) throws IOException {
        Account current = null;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("account ")) {
                current = new Account(line.split("\\s+"));
                accounts.put(current.email, current);
            } else if (current != null) {
                current.links.add(line);
            }
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/app/login", this::login);
        server.createContext("/api/app/me", this::me);
        server.createContext("/sub/", this::subscription);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void login(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String email = jsonString(body, "email");
        String password = jsonString(body, "password");
        if (email.isEmpty() || password.isEmpty()) {
            reply(ex, 400, "{\"ok\":false,\"error\":\"missing email or password\"}");
            return;
        }
        Account account = accounts.get(email);
        if (account == null || !account.password.equals(password)) {
            reply(ex, 401, "{\"ok\":false,\"error\":\"invalid email or password\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        reply(ex, 200, userInfo(account, token));
    }

    private void me(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        Account account = tokens.get(token);
        if (account == null) {
            reply(ex, 401, "{\"ok\":false,\"error\":\"invalid token\"}");
            return;
        }
        reply(ex, 200, userInfo(account, token));
    }

    private void subscription(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/sub/".length());
        for (Account account : accounts.values()) {
            if (account.subId.equals(id)) {
                byte[] text = String.join("\n", account.links).getBytes(StandardCharsets.UTF_8);
                reply(ex, 200, Base64.getEncoder().encodeToString(text));
                return;
            }
        }
        reply(ex, 404, "not found");
    }

    private String userInfo(Account a, String token) {
        return "{\"ok\":true,\"token\":" + quote(token) + ",\"email\":" + quote(a.email)
                + ",\"plan_name\":" + quote(a.planName) + ",\"traffic_total_gb\":" + a.trafficTotalGb
                + ",\"traffic_used_gb\":" + a.trafficUsedGb + ",\"expiry\":" + a.expiry
                + ",\"expired\":" + !a.paid + ",\"balance\":" + a.balance
                + ",\"sub_url\":" + quote(baseUrl() + "/sub/" + a.subId) + "}";
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The string value of key in a flat JSON object, or "" when it is missing. */
    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return "";
        Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder out = new StringBuilder();
        while (esc.find()) {
            String e = esc.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e.equals("r") ? "\r" : e;
            esc.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        esc.appendTail(out);
        return out.toString();
    }
}
