/*
 * Pairs event metadata with a payload, which Jackson writes under event_payload.
 */
package org.melrovex.gessie.server.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GessieAnalyticsEvent<T>(
  GessieEventMetadata metadata,
  @JsonProperty("event_payload") T payload
) {
}
