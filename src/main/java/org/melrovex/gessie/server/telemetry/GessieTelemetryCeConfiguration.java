/*
 * Adds a Compute Engine handler and an enabled-status bean read from the server configuration to
 * the inherited pipeline. The handler depends on the allowlist refresher bean, so that bean is
 * created and started first; the enabled flag is read once when the handler is built.
 */
package org.melrovex.gessie.server.telemetry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Registers the Gessie telemetry handler for the Compute Engine SonarQube context.
 */
@Configuration
public class GessieTelemetryCeConfiguration extends GessieTelemetryBaseConfiguration {

  @Bean
  public GessieTelemetryEnabledStatus gessieTelemetryEnabledStatus(org.sonar.api.config.Configuration configuration) {
    return new ConfiguredGessieTelemetryEnabledStatus(configuration);
  }

  @Bean
  @DependsOn(GessieTelemetryConstants.EVENT_NAME_ALLOWLIST_REFRESHER_BEAN_NAME)
  public GessieTelemetryCeHandler gessieTelemetryCeHandler(EventIngestor eventIngestor, EventNameAllowlist allowlist, GessieTelemetryEnabledStatus telemetryEnabledStatus) {
    return new GessieTelemetryCeHandler(eventIngestor, allowlist, telemetryEnabledStatus.enabled());
  }
}
