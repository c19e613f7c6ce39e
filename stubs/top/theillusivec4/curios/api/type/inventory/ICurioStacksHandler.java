/* Stand-in for Curios' handler of one slot type (e.g. "belt"): its slots' stacks. */
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    int getSlots();

    IDynamicStackHandler getStacks();
}
