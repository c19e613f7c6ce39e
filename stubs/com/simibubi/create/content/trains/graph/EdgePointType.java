/* Stand-in for Create's EdgePointType: the kind of a point on a track graph (here only stations). */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.station.GlobalStation;

public final class EdgePointType<T> {
    public static final EdgePointType<GlobalStation> STATION = new EdgePointType<>("station");

    private final String name;

    private EdgePointType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
