// Stand-in for the Hytale server: the server-wide scheduler.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.standin.ServerClock;

import java.util.concurrent.ScheduledExecutorService;

public final class HytaleServer {

    /** The scheduler plugins use for delayed and periodic tasks; it runs on server time (see {@link ServerClock}). */
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = new ServerClock();

    private HytaleServer() {
    }
}
