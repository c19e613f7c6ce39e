/* Stand-in (skeleton): to be written from the mod's callers. */
package net.createmod.catnip.math;

public enum Pointing {
}
