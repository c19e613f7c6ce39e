/* Stand-in (skeleton): to be written from the mod's callers. */
package com.simibubi.create.foundation.blockEntity.behaviour;

public class ValueSettingsBoard {
}
