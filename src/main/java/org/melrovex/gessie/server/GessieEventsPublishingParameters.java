/*
 * Immutable set of telemetry publishing settings that GessieEventsPublishingCodec turns into JSON
 * and back: the instance id, version, edition, telemetry switch, and the optional installation
 * date, license type, Gessie URL and API key. The JsonProperty annotations fix the property names,
 * and unknown properties are ignored on read. Only gessieApiKey has custom handling, being stored
 * as a JSON array of longs rather than as a string.
 */
package org.melrovex.gessie.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.melrovex.gessie.server.telemetry.ObfuscatedString;

/**
 * Gessie telemetry publishing parameters, transported as JSON through an internal property.
 * {@code gessieApiKey} is serialized in obfuscated form and de-obfuscated on deserialization (see
 * {@link ObfuscatedString}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GessieEventsPublishingParameters(
  @JsonProperty("id") String id,
  @JsonProperty("installationDate") @Nullable Long installationDate,
  @JsonProperty("version") String version,
  @JsonProperty("edition") String edition,
  @JsonProperty("licenseType") @Nullable String licenseType,
  @JsonProperty("telemetryEnabled") boolean telemetryEnabled,
  @JsonProperty("gessieUrl") @Nullable String gessieUrl,
  @JsonProperty("gessieApiKey")
  @JsonSerialize(using = ApiKeySerializer.class)
  @JsonDeserialize(using = ApiKeyDeserializer.class) @Nullable String gessieApiKey) {

  /** Internal property key carrying this record as JSON. */
  public static final String INTERNAL_PROPERTY_KEY = "sonar.gessie.eventsPublishingParameters";

  static final class ApiKeySerializer extends JsonSerializer<String> {
    @Override
    public void serialize(String value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
      long[] obfuscated = ObfuscatedString.obfuscate(value);
      gen.writeArray(obfuscated, 0, obfuscated.length);
    }
  }

  static final class ApiKeyDeserializer extends JsonDeserializer<String> {
    @Override
    public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      return new ObfuscatedString(p.readValueAs(long[].class)).toString();
    }
  }
}
