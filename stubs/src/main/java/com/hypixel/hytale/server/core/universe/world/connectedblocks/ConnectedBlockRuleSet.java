// Stand-in for the Hytale server: the rules that pick a connected block's variant from its neighbours.
package com.hypixel.hytale.server.core.universe.world.connectedblocks;

public class ConnectedBlockRuleSet {

    public ConnectedBlockRuleSet() {
    }
}
