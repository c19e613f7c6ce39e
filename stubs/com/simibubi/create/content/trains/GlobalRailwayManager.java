/*
 * Stand-in for Create's GlobalRailwayManager (Create.RAILWAYS): the track graphs with their
 * stations, the trains, and the predicted departures, read when Create is first used from the
 * world file's "create" section:
 *
 *   "create": {
 *     "stations": [ { "id": "<uuid, optional>", "name": "Central",
 *                     "dimension": "minecraft:overworld", "pos": [10, 64, -3] } ],
 *     "trains":   [ { "id": "<uuid, optional>", "name": "Express",
 *                     "station": "<id or name of the station it stands at, optional>",
 *                     "derailed": false,
 *                     "departures": [ { "destination": "Central", "ticks": 600, "title": "To Central" } ] } ]
 *   }
 *
 * Ids left out are made from the name. All stations are on one track graph. "destination" is a
 * station name or a glob filter ("Central*"); "title" is the schedule title shown (optional).
 * Host hook: moveTrain(train, station) stands a train at a station (or sets it travelling).
 */
package com.simibubi.create.content.trains;

import static host.WorldFile.array;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.display.GlobalTrainDisplayData;
import com.simibubi.create.content.trains.display.GlobalTrainDisplayData.TrainDeparturePrediction;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.station.GlobalStation;

import host.WorldFile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class GlobalRailwayManager {
    public final Map<UUID, TrackGraph> trackNetworks = new LinkedHashMap<>();
    public final Map<UUID, Train> trains = new LinkedHashMap<>();

    public GlobalRailwayManager() {
        JsonObject create = WorldFile.section("create");
        TrackGraph graph = new TrackGraph(idOf(null, "graph"));
        trackNetworks.put(graph.id, graph);
        for (JsonElement e : array(create, "stations")) {
            JsonObject s = e.getAsJsonObject();
            String name = s.get("name").getAsString();
            JsonArray pos = s.getAsJsonArray("pos");
            String dimension = s.has("dimension") ? s.get("dimension").getAsString() : "minecraft:overworld";
            GlobalStation station = new GlobalStation(idOf(s, "station:" + name), name,
                    pos == null ? null : new BlockPos(pos.get(0).getAsInt(), pos.get(1).getAsInt(), pos.get(2).getAsInt()),
                    ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)));
            graph.addPoint(EdgePointType.STATION, station.id, station);
        }
        for (JsonElement e : array(create, "trains")) {
            JsonObject t = e.getAsJsonObject();
            String name = t.get("name").getAsString();
            Train train = new Train(idOf(t, "train:" + name), Component.literal(name));
            train.derailed = t.has("derailed") && t.get("derailed").getAsBoolean();
            if (t.has("station")) train.setCurrentStation(station(t.get("station").getAsString()));
            trains.put(train.id, train);
            for (JsonElement d : array(t, "departures")) {
                JsonObject dep = d.getAsJsonObject();
                String to = dep.get("destination").getAsString();
                Component title = dep.has("title") ? Component.literal(dep.get("title").getAsString()) : null;
                GlobalTrainDisplayData.statusByDestination.computeIfAbsent(to, k -> new ArrayList<>())
                        .add(new TrainDeparturePrediction(train, dep.has("ticks") ? dep.get("ticks").getAsInt() : 0, title, to));
            }
        }
    }

    /**
     * Host hook: stands the train (id or name) at the station (id or name), or sets it travelling
     * when station is null. Its predicted departures to that station are dropped. False when either
     * is unknown.
     */
    public static boolean moveTrain(String train, String station) {
        GlobalRailwayManager railways = Create.RAILWAYS;
        Train t = null;
        for (Train c : railways.trains.values())
            if (c.id.toString().equals(train) || c.name.getString().equals(train)) t = c;
        GlobalStation s = station == null ? null : railways.station(station);
        if (t == null || (station != null && s == null)) return false;
        t.setCurrentStation(s);
        if (s != null) {
            Train arrived = t;
            var predictions = GlobalTrainDisplayData.statusByDestination.get(s.name);
            if (predictions != null) predictions.removeIf(p -> p.train == arrived);
        }
        return true;
    }

    /** The station with this id or name, or null. */
    private GlobalStation station(String idOrName) {
        for (TrackGraph g : trackNetworks.values())
            for (GlobalStation s : g.getPoints(EdgePointType.STATION))
                if (s.id.toString().equals(idOrName) || s.name.equals(idOrName)) return s;
        return null;
    }

    private static UUID idOf(JsonObject o, String name) {
        return o != null && o.has("id") ? UUID.fromString(o.get("id").getAsString())
                : UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }
}
