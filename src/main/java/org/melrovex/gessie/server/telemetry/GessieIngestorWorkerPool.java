/*
 * Runs ingestion work on a fixed number of daemon threads, and the unbounded queue makes extra
 * tasks wait rather than be rejected.
 */
package org.melrovex.gessie.server.telemetry;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The ingestor workers: {@link GessieTelemetryConstants#CONSUMER_THREAD_POOL_SIZE} daemon threads named
 * {@code gessie-ingestor} over an unbounded queue.
 */
public class GessieIngestorWorkerPool extends ThreadPoolExecutor implements GessieIngestorWorkers {
  public GessieIngestorWorkerPool() {
    // Equal core and maximum sizes keep the thread count fixed, so the zero keep-alive never
    // applies.
    super(GessieTelemetryConstants.CONSUMER_THREAD_POOL_SIZE, GessieTelemetryConstants.CONSUMER_THREAD_POOL_SIZE,
      0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "gessie-ingestor");
        // Daemon threads do not keep the JVM alive, so queued work is dropped at exit.
        thread.setDaemon(true);
        return thread;
      });
  }
}
