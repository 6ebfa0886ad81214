/*
 * Declares the hidden settings for the Gessie endpoint URL, its API key and the event-name
 * allowlist URL, each built once as a PropertyDefinition held by its enum constant. getKey gives a
 * constant's property key for configuration lookups, and getPropertyDefinitions returns all
 * definitions in declaration order.
 */
package org.melrovex.gessie.server;

import java.util.Arrays;
import java.util.Collection;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;

public enum GessieProperties {
  GESSIE_URL(PropertyDefinition.builder("sonar.gessie.url")
    .name("Gessie URL")
    .type(PropertyType.STRING)
    .defaultValue("https://telemetry.vendor.example/server")
    .hidden()
    .build()),
  /**
   * Typed as a password and given no default, so the key is absent unless it is configured.
   */
  GESSIE_API_KEY(PropertyDefinition.builder("sonar.gessie.apiKey")
    .name("Gessie API key")
    .type(PropertyType.PASSWORD)
    .hidden()
    .build()),
  GESSIE_EVENT_NAMES_ALLOWLIST_URL(PropertyDefinition.builder("sonar.gessie.eventNamesAllowlistUrl")
    .name("Gessie event names allowlist URL")
    .type(PropertyType.STRING)
    .defaultValue("https://telemetry.vendor.example/allowed_events")
    .hidden()
    .build());

  private final PropertyDefinition propertyDefinition;

  GessieProperties(PropertyDefinition propertyDefinition) {
    this.propertyDefinition = propertyDefinition;
  }

  public String getKey() {
    return propertyDefinition.key();
  }

  public static Collection<PropertyDefinition> getPropertyDefinitions() {
    return Arrays.stream(values()).map(p -> p.propertyDefinition).toList();
  }
}
