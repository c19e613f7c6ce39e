/*
 * Stand-in for Create's GlobalTrainDisplayData: the predicted departures shown on display boards,
 * grouped by destination name (a station name or a glob filter like "Central*").
 * GlobalRailwayManager fills it from the world file and drops a train's predictions for a station
 * when the train arrives there.
 */
package com.simibubi.create.content.trains.display;

import com.simibubi.create.content.trains.entity.Train;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class GlobalTrainDisplayData {
    public static final Map<String, Collection<TrainDeparturePrediction>> statusByDestination = new HashMap<>();

    /** One train expected at a destination in some ticks; ordered soonest first. */
    public static class TrainDeparturePrediction implements Comparable<TrainDeparturePrediction> {
        public Train train;
        public int ticks;
        public Component scheduleTitle;
        public String destination;

        public TrainDeparturePrediction(Train train, int ticks, Component scheduleTitle, String destination) {
            this.train = train;
            this.ticks = ticks;
            this.scheduleTitle = scheduleTitle;
            this.destination = destination;
        }

        @Override
        public int compareTo(TrainDeparturePrediction other) {
            return Integer.compare(ticks, other.ticks);
        }
    }
}
