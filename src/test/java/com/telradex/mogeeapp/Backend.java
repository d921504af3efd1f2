/*
 * Gives the tests direct access to the local Parse server and its analytics log. The tests use it
 * to read seeded objects, create broken packs and remove them again. Every REST call goes through
 * send, which adds the application id and master key headers and parses the JSON reply. eventsMark
 * and eventLogged work as a pair: take a mark before the action, then search only what was
 * appended to the events log after it.
 */
package com.telradex.mogeeapp;

import com.telradex.mogeeapp.start.Start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The tests' view of the Parse backend that setup.sh runs (server/). */
final class Backend {
    /**
     * Plain-text log the server appends analytics events to, one event per line.
     */
    private static final File EVENTS = new File("server/events.log");

    /**
     * Static helpers only; never instantiated.
     */
    private Backend() {
    }

    /** The objects of the class that match the where clause, read with the master key. */
    static JSONArray find(String className, String where) throws IOException, JSONException {
        // The where clause is URL-encoded JSON, such as {"OS":"android"}; the matching objects
        // come back under the reply's "results" array.
        return send("GET", "classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    /**
     * Adds three android packs to the class, each under its name in every given name field:
     * "Missing", whose bundle file is not on the server, "Truncated", whose bundle is half of a
     * zip, and "Nested", whose zip holds a folder entry and a file in it beside 1.gif. Returns
     * their objectIds by name.
     */
    static Map<String, String> addBrokenPacks(String className, String osField, String bundleField, String... nameFields)
            throws IOException, JSONException {
        // The seeded animals bundle is read only so a cut-down copy of it can be uploaded as the
        // truncated pack.
        byte[] animals = Files.readAllBytes(new File("server/seed/animals.zip").toPath());
        ByteArrayOutputStream nested = new ByteArrayOutputStream();
        // Builds a zip in memory with a folder entry "art/" (no data), then "art/readme.txt" and
        // "1.gif", each file holding its own name as bytes.
        try (ZipOutputStream zip = new ZipOutputStream(nested)) {
            for (String entry : new String[] {"art/", "art/readme.txt", "1.gif"}) {
                zip.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    zip.write(entry.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        // LinkedHashMap keeps the order Missing, Truncated, Nested for both the uploads and the
        // returned ids.
        Map<String, byte[]> bundles = new LinkedHashMap<String, byte[]>();
        // Null means nothing is uploaded for this pack.
        bundles.put("Missing", null);
        // Keeps only the first 1000 bytes of the seed zip; copyOf pads with zeros if the seed is
        // shorter.
        bundles.put("Truncated", Arrays.copyOf(animals, 1000));
        bundles.put("Nested", nested.toByteArray());
        Map<String, String> ids = new LinkedHashMap<String, String>();
        for (Map.Entry<String, byte[]> bundle : bundles.entrySet()) {
            // Missing points at a file name that was never uploaded. The other two use the name
            // the server assigns in its upload reply.
            String file = bundle.getValue() == null ? "missing.zip"
                    : send("POST", "files/" + bundle.getKey() + ".zip", bundle.getValue()).getString("name");
            // The bundle field is a Parse File pointer, an object with __type "File" and the
            // stored name.
            JSONObject pack = new JSONObject().put(osField, "android")
                    .put(bundleField, new JSONObject().put("__type", "File").put("name", file));
            // The pack name goes into every given field, so StoreTest can fill both "name" and
            // "bundleName" in one call.
            for (String nameField : nameFields) {
                pack.put(nameField, bundle.getKey());
            }
            // Maps the pack name to the objectId the server created for it.
            ids.put(bundle.getKey(), send("POST", "classes/" + className, pack.toString().getBytes(StandardCharsets.UTF_8))
                    .getString("objectId"));
        }
        return ids;
    }

    /**
     * Deletes only the class objects; any bundle files uploaded for them stay on the server.
     */
    static void delete(String className, Map<String, String> ids) throws IOException, JSONException {
        for (String id : ids.values()) {
            send("DELETE", "classes/" + className + "/" + id, null);
        }
    }

    /** Sends the request with the master key (a body as JSON, or as a zip to files/). */
    private static JSONObject send(String method, String path, byte[] body) throws IOException, JSONException {
        // Every path is relative to the server's /parse/ root, for example classes/Mogees or
        // files/Nested.zip.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "mogeeapp");
        connection.setRequestProperty("X-Parse-Master-Key", "mogeemasterkey");
        // GET and DELETE pass a null body, so they never open the output stream.
        if (body != null) {
            connection.setDoOutput(true);
            // Uploads under files/ are sent as zip bytes; everything else is JSON.
            connection.setRequestProperty("Content-Type", path.startsWith("files/") ? "application/zip" : "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // HttpURLConnection throws IOException on an error status here, so a failed request
        // surfaces as an exception rather than as a JSON reply.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Where the analytics events log ends now. */
    static long eventsMark() {
        // File length in bytes, or 0 if the log does not exist yet.
        return EVENTS.length();
    }

    /** Waits for an event logged after the mark whose line holds every given part. */
    static boolean eventLogged(long mark, String... parts) {
        // A one-element array lets the lambda set the result, because a captured local must be
        // effectively final.
        final boolean[] found = {false};
        Start.waitFor(() -> {
            try {
                // Skips everything before the mark. For example, with mark 120 only text from
                // character 120 onward is searched, so events from earlier tests cannot match.
                String log = new String(Files.readAllBytes(EVENTS.toPath()), StandardCharsets.UTF_8).substring((int) mark);
                for (String line : log.split("\n")) {
                    boolean all = true;
                    for (String part : parts) {
                        // Every part has to appear on the same line; parts spread over two
                        // different events do not count.
                        all &= line.contains(part);
                    }
                    // Sticky: once any line matches, later polls and lines cannot reset it.
                    found[0] |= all;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return found[0];
        });
        // Returns whatever the last evaluation of the condition left in found[0].
        return found[0];
    }
}
