/* Stand-in (skeleton): to be written from the mod's callers. */
package fr.unstellary.skyport.api;

public interface GarageApi {
}
