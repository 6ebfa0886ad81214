/*
 * Converts GessieEventsPublishingParameters to and from JSON with a caller-supplied ObjectMapper,
 * rethrowing any IOException from Jackson as UncheckedIOException so callers need no checked
 * exception handling.
 */
package org.melrovex.gessie.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Utility class for JSON conversion for {@link GessieEventsPublishingParameters}.
 */
public final class GessieEventsPublishingCodec {

  private GessieEventsPublishingCodec() {
  }

  public static String toJson(ObjectMapper objectMapper, GessieEventsPublishingParameters parameters) {
    try {
      return objectMapper.writeValueAsString(parameters);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static GessieEventsPublishingParameters fromJson(ObjectMapper objectMapper, String json) {
    try {
      // Unknown properties in the JSON are skipped because of the record's ignoreUnknown setting,
      // so they don't fail the read.
      return objectMapper.readValue(json, GessieEventsPublishingParameters.class);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
