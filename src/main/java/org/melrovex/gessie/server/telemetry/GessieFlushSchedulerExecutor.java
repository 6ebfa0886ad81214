package org.melrovex.gessie.server.telemetry;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The flush scheduler: one daemon thread named {@code gessie-flush}.
 */
public class GessieFlushSchedulerExecutor extends ScheduledThreadPoolExecutor implements GessieFlushScheduler {
  public GessieFlushSchedulerExecutor() {
    super(1, runnable -> {
      var thread = new Thread(runnable, "gessie-flush");
      thread.setDaemon(true);
      return thread;
    });
  }
}
