// Stand-in for the company's login server, which can't be reached from here. It serves
// POST <base>/loginprocessapp.php, form body username=...&password=..., on this machine and
// answers "Login Success" when the pair matches an account given at start, else "Login Failed".
// Run it by hand: java stubs/LoginServer.java PORT USER:PASSWORD [USER:PASSWORD ...]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LoginServer {
    private final HttpServer server;

    /** Starts serving on loopback; port 0 takes a free one. */
    public LoginServer(int port, Map<String, String> accounts) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : raw.isEmpty() ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            int status = 200;
            String body;
            if (!exchange.getRequestURI().getPath().endsWith("/loginprocessapp.php")) {
                status = 404;
                body = "Not found";
            } else {
                String password = accounts.get(form.get("username"));
                body = password != null && password.equals(form.get("password")) ? "Login Success" : "Login Failed";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account[1]);
        }
        LoginServer server = new LoginServer(Integer.parseInt(args[0]), accounts);
        System.out.println("Login server at http://127.0.0.1:" + server.port() + "/app/");
    }
}
