/* Stand-in for Create's Train: a named train, standing at a station or travelling (null station). */
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class Train {
    public final UUID id;
    public Component name;
    public boolean derailed;
    private GlobalStation currentStation;

    public Train(UUID id, Component name) {
        this.id = id;
        this.name = name;
    }

    public GlobalStation getCurrentStation() {
        return currentStation;
    }

    public void setCurrentStation(GlobalStation station) {
        currentStation = station;
    }
}
