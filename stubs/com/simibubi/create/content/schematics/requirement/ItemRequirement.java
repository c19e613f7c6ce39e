/* Stand-in (skeleton): to be written from the mod's callers. */
package com.simibubi.create.content.schematics.requirement;

public class ItemRequirement {
}
