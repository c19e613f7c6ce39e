/* Stand-in for FML's LogicalSide: the logical client or the logical server. */
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
