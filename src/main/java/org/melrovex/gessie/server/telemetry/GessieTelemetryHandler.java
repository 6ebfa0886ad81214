package org.melrovex.gessie.server.telemetry;

import org.melrovex.sonarqube.events.api.Event;
import org.melrovex.sonarqube.events.api.Task;
import org.melrovex.sonarqube.events.api.TaskHandler;

/**
 * Accepts allowlisted analytics events and forwards them straight to the ingestor.
 */
public class GessieTelemetryHandler implements TaskHandler<Object> {

  /**
   * Used both as the accepted name prefix and as the handled event and task type.
   */
  static final String EVENT_PREFIX = "Analytics.";

  private final EventIngestor eventIngestor;
  private final EventNameAllowlist allowlist;
  private final boolean telemetryEnabled;


  public GessieTelemetryHandler(EventIngestor eventIngestor, boolean telemetryEnabled) {
    // This allowlist is private to the handler and is never updated by the refresher bean.
    this(eventIngestor, new EventNameAllowlist(), telemetryEnabled);
  }

  public GessieTelemetryHandler(EventIngestor eventIngestor, EventNameAllowlist allowlist, boolean telemetryEnabled) {
    this.eventIngestor = eventIngestor;
    this.allowlist = allowlist;
    // Fixed for the lifetime of the handler; toggling telemetry later has no effect here.
    this.telemetryEnabled = telemetryEnabled;
  }

  @Override
  public boolean supportsEventName(String eventName) {
    // Accept only names that start with the Analytics prefix *and* are listed in the
    // telemetry-event allowlist. When telemetry is disabled for this installation,
    // nothing is ever accepted.
    return telemetryEnabled && eventName.startsWith(EVENT_PREFIX) && allowlist.allows(eventName);
  }

  @Override
  public String getHandledEventName() {
    return EVENT_PREFIX;
  }

  @Override
  public Class<Object> getPayloadType() {
    return Object.class;
  }

  @Override
  public void handle(Event<Object> event) {
    // Events are ingested synchronously on the caller's thread; the returned task has no work.
    eventIngestor.ingest(event);
  }

  /**
   * No-op task — telemetry events are consumed directly in {@link #handle}, so there is nothing
   * to execute here.
   */
  @Override
  public Task<Object> getTask() {
    return new Task<Object>() {
      @Override
      public String getTaskType() {
        return EVENT_PREFIX;
      }

      @Override
      public void execute(Object payload) {
        // no-op
      }
    };
  }
}
