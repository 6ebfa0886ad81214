package org.melrovex.gessie.server.telemetry;

import java.util.concurrent.ExecutorService;

/**
 * Marker type for the ingestor workers executor, so it can be injected by type
 * instead of a bare {@link ExecutorService}.
 */
public interface GessieIngestorWorkers extends ExecutorService {
}
