/*
 * Runs the local app-connection server in a nested Java-WebSocket server and lets start, stop and
 * broadcast use it one at a time under the object's lock. start waits for the library to report
 * either listening or a server-level error, so a port that cannot be bound fails the call itself.
 * Each page message goes to MainController.executeCommand, and the result is sent back to that
 * page alone as JSON.
 */
package com.seltarix.client.socket;

import com.google.gson.Gson;
import com.seltarix.client.MainController;
import com.seltarix.client.dtos.FunctionResultWithData;
import com.seltarix.client.helpers.AppSettings;
import com.seltarix.client.logger.Logger;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;

/**
 * App-connection server for web pages on this machine: listens on localhost, lets in only the
 * origins of ServiceSettings.allowedOrigins ("*" lets every origin in), and answers each text
 * command with a FunctionResultWithData as JSON.
 */
public class WebSocketServer {

    private final int port;
    private final MainController controller;
    private final Gson gson = new Gson();
    /**
     * Null while stopped; set in start and cleared again in stop or when start fails.
     */
    private Server server;

    public WebSocketServer(int port, MainController controller) {
        this.port = port;
        this.controller = controller;
    }

    /**
     * Starts listening and waits for the port to be bound; a server already running is left as it
     * is.
     */
    public synchronized void start() throws Exception {
        // A second start leaves the running server alone, so pages already connected stay
        // connected.
        if (server != null) {
            Logger.debug("WebSocket server already running on port " + port);
            return;
        }
        server = new Server();
        server.start();
        try {
            // Completes through onStart, or fails through onError with no connection, for example
            // when the port is taken; waiting for this lets a failed bind surface as an exception
            // here.
            server.started.get(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            // Clearing the field lets a later start try again instead of returning early as if it
            // were running.
            server = null;
            throw ex;
        }
    }

    public synchronized void stop() throws InterruptedException {
        if (server != null) {
            // Gives open connections up to 1000 ms to close before the server stops.
            server.stop(1000);
            server = null;
        }
    }

    /**
     * Sends the result to every open page.
     */
    public synchronized void broadcast(FunctionResultWithData<?> message) {
        if (server != null) {
            // Sent to every open connection, unlike onMessage, which answers only the page that
            // asked.
            server.broadcast(gson.toJson(message));
        }
    }

    private class Server extends org.java_websocket.server.WebSocketServer {
        private final CompletableFuture<Boolean> started = new CompletableFuture<>();

        Server() {
            // Bound to localhost, so only this machine can connect.
            super(new InetSocketAddress("localhost", port));
            // Lets a new server bind the port again right after an earlier one on it has closed.
            setReuseAddr(true);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                ClientHandshake request) throws InvalidDataException {
            String origin = request.getFieldValue("Origin");
            // Read on each handshake, so a change to the allowed list applies to the next page
            // that connects.
            String[] allowed = AppSettings.getServiceSettings().getAllowedOrigins();
            if (!Arrays.asList(allowed).contains("*") && !Arrays.asList(allowed).contains(origin)) {
                Logger.warning("WebSocket connection refused for origin: " + origin);
                // Throwing here makes the library refuse the handshake, so the page never reaches
                // onOpen.
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Origin not allowed: " + origin);
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Logger.info("Page connected: " + conn.getRemoteSocketAddress());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Logger.info("Page disconnected: " + conn.getRemoteSocketAddress());
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Logger.debug("Page command: " + message);
            FunctionResultWithData<Object> result;
            try {
                // Any exception from the command becomes a reply whose success stays false and
                // whose message is the exception's, so each message still gets exactly one answer.
                result = controller.executeCommand(message);
            } catch (Exception ex) {
                Logger.error("Page command failed: " + ex.getMessage());
                result = new FunctionResultWithData<>();
                result.setMessage(ex.getMessage());
            }
            conn.send(gson.toJson(result));
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            Logger.error("WebSocket server error: " + ex.getMessage());
            // A null connection means the error belongs to the server itself; an error on one
            // page's connection leaves the start future untouched.
            if (conn == null) {
                started.completeExceptionally(ex);
            }
        }

        @Override
        public void onStart() {
            Logger.info("WebSocket server listening on localhost:" + port);
            started.complete(true);
        }
    }
}
