/* Stand-in (skeleton): to be written from the mod's callers. */
package com.simibubi.create.content.trains.display;

public class GlobalTrainDisplayData {
}
