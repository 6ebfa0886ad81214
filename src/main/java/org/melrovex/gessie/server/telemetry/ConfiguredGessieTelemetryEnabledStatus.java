package org.melrovex.gessie.server.telemetry;

import org.sonar.api.config.Configuration;
import org.melrovex.gessie.server.GessieProperties;

/**
 * Default {@link GessieTelemetryEnabledStatus}: telemetry is active when {@code sonar.telemetry.enable} is {@code
 * true} and {@code sonar.gessie.url} is set to a non-blank value.
 */
final class ConfiguredGessieTelemetryEnabledStatus implements GessieTelemetryEnabledStatus {
  private final boolean enabled;

  ConfiguredGessieTelemetryEnabledStatus(Configuration configuration) {
    // Evaluated once at construction, so later configuration changes aren't seen. A missing
    // telemetry flag counts as false, and a blank URL as unset.
    this.enabled = configuration.getBoolean("sonar.telemetry.enable").orElse(false)
      && configuration.get(GessieProperties.GESSIE_URL.getKey()).filter(url -> !url.isBlank()).isPresent();
  }

  @Override
  public boolean enabled() {
    return enabled;
  }
}
