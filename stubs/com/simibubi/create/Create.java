/*
 * Stand-in for Create's main class: the redstone link network and the railways. RAILWAYS reads the
 * world file's "create" section when Create is first used (see GlobalRailwayManager), so the host
 * loads the world file before the game starts. Registration is in AllBlocks.
 */
package com.simibubi.create;

import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.content.trains.GlobalRailwayManager;

public final class Create {
    public static final RedstoneLinkNetworkHandler REDSTONE_LINK_NETWORK_HANDLER = new RedstoneLinkNetworkHandler();
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    private Create() {}
}
