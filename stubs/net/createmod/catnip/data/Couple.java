/* Stand-in (skeleton): to be written from the mod's callers. */
package net.createmod.catnip.data;

public class Couple {
}
