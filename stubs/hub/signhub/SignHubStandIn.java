// Stand-in for the sign-service hub, written for trying and testing the client; it is not the
// real server. One Jetty server on 127.0.0.1 speaks just enough of ASP.NET Core SignalR (negotiate,
// then the JSON hub protocol over WebSockets) to serve the hub at /signhub from a data folder,
// and answers RFC 3161 timestamp requests at /timestamp (see TimeStampAuthority).
package signhub;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerWebSocketContainer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/** The sign-service hub stand-in: SignalR hub at /signhub, timestamp server at /timestamp. */
public final class SignHubStandIn {

    static final char RS = '\u001e'; // SignalR record separator
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Path data;
    private final Set<HubSession> sessions = ConcurrentHashMap.newKeySet();
    private final Set<String> connectionTokens = ConcurrentHashMap.newKeySet();
    private Server server;
    private ScheduledExecutorService pinger;
    private TimeStampAuthority tsa;
    private int port;

    public SignHubStandIn(Path dataFolder) {
        this.data = dataFolder;
    }

    /** Starts on 127.0.0.1 ("localhost"); port 0 picks a free port. Returns the bound port. */
    public synchronized int start(int port) throws Exception {
        tsa = new TimeStampAuthority();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        WebSocketUpgradeHandler upgrades = WebSocketUpgradeHandler.from(server, container -> {
            container.setIdleTimeout(Duration.ofMinutes(2)); // the client pings every 15 s
            container.setMaxTextMessageSize(256L << 20);     // results may carry a whole signed file
            container.setMaxBinaryMessageSize(256L << 20);
        });
        upgrades.setHandler(new Routes(upgrades));
        server.setHandler(upgrades);
        server.start();
        this.port = connector.getLocalPort();
        pinger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "signhub-ping");
            t.setDaemon(true);
            return t;
        });
        pinger.scheduleAtFixedRate(() -> sessions.forEach(s -> s.send("{\"type\":6}")), 15, 15, TimeUnit.SECONDS);
        return this.port;
    }

    public synchronized void stop() throws Exception {
        if (pinger != null) pinger.shutdownNow();
        if (server != null) server.stop();
        sessions.clear();
        connectionTokens.clear();
    }

    /** Sends an invocation of {@code target} to every open (handshaken) session. */
    public void sendToClients(String target, Object... arguments) {
        String message = invocation(target, arguments);
        sessions.forEach(s -> s.send(message));
    }

    public String hubUrl() {
        return "http://localhost:" + port + "/signhub";
    }

    public String timestampUrl() {
        return "http://localhost:" + port + "/timestamp";
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.out.println("usage: SignHubStandIn DATA_FOLDER [PORT]   (default port 8080)");
            System.exit(2);
        }
        SignHubStandIn hub = new SignHubStandIn(Path.of(args[0]));
        hub.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { hub.stop(); } catch (Exception ignored) { }
        }));
        System.out.println("Sign hub stand-in, data folder " + Path.of(args[0]).toAbsolutePath());
        System.out.println("hub:       " + hub.hubUrl());
        System.out.println("timestamp: " + hub.timestampUrl());
        hub.server.join();
    }

    static String invocation(String target, Object... arguments) {
        JsonObject message = new JsonObject();
        message.addProperty("type", 1);
        message.addProperty("target", target);
        JsonArray array = new JsonArray();
        for (Object argument : arguments) array.add(GSON.toJsonTree(argument));
        message.add("arguments", array);
        return GSON.toJson(message);
    }

    /** HTTP routes: negotiate, WebSocket upgrade, timestamp, else 404. */
    private final class Routes extends Handler.Abstract {
        private final WebSocketUpgradeHandler upgrades;

        Routes(WebSocketUpgradeHandler upgrades) {
            this.upgrades = upgrades;
        }

        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            String path = request.getHttpURI().getPath();
            String method = request.getMethod();
            // The request body and any negotiateVersion query value are ignored, and version 1
            // with a connectionToken is always returned. ASP.NET Core instead answers version 0,
            // with no connectionToken, to a client that asks for no version.
            if (path.equals("/signhub/negotiate") && HttpMethod.POST.is(method)) {
                Request.asInputStream(request).readAllBytes();
                String token = UUID.randomUUID().toString();
                connectionTokens.add(token);
                // Only WebSockets is offered. ASP.NET Core by default also lists ServerSentEvents
                // and LongPolling, so a client that needs either of those cannot connect here.
                JsonObject transport = new JsonObject();
                transport.addProperty("transport", "WebSockets");
                transport.add("transferFormats", GSON.toJsonTree(List.of("Text", "Binary")));
                JsonObject reply = new JsonObject();
                reply.addProperty("negotiateVersion", 1);
                reply.addProperty("connectionId", UUID.randomUUID().toString());
                reply.addProperty("connectionToken", token);
                reply.add("availableTransports", GSON.toJsonTree(List.of(transport)));
                write(response, callback, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/signhub") && HttpMethod.GET.is(method)) {
                ServerWebSocketContainer container = upgrades.getServerWebSocketContainer();
                boolean upgraded = container.upgrade((upgradeRequest, upgradeResponse, upgradeCallback) -> {
                    String id = Request.extractQueryParameters(upgradeRequest).getValue("id");
                    if (id != null && connectionTokens.remove(id)) return new HubSession();
                    Response.writeError(upgradeRequest, upgradeResponse, upgradeCallback, 404, "No Connection with that ID");
                    return null;
                }, request, response, callback);
                if (!upgraded) Response.writeError(request, response, callback, 404);
            } else if (path.equals("/timestamp") && HttpMethod.POST.is(method)) {
                byte[] reply = tsa.respond(Request.asInputStream(request).readAllBytes());
                write(response, callback, "application/timestamp-reply", reply);
            } else {
                Response.writeError(request, response, callback, 404);
            }
            return true;
        }

        private void write(Response response, Callback callback, String type, byte[] body) {
            response.setStatus(200);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
            response.getHeaders().put(HttpHeader.CONTENT_LENGTH, body.length);
            response.write(true, ByteBuffer.wrap(body), callback);
        }
    }

    /**
     * One SignalR connection: handshake, then hub invocations, answered on this session only.
     * Public only because Jetty 12 binds the listener methods through a public method-handle lookup.
     */
    public final class HubSession extends Session.Listener.AbstractAutoDemanding {
        private final StringBuilder pending = new StringBuilder();
        private volatile boolean handshaken;

        @Override
        public void onWebSocketText(String text) {
            receive(text);
        }

        @Override // the Java SignalR client sends its (text) records in binary frames
        public void onWebSocketBinary(ByteBuffer payload, org.eclipse.jetty.websocket.api.Callback callback) {
            String text = StandardCharsets.UTF_8.decode(payload).toString();
            callback.succeed();
            receive(text);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason, org.eclipse.jetty.websocket.api.Callback callback) {
            sessions.remove(this);
            callback.succeed();
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            sessions.remove(this);
        }

        synchronized void send(String json) {
            Session session = getSession();
            if (session != null && session.isOpen()) {
                session.sendText(json + RS, org.eclipse.jetty.websocket.api.Callback.NOOP);
            }
        }

        private void receive(String text) {
            pending.append(text);
            int end;
            while ((end = pending.indexOf(String.valueOf(RS))) >= 0) {
                String record = pending.substring(0, end);
                pending.delete(0, end + 1);
                try {
                    handle(JsonParser.parseString(record).getAsJsonObject());
                } catch (RuntimeException e) {
                    System.out.println("signhub: bad record ignored: " + e.getMessage());
                }
            }
        }

        private void handle(JsonObject record) {
            if (!handshaken) {
                // Only the protocol name is checked here; the handshake's version field is never
                // read. ASP.NET Core also rejects a handshake that asks for a protocol version it
                // does not support.
                String protocol = record.has("protocol") ? record.get("protocol").getAsString() : "";
                if (!protocol.equals("json")) {
                    send("{\"error\":\"The stand-in supports only the json protocol.\"}");
                    getSession().close();
                    return;
                }
                handshaken = true;
                send("{}");
                sessions.add(this);
                return;
            }
            int type = record.has("type") ? record.get("type").getAsInt() : 0;
            if (type == 7) { // close
                getSession().close();
            } else if (type == 1 || type == 4) { // invocation (type 4, stream invocation, is refused)
                JsonElement idElement = record.get("invocationId");
                String id = idElement == null || idElement.isJsonNull() ? null : idElement.getAsString();
                String target = record.has("target") ? record.get("target").getAsString() : "";
                JsonArray args = record.has("arguments") ? record.getAsJsonArray("arguments") : new JsonArray();
                String error = null;
                try {
                    if (type == 4) throw new IllegalArgumentException("Streaming is not supported by the stand-in.");
                    invoke(target, args);
                } catch (Exception e) {
                    // The error text always carries the exception message. ASP.NET Core by default
                    // sends only a generic message for a throwing invocation, unless detailed
                    // errors are enabled or the exception is a HubException.
                    error = "Failed to invoke '" + target + "': " + e.getMessage();
                }
                if (id != null) {
                    JsonObject completion = new JsonObject();
                    completion.addProperty("type", 3);
                    completion.addProperty("invocationId", id);
                    if (error != null) completion.addProperty("error", error);
                    send(GSON.toJson(completion));
                }
            } // pings (6) and anything else are ignored
        }

        private void invoke(String target, JsonArray args) throws IOException {
            // Targets are matched case-sensitively here. ASP.NET Core looks up hub method names
            // ignoring case, so a differently cased name that works there fails here as an unknown
            // method.
            switch (target) {
                case "GetSignParameter" -> {
                    String code = argument(args, 0, 1);
                    Path file = code.matches("[0-9]{6}") ? data.resolve("requests").resolve(code + ".json") : null;
                    JsonObject reply = new JsonObject();
                    if (file != null && Files.isRegularFile(file)) {
                        reply.addProperty("success", true);
                        reply.addProperty("message", "İmza parametreleri alındı.");
                        reply.add("data", JsonParser.parseString(Files.readString(file)));
                    } else {
                        reply.addProperty("success", false);
                        reply.addProperty("message", code + " koduna ait imza isteği bulunamadı.");
                        reply.add("data", JsonNull.INSTANCE);
                    }
                    send(invocation("SetSignParameter", GSON.toJson(reply)));
                }
                case "GetRootCertificateVersion" -> {
                    argument(args, -1, 0);
                    send(invocation("CheckVersionNumber", Files.readString(data.resolve("version.txt")).trim()));
                }
                case "UpdateRootCertificate" -> {
                    argument(args, -1, 0);
                    List<Path> files;
                    try (Stream<Path> list = Files.list(data.resolve("RootCerts"))) {
                        files = list.filter(Files::isRegularFile).sorted().toList();
                    }
                    for (Path file : files) {
                        JsonObject certificate = new JsonObject();
                        certificate.addProperty("fileName", file.getFileName().toString());
                        certificate.addProperty("fileBase64", Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
                        send(invocation("ReceiveRootCertificate", GSON.toJson(certificate)));
                    }
                    send(invocation("AllRootCertificatesSent"));
                }
                case "GetLicenceFile" -> {
                    argument(args, -1, 0);
                    send(invocation("SetLicenceFile", "")); // a licence server's part: always refused here
                }
                case "CompleteSignatureAsync" -> {
                    String json = argument(args, 0, 1);
                    JsonElement parsed = JsonParser.parseString(json);
                    JsonElement resultData = parsed.isJsonObject() ? parsed.getAsJsonObject().get("data") : null;
                    JsonElement key = resultData != null && resultData.isJsonObject()
                            ? resultData.getAsJsonObject().get("digitKey") : null;
                    String code = key != null && key.isJsonPrimitive() ? key.getAsString() : "";
                    if (!code.matches("[0-9]{6}")) throw new IllegalArgumentException("data.digitKey must be 6 digits");
                    Files.createDirectories(data.resolve("results"));
                    Files.writeString(data.resolve("results").resolve(code + ".json"), json);
                    send(invocation("SignatureCompleted", "{\"success\":true,\"message\":\"İmza sonucu alındı.\"}"));
                }
                default -> throw new IllegalArgumentException("Unknown hub method '" + target + "'");
            }
        }

        /** Checks the argument count; returns argument {@code index} as a string (or null for index -1). */
        private String argument(JsonArray args, int index, int count) {
            if (args.size() != count) {
                throw new IllegalArgumentException("expects " + count + " argument(s), got " + args.size());
            }
            if (index < 0) return null;
            JsonElement element = args.get(index);
            if (!element.isJsonPrimitive()) throw new IllegalArgumentException("argument must be a string");
            return element.getAsString();
        }
    }
}
