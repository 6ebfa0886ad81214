package org.melrovex.gessie.server.telemetry;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class EventNameAllowlistParser {
  static final int MAX_EVENT_NAMES = 10_000;
  static final int MAX_EVENT_NAME_LENGTH = 512;

  /**
   * Elements are read as Objects so that non-string entries can be skipped.
   */
  private static final TypeReference<Set<Object>> EVENT_NAMES_TYPE = new TypeReference<>() {
  };

  private final ObjectMapper objectMapper;

  private static final Logger LOG = LoggerFactory.getLogger(EventNameAllowlistParser.class);

  EventNameAllowlistParser(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  Set<String> parse(String responseBody) throws IOException {
    // Elements are read as plain Objects so that non-string elements can be skipped
    // instead of failing the whole payload.
    Set<Object> rawEventNames = objectMapper.readerFor(EVENT_NAMES_TYPE)
      .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
      .readValue(responseBody);
    // The limit applies to distinct raw elements, non-strings included, before any filtering.
    // Duplicates collapse in the Set and count once.
    if (rawEventNames.size() > MAX_EVENT_NAMES) {
      throw new IOException("Event-name allowlist response contains too many event names");
    }
    Set<String> eventNames = new HashSet<>();
    for (Object rawEventName : rawEventNames) {
      if (rawEventName instanceof String eventName) {
        if (!isValidEventName(eventName)) {
          // One bad string rejects the whole payload, unlike non-string elements, which are only
          // logged.
          throw new IOException("Event-name allowlist response contains an invalid event name (doesn't pass validation rules)");
        }
        eventNames.add(eventName);
      } else {
        // we just log that the element is not a string, we don't add it to the event names but we don't reject the payload either
        LOG.debug("Event-name allowlist response contains an invalid event name (not a string): {}", rawEventName);
      }
    }
    return eventNames;
  }

  private static boolean isValidEventName(String eventName) {
    return eventName != null
      && !eventName.isBlank()
      && eventName.length() <= MAX_EVENT_NAME_LENGTH
      && eventName.equals(eventName.strip())
      && !eventName.contains(".")
      && !eventName.contains("_")
      && eventName.chars().noneMatch(Character::isISOControl);
  }
}
