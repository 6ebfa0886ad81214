/*
 * Checks that GessieEventsPublishingCodec turns publishing parameters into JSON and back without
 * loss, keeps the API key's text out of that JSON, copes with null fields and unknown properties,
 * and that GessieProperties declares its three hidden settings in a fixed order.
 */
package org.melrovex.gessie.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class GessieEventsPublishingCodecTest {

  private final ObjectMapper objectMapper = new ObjectMapper();

  @Test
  void round_trip_keeps_every_field_and_hides_the_api_key() {
    var parameters = new GessieEventsPublishingParameters("id", 1000L, "1.0", "community", "trial", true,
      "http://127.0.0.1/server", "secret-api-key-of-some-length");

    String json = GessieEventsPublishingCodec.toJson(objectMapper, parameters);

    // Only the absence of the key's text is checked here; the equality on the next line covers
    // every field, the key included.
    assertThat(json).doesNotContain("secret");
    assertThat(GessieEventsPublishingCodec.fromJson(objectMapper, json)).isEqualTo(parameters);
  }

  @Test
  void null_api_key_and_unknown_fields() {
    var parameters = new GessieEventsPublishingParameters("id", null, "1.0", "community", null, false, null, null);

    String json = GessieEventsPublishingCodec.toJson(objectMapper, parameters);

    // json.replace changes every opening brace, so an extra property lands in each object;
    // fromJson must skip properties it does not know and still give back parameters whose fields
    // are mostly null.
    assertThat(GessieEventsPublishingCodec.fromJson(objectMapper, json.replace("{", "{\"extra\":1,"))).isEqualTo(parameters);
  }

  @Test
  void property_definitions_are_the_three_hidden_keys_in_order() {
    // containsExactly fails if the definitions are reordered; only the API key setting has no
    // default value.
    assertThat(GessieProperties.getPropertyDefinitions())
      .extracting(d -> d.key(), d -> d.defaultValue(), d -> d.hidden())
      .containsExactly(
        tuple("sonar.gessie.url", "https://telemetry.vendor.example/server", true),
        tuple("sonar.gessie.apiKey", null, true),
        tuple("sonar.gessie.eventNamesAllowlistUrl", "https://telemetry.vendor.example/allowed_events", true));
  }
}
