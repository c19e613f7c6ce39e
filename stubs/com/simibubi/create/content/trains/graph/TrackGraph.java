/* Stand-in for Create's TrackGraph: one rail network, holding its points (stations) by type and id. */
package com.simibubi.create.content.trains.graph;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds only stations, keyed by point type and then by id, with no track nodes or edges, unlike
 * Create's TrackGraph.
 */
public class TrackGraph {
    public final UUID id;
    private final Map<EdgePointType<?>, Map<UUID, Object>> points = new HashMap<>();

    public TrackGraph(UUID id) {
        this.id = id;
    }

    public <T> void addPoint(EdgePointType<T> type, UUID pointId, T point) {
        points.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(pointId, point);
    }

    @SuppressWarnings("unchecked")
    public <T> Collection<T> getPoints(EdgePointType<T> type) {
        Map<UUID, Object> of = points.get(type);
        return of == null ? List.of() : (Collection<T>) of.values();
    }

    @SuppressWarnings("unchecked")
    public <T> T getPoint(EdgePointType<T> type, UUID pointId) {
        Map<UUID, Object> of = points.get(type);
        return of == null ? null : (T) of.get(pointId);
    }
}
