/*
 * Keeps the base handler's filtering and ingestion unchanged and only reports the Compute Engine
 * as its executing process. The two-argument constructor gives it a new, separate allowlist.
 */
package org.melrovex.gessie.server.telemetry;

import org.melrovex.sonarqube.events.api.ExecutingProcess;

public class GessieTelemetryCeHandler extends GessieTelemetryHandler {
  public GessieTelemetryCeHandler(EventIngestor eventIngestor, boolean telemetryEnabled) {
    super(eventIngestor, telemetryEnabled);
  }

  public GessieTelemetryCeHandler(EventIngestor eventIngestor, EventNameAllowlist allowlist, boolean telemetryEnabled) {
    super(eventIngestor, allowlist, telemetryEnabled);
  }

  @Override
  public ExecutingProcess getServerExecutingProcess() {
    return ExecutingProcess.COMPUTE_ENGINE;
  }
}
