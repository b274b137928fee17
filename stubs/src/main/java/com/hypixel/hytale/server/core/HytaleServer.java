// Stand-in for the Hytale server: the server-wide scheduler.
package com.hypixel.hytale.server.core;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class HytaleServer {

    /** The scheduler plugins use for delayed and periodic tasks (one daemon thread). */
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "Server-Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private HytaleServer() {
    }
}
