package org.melrovex.gessie.server.telemetry;

import com.fasterxml.jackson.databind.util.RawValue;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A batch of events ready to be sent to Gessie.
 */
public record EventBatch(List<RawValue> events) {

  /**
   * Each event's bytes are decoded as UTF-8 and wrapped in RawValue, so Jackson writes them
   * verbatim as JSON, not as quoted strings.
   */
  public static EventBatch of(List<SerializedEvent> serializedEvents) {
    return new EventBatch(serializedEvents.stream()
      .map(event -> new RawValue(new String(event.json(), StandardCharsets.UTF_8)))
      .toList());
  }
}
