package com.telradex.mogeeapp;

import com.telradex.mogeeapp.start.Start;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The tests' view of the Parse backend that setup.sh runs (server/). */
final class Backend {
    private static final File EVENTS = new File("server/events.log");

    private Backend() {
    }

    /** The objects of the class that match the where clause, read with the master key. */
    static JSONArray find(String className, String where) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/classes/" + className
                + "?where=" + URLEncoder.encode(where, "UTF-8")).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "mogeeapp");
        connection.setRequestProperty("X-Parse-Master-Key", "mogeemasterkey");
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
        }
    }

    /** Where the analytics events log ends now. */
    static long eventsMark() {
        return EVENTS.length();
    }

    /** Waits for an event logged after the mark whose line holds every given part. */
    static boolean eventLogged(long mark, String... parts) {
        final boolean[] found = {false};
        Start.waitFor(() -> {
            try {
                String log = new String(Files.readAllBytes(EVENTS.toPath()), StandardCharsets.UTF_8).substring((int) mark);
                for (String line : log.split("\n")) {
                    boolean all = true;
                    for (String part : parts) {
                        all &= line.contains(part);
                    }
                    found[0] |= all;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return found[0];
        });
        return found[0];
    }
}
