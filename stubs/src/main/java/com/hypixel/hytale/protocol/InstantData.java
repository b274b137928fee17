// Stand-in for the Hytale server: a point in time as sent to clients.
package com.hypixel.hytale.protocol;

public class InstantData {

    public long seconds;
    public int nanos;

    public InstantData(long seconds, int nanos) {
        this.seconds = seconds;
        this.nanos = nanos;
    }

    @Override
    public String toString() {
        return seconds + "s";
    }
}
