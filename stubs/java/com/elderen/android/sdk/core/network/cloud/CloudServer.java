// Stand-in for the maker's SDK: the maker's cloud server as the SDK reaches it, an in-process store of each model's objects as JSON seeded from res/raw/cloud_seed.json.
package com.elderen.android.sdk.core.network.cloud;

import android.content.Context;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CloudServer {

    private static CloudServer instance;

    /** Per model type, by object id: the stored object and when it last changed here. */
    private final Map<String, Map<String, Stored>> store = new HashMap<>();

    private static final class Stored {
        final JsonObject object;
        final long changedAt;

        Stored(JsonObject object, long changedAt) {
            this.object = object;
            this.changedAt = changedAt;
        }
    }

    /** Starts the server for this process with the objects of the seed file. */
    public static CloudServer init(Context context) {
        CloudServer server = new CloudServer();
        try (Reader reader = new InputStreamReader(context.getResources().openRawResource(R.raw.cloud_seed), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> model : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                if (!model.getValue().isJsonArray()) {
                    continue; // the file's description
                }
                for (JsonElement object : model.getValue().getAsJsonArray()) {
                    server.put(model.getKey(), object.toString());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        instance = server;
        return server;
    }

    public static CloudServer instance() {
        return instance;
    }

    /** Stores an object of the model type by its id; what the server holds is verified. */
    public synchronized void put(String modelType, String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        object.addProperty("sync_state", OrmModel.SyncState.VERIFIED.name());
        store.computeIfAbsent(modelType, type -> new LinkedHashMap<>())
                .put(object.get("id").getAsString(), new Stored(object, System.currentTimeMillis()));
    }

    /** The objects of the model type changed at or after the cutoff (epoch millis), as JSON. */
    public synchronized List<String> changedSince(String modelType, long cutoff) {
        List<String> objects = new ArrayList<>();
        for (Stored stored : store.getOrDefault(modelType, Collections.emptyMap()).values()) {
            if (stored.changedAt >= cutoff) {
                objects.add(stored.object.toString());
            }
        }
        return objects;
    }
}
