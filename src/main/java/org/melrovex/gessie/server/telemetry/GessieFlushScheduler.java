package org.melrovex.gessie.server.telemetry;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Named injection point for the flush {@link java.util.concurrent.ScheduledExecutorService}.
 */
public interface GessieFlushScheduler extends ScheduledExecutorService {
}
