// Stand-in for Google's Drive v3 server, which can't be had here: a small HTTP server on this
// machine (the JDK's com.sun.net.httpserver) that keeps its files in memory and serves what the
// app's Drive client calls: files.list (with the q forms the app writes, in pages), files.create and
// files.update (metadata, parents and content, the content as a resumable upload), files.get
// (metadata, and alt=media for the content), permissions.create and about.get. The caller is the
// account that the sign-in stand-in's token names; a file shows to its owner and to the addresses
// it is shared with, and its parents only where the caller sees the folder. A fields selection that
// names a field the resource lacks gets a 400, as on Drive.
// Start it with DriveServer.start() and point the app at getRootUrl() with the system property
// drive.root.url.
package com.google.api.services.drive.stub;

import com.google.api.client.googleapis.extensions.android.gms.auth.ShadowGoogleAccountCredential;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ClassInfo;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.FieldInfo;
import com.google.api.client.util.Types;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer {

    /** One term of a files.list query: 'id' in parents, field = 'text', or field = true|false. */
    private static final Pattern TERM = Pattern.compile(
            "\\s*(?:'((?:[^'\\\\]|\\\\.)*)' in parents|(\\w+) = (?:'((?:[^'\\\\]|\\\\.)*)'|(true|false)))\\s*(?:and\\s|$)");

    private final JsonFactory json = JacksonFactory.getDefaultInstance();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final HttpServer server;

    private DriveServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on a free port of this machine. */
    public static DriveServer start() throws IOException {
        DriveServer drive = new DriveServer(HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0));
        drive.server.createContext("/", drive::handle);
        drive.server.start();
        return drive;
    }

    /** The root URL for the Drive client, e.g. http://localhost:40123/. */
    public String getRootUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static final class StoredFile {
        final File meta = new File();
        final String owner;
        /** The owner and the addresses the file is shared with. */
        final Set<String> readers = new HashSet<>();
        byte[] content;

        StoredFile(String owner) {
            this.owner = owner;
            readers.add(owner);
        }
    }

    /** A resumable upload, begun with the metadata; its content comes in a PUT to its Location. */
    private static final class Upload {
        final String account;
        final String fileId;
        final File changes;
        final Map<String, String> query;

        Upload(String account, String fileId, File changes, Map<String, String> query) {
            this.account = account;
            this.fileId = fileId;
            this.changes = changes;
            this.query = query;
        }
    }

    /** An error answer, as Drive gives it. */
    private static final class Failure extends Exception {
        final int code;
        final String reason;

        Failure(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : exchange.getRequestMethod();
            List<String> path = Arrays.asList(exchange.getRequestURI().getPath().substring(1).split("/"));
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = body(exchange);
            String account = caller(exchange);
            boolean upload = path.get(0).equals("upload");
            // Media downloads come to download/drive/v3/files/<id>?alt=media.
            List<String> route = path.subList(upload || path.get(0).equals("download") ? 3 : 2, path.size());
            String fileId = route.size() > 1 ? route.get(1) : null;
            // The selection is checked before anything is done, against the resource answered.
            Class<?> answered = route.get(0).equals("about") ? About.class : route.size() == 3 ? Permission.class
                    : fileId == null && method.equals("GET") ? FileList.class : File.class;
            if (query.get("fields") != null) {
                selected(answered, Collections.<String, Object>emptyMap(), query.get("fields"));
            }

            // The whole content must come in this one PUT: a Content-Range header is ignored and
            // no 308 is given for a partial chunk, whereas Drive accepts a resumable upload in
            // several chunks.
            if (upload && method.equals("PUT")) {
                Upload begun = uploads.remove(query.get("upload_id"));
                if (begun == null || !begun.account.equals(account)) {
                    throw new Failure(404, "notFound", "Upload not found.");
                }
                StoredFile file = begun.fileId == null ? create(account, begun.changes)
                        : find(begun.fileId, account);
                update(file, begun.changes, begun.query, body);
                send(exchange, 200, file(file, account, begun.query.get("fields")));
            } else if (upload) {
                // Drive also takes uploadType=media and multipart uploads; here they get a 400.
                if (!"resumable".equals(query.get("uploadType"))) {
                    throw new Failure(400, "invalid", "Only resumable uploads are served.");
                }
                if (fileId != null) {
                    find(fileId, account);
                }
                String id = UUID.randomUUID().toString();
                uploads.put(id, new Upload(account, fileId, parse(body, File.class), query));
                exchange.getResponseHeaders().set("Location", getRootUrl() + String.join("/", path)
                        + "?uploadType=resumable&upload_id=" + id);
                send(exchange, 200, "");
            } else if (route.get(0).equals("about") && method.equals("GET")) {
                if (query.get("fields") == null) {
                    throw new Failure(400, "required", "The 'fields' parameter is required for this method.");
                }
                About about = new About().setKind("drive#about")
                        .setUser(new User().setKind("drive#user").setEmailAddress(account));
                send(exchange, 200, select(About.class, about, query.get("fields")));
            } else if (fileId == null && method.equals("GET")) {
                send(exchange, 200, list(account, query));
            } else if (fileId == null && method.equals("POST")) {
                File changes = parse(body, File.class);
                StoredFile file = create(account, changes);
                update(file, changes, query, null);
                send(exchange, 200, file(file, account, query.get("fields")));
            } else if (route.size() == 3 && route.get(2).equals("permissions") && method.equals("POST")) {
                Permission permission = parse(body, Permission.class);
                // Role and type are not read and no notification email goes out: whoever the
                // permission names becomes a reader, and find lets any reader patch or upload,
                // whereas on Drive a reader role cannot change the file.
                find(fileId, account).readers.add(permission.getEmailAddress());
                permission.setKind("drive#permission").setId(UUID.randomUUID().toString());
                send(exchange, 200, select(Permission.class, permission, fields(query, "kind,id,type,role")));
            } else if (route.size() == 2 && method.equals("GET") && "media".equals(query.get("alt"))) {
                byte[] content = find(fileId, account).content;
                // Content always goes out as text/plain, whereas Drive answers with the file's own
                // mimeType.
                send(exchange, 200, "text/plain", content != null ? content : new byte[0]);
            } else if (route.size() == 2 && method.equals("GET")) {
                send(exchange, 200, file(find(fileId, account), account, query.get("fields")));
            } else if (route.size() == 2 && method.equals("PATCH")) {
                StoredFile file = find(fileId, account);
                update(file, parse(body, File.class), query, null);
                send(exchange, 200, file(file, account, query.get("fields")));
            } else {
                throw new Failure(404, "notFound", "Not Found: " + method + " " + String.join("/", path));
            }
        } catch (Failure failure) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("errors", Collections.singletonList(map("domain", "global", "reason", failure.reason,
                    "message", failure.getMessage())));
            error.put("code", failure.code);
            error.put("message", failure.getMessage());
            send(exchange, failure.code, json.toString(Collections.singletonMap("error", error)));
        } catch (RuntimeException e) {
            send(exchange, 500, json.toString(Collections.singletonMap("error", map("code", 500, "message", e.toString()))));
        } finally {
            exchange.close();
        }
    }

    /** The account that the bearer token names. */
    private static String caller(HttpExchange exchange) throws Failure {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String prefix = "Bearer " + ShadowGoogleAccountCredential.TOKEN_PREFIX;
        if (authorization == null || !authorization.startsWith(prefix)) {
            throw new Failure(401, "required", "Login Required");
        }
        return authorization.substring(prefix.length());
    }

    private StoredFile find(String id, String account) throws Failure {
        StoredFile file = files.get(id);
        if (file == null || !file.readers.contains(account)) {
            throw new Failure(404, "notFound", "File not found: " + id + ".");
        }
        return file;
    }

    private StoredFile create(String account, File changes) {
        // When no parents are given, the file gets none, whereas Drive puts a new file in the
        // caller's root folder.
        StoredFile file = new StoredFile(account);
        file.meta.setId(UUID.randomUUID().toString().replace("-", "")).setKind("drive#file")
                .setMimeType("application/octet-stream").setTrashed(false).setParents(changes.getParents());
        files.put(file.meta.getId(), file);
        return file;
    }

    /** Applies the changed metadata, the addParents/removeParents of the query and any content. */
    private static void update(StoredFile file, File changes, Map<String, String> query, byte[] content) {
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            if (change.getKey().equals("properties")) {
                Map<String, String> properties = new HashMap<>();
                if (file.meta.getProperties() != null) {
                    properties.putAll(file.meta.getProperties());
                }
                properties.putAll(changes.getProperties());
                file.meta.setProperties(properties);
            } else if (!change.getKey().equals("parents")) {
                file.meta.set(change.getKey(), change.getValue());
            }
        }
        List<String> parents = new ArrayList<>();
        if (file.meta.getParents() != null) {
            parents.addAll(file.meta.getParents());
        }
        if (query.get("removeParents") != null) {
            parents.removeAll(Arrays.asList(query.get("removeParents").split(",")));
        }
        if (query.get("addParents") != null) {
            parents.addAll(Arrays.asList(query.get("addParents").split(",")));
        }
        file.meta.setParents(parents.isEmpty() ? null : parents);
        if (content != null) {
            file.content = content;
            file.meta.setMd5Checksum(md5(content));
        }
        if (changes.getModifiedTime() == null) {
            file.meta.setModifiedTime(new DateTime(System.currentTimeMillis()));
        }
    }

    private String list(String account, Map<String, String> query) throws Failure, IOException {
        List<File> found = new ArrayList<>();
        for (StoredFile file : files.values()) {
            if (file.readers.contains(account) && matches(file, account, query.get("q"))) {
                found.add(view(file, account));
            }
        }
        // Pages of pageSize files (100 unless asked), as on Drive; nextPageToken names where the next begins.
        int size = query.get("pageSize") != null ? Integer.parseInt(query.get("pageSize")) : 100;
        int from = query.get("pageToken") != null ? Integer.parseInt(query.get("pageToken")) : 0;
        FileList list = new FileList().setKind("drive#fileList").setIncompleteSearch(false)
                .setFiles(found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())))
                .setNextPageToken(from + size < found.size() ? String.valueOf(from + size) : null);
        return select(FileList.class, list, fields(query, "nextPageToken,kind,incompleteSearch,files(kind,id,name,mimeType)"));
    }

    /** Whether the file meets every term of q, joined by and. */
    private static boolean matches(StoredFile file, String account, String q) throws Failure {
        boolean all = true;
        Matcher term = TERM.matcher(q == null ? "" : q);
        for (int at = 0; at < term.regionEnd(); at = term.end()) {
            if (!term.region(at, term.regionEnd()).lookingAt()) {
                throw new Failure(400, "invalid", "Invalid Value");
            }
            if (term.group(1) != null) {
                all &= file.meta.getParents() != null && file.meta.getParents().contains(unescape(term.group(1)));
                continue;
            }
            Object value = term.group(3) != null ? unescape(term.group(3)) : Boolean.valueOf(term.group(4));
            // Only name, mimeType, trashed and sharedWithMe with =, and 'id' in parents, joined by
            // and, are understood; Drive's other fields and its operators such as contains, or and
            // not get 400 Invalid Value here.
            switch (term.group(2)) {
                case "name":
                case "mimeType":
                case "trashed":
                    all &= value.equals(file.meta.get(term.group(2)));
                    break;
                case "sharedWithMe":
                    all &= value.equals(!file.owner.equals(account));
                    break;
                default:
                    throw new Failure(400, "invalid", "Invalid Value");
            }
        }
        return all;
    }

    private static String unescape(String quoted) {
        return quoted.replaceAll("\\\\(.)", "$1");
    }

    /** The file as the account sees it: only the parents that the account can see. */
    private File view(StoredFile file, String account) {
        File view = file.meta.clone();
        List<String> parents = new ArrayList<>();
        for (String parent : file.meta.getParents() != null ? file.meta.getParents() : parents) {
            if (files.containsKey(parent) && files.get(parent).readers.contains(account)) {
                parents.add(parent);
            }
        }
        return view.setParents(parents.isEmpty() ? null : parents);
    }

    private String file(StoredFile file, String account, String fields) throws Failure, IOException {
        return select(File.class, view(file, account), fields == null ? "kind,id,name,mimeType" : fields);
    }

    private static String fields(Map<String, String> query, String defaults) {
        return query.get("fields") != null ? query.get("fields") : defaults;
    }

    private String select(Class<?> type, Map<String, Object> resource, String selection) throws Failure, IOException {
        return json.toString(selected(type, resource, selection));
    }

    /** The fields of the resource that the selection names, e.g. "kind,files(id,name)" or "*". */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> selected(Class<?> type, Map<String, Object> resource, String selection) throws Failure {
        Map<String, Object> out = new LinkedHashMap<>();
        int depth = 0;
        int start = 0;
        List<String> items = new ArrayList<>();
        for (int i = 0; i < selection.length(); i++) {
            char c = selection.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(selection.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(selection.substring(start).trim());
        for (String item : items) {
            int open = item.indexOf('(');
            String name = open < 0 ? item : item.substring(0, open);
            if (name.equals("*")) {
                out.putAll(resource);
                continue;
            }
            // Only the parenthesised form of nested selection is read; Drive's slash form, such as
            // files/id, names no field here and gets a 400.
            FieldInfo field = ClassInfo.of(type).getFieldInfo(name);
            if (field == null || open >= 0 && !item.endsWith(")")) {
                throw new Failure(400, "invalidParameter", "Invalid field selection " + name);
            }
            Object value = resource.get(name);
            if (open >= 0) {
                String inner = item.substring(open + 1, item.length() - 1);
                boolean many = value instanceof List || List.class.isAssignableFrom(field.getType());
                Class<?> innerType = many ? (Class<?>) Types.getIterableParameter(field.getGenericType()) : field.getType();
                List<Object> selectedValues = new ArrayList<>();
                for (Object element : many && value != null ? (List<Object>) value : Collections.singletonList(value)) {
                    selectedValues.add(selected(innerType, element != null ? (Map<String, Object>) element
                            : Collections.<String, Object>emptyMap(), inner));
                }
                value = value == null ? null : many ? selectedValues : selectedValues.get(0);
            }
            if (value != null) {
                out.put(name, value);
            }
        }
        return out;
    }

    private <T> T parse(byte[] body, Class<T> type) throws IOException {
        try {
            return body.length == 0 ? type.getDeclaredConstructor().newInstance()
                    : json.fromString(new String(body, StandardCharsets.UTF_8), type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return query;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
