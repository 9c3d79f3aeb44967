package com.google.api.services.youtube.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the YouTube Data API v3 server, which can't be reached here. It answers on
 * 127.0.0.1 (any free port) the calls google-api-services-youtube makes for this app:
 * - GET youtube/v3/channels?mine=true: the signed-in user's channel, with status.isLinked;
 * - POST upload/youtube/v3/videos?uploadType=resumable, then PUT of the media in chunks: the bytes
 *   are kept, and the answer is the new video's id with the metadata that was sent.
 * A request without a bearer token is answered 401. Point the app at rootUrl() through the
 * system property YtShareService.ROOT_URL_PROPERTY.
 * Run alone (main) it serves until killed and prints its root URL.
 */
public class YouTubeServer {

    public static class Upload {
        public final String metadata;
        public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        public boolean done;

        Upload(String metadata) {
            this.metadata = metadata;
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes (\\d+-\\d+|\\*)/(\\d+|\\*)");

    private final HttpServer mServer;
    /** Uploads by video id, in the order they were started. */
    private final Map<String, Upload> mUploads = new LinkedHashMap<String, Upload>();
    /** What the channel check answers: whether the user's channel is linked to a YouTube account. */
    public volatile boolean channelLinked = true;

    private YouTubeServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    answer(ex);
                } finally {
                    ex.close();
                }
            }
        });
        mServer.start();
    }

    public static YouTubeServer start() throws IOException {
        return new YouTubeServer();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start().rootUrl());
    }

    /** The root URL to give the client in place of https://www.googleapis.com/. */
    public String rootUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized Map<String, Upload> uploads() {
        return new LinkedHashMap<String, Upload>(mUploads);
    }

    private synchronized void answer(HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        final String query = ex.getRequestURI().getRawQuery();
        // the client gzips its request bodies
        final byte[] body = readAll("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody());
        final String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token passes; Google's server also checks that the token is valid.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
            send(ex, 401, error(401, "authError", "Login Required"));
            return;
        }

        if ("GET".equals(ex.getRequestMethod()) && path.equals("/youtube/v3/channels")) {
            // One channel holding only status, whatever the part parameter asks for.
            send(ex, 200, "{\"kind\":\"youtube#channelListResponse\",\"items\":[{\"kind\":\"youtube#channel\","
                    + "\"status\":{\"isLinked\":" + channelLinked + ",\"privacyStatus\":\"public\"}}]}");
        } else if ("POST".equals(ex.getRequestMethod()) && path.equals("/upload/youtube/v3/videos")
                && query != null && query.contains("uploadType=resumable")) {
            // Eleven hex digits, the length of a YouTube video id; the same id also names the
            // upload session.
            final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            mUploads.put(id, new Upload(new String(body, StandardCharsets.UTF_8).trim()));
            ex.getResponseHeaders().set("Location", rootUrl() + "upload/youtube/v3/videos?uploadType=resumable&upload_id=" + id);
            send(ex, 200, "");
        } else if ("PUT".equals(ex.getRequestMethod()) && path.equals("/upload/youtube/v3/videos")) {
            final Upload up = mUploads.get(param(query, "upload_id"));
            if (up == null || up.done) {
                send(ex, 404, error(404, "notFound", "No such upload"));
                return;
            }
            final String range = ex.getRequestHeaders().getFirst("Content-Range");
            final Matcher m = range == null ? null : RANGE.matcher(range);
            long total = -1;
            if (m != null && m.matches()) {
                if (!m.group(1).equals("*") && Long.parseLong(m.group(1).split("-")[0]) != up.bytes.size()) {
                    send(ex, 400, error(400, "badContent", "Chunk does not continue the upload"));
                    return;
                }
                total = m.group(2).equals("*") ? -1 : Long.parseLong(m.group(2));
            }
            up.bytes.write(body);
            if (total >= 0 && up.bytes.size() >= total || range == null) {
                up.done = true;
                send(ex, 200, video(param(query, "upload_id"), up.metadata));
            } else {
                if (up.bytes.size() > 0) {
                    ex.getResponseHeaders().set("Range", "bytes=0-" + (up.bytes.size() - 1));
                }
                ex.sendResponseHeaders(308, -1);
            }
        } else {
            // Other calls the real API serves, such as videos.list, get 404 here.
            send(ex, 404, error(404, "notFound", "Not served by the stand-in: " + path));
        }
    }

    /** The inserted video: the metadata as sent, with the id and kind the server gives. */
    private static String video(String id, String metadata) {
        final String rest = metadata.startsWith("{") ? metadata.substring(1).trim() : "}";
        return "{\"kind\":\"youtube#video\",\"id\":\"" + id + "\"" + (rest.equals("}") ? "" : ",") + rest;
    }

    private static String error(int code, String reason, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\",\"errors\":[{\"domain\":\"youtube\","
                + "\"reason\":\"" + reason + "\",\"message\":\"" + message + "\"}]}}";
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith(name + "=")) {
                    return kv.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        final byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            final OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
