/*
 * Loads per-clip foot contact timing from a JSON resource and answers whether a named bone is
 * planted at a given clip time. Each clip has a period in seconds and per-bone intervals given as
 * fractions of one cycle. planted turns seconds into a phase in [0, 1) and tests it against that
 * interval.
 */
package dev.dalbenor.thetilted.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dalbenor.thetilted.TheTilted;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;

/** Per-clip foot contact intervals deciding when a support counts as planted. */
public final class ContactTracks {
    private ContactTracks() {}

    private record Interval(double start, double end) {
        boolean contains(double phase) {
            // An interval may run past 1 and wrap: [0.8, 1.2] contains 0.9 and also 0.1, since 0.1
            // <= 0.2.
            return (phase >= start && phase <= end) || (end > 1.0D && phase <= end - 1.0D);
        }
    }

    private record Track(double period, Map<String, Interval> contacts) {}

    /**
     * reload replaces this whole, always with an immutable map, so readers never see a half-built
     * set.
     */
    private static Map<String, Track> tracks = Map.of();

    public static void reload(ResourceManager resources) {
        Map<String, Track> loaded = new HashMap<>();
        try (BufferedReader reader = resources.m_215597_(TheTilted.id("locomotion/the_tilted.contacts.json"))) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.get("version").getAsInt() != 1) throw new IllegalArgumentException("Unsupported contact track version");
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("clips").entrySet()) {
                JsonObject json = entry.getValue().getAsJsonObject();
                double period = json.get("period").getAsDouble();
                if (!Double.isFinite(period) || period <= 0.0D) throw new IllegalArgumentException("Invalid contact period");
                Map<String, Interval> contacts = new HashMap<>();
                for (Map.Entry<String, JsonElement> bone : json.getAsJsonObject("contacts").entrySet()) {
                    JsonArray values = bone.getValue().getAsJsonArray();
                    double start = values.get(0).getAsDouble();
                    double end = values.get(1).getAsDouble();
                    // Start must lie in [0, 1), end must follow start, and the interval may cover
                    // at most one full cycle.
                    if (!Double.isFinite(start) || !Double.isFinite(end) || start < 0.0D
                            || start >= 1.0D || end <= start || end > start + 1.0D)
                        throw new IllegalArgumentException("Invalid contact interval");
                    contacts.put(bone.getKey(), new Interval(start, end));
                }
                loaded.put(entry.getKey(), new Track(period, Map.copyOf(contacts)));
            }
            tracks = Map.copyOf(loaded);
        } catch (Exception e) {
            // Any error discards every clip, including a missing field or a wrong JSON type, so
            // planted then returns false for all bones.
            tracks = Map.of();
            TheTilted.LOG.warn("Contact tracks could not load; retaining authored motion and terrain clearance", e);
        }
    }

    static boolean planted(String clip, String bone, double seconds) {
        Track track = tracks.get(clip);
        if (track == null || !Double.isFinite(seconds)) return false;
        Interval interval = track.contacts.get(bone);
        // A period of 0.8 and 2.0 seconds give 2.5, then phase 0.5. The floor also folds negative
        // times, so -0.1 over period 1 becomes 0.9.
        double phase = seconds / track.period;
        phase -= Math.floor(phase);
        // A bone with no interval in the clip is never planted.
        return interval != null && interval.contains(phase);
    }
}
