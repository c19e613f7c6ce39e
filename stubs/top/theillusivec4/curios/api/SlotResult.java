/* Stand-in (skeleton): to be written from the mod's callers. */
package top.theillusivec4.curios.api;

public record SlotResult() {
}
