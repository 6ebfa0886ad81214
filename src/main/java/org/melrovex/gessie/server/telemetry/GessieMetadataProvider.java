/*
 * Turns each incoming event into an analytics event by keeping its id, type and version and
 * replacing its source with one that also carries installation details. Those details are read
 * once at construction and reused for every enrich call.
 */
package org.melrovex.gessie.server.telemetry;

import java.time.Instant;

import org.melrovex.gessie.server.GessieMetadataSource;
import org.melrovex.sonarqube.events.api.Event;
import org.melrovex.sonarqube.events.api.EventMetadata;

/**
 * Resolves installation metadata from a {@link GessieMetadataSource} and enriches {@link Event}
 * envelopes with a Gessie installation block — producing a {@link GessieAnalyticsEvent} ready to
 * serialise and deliver to the analytics pipeline.
 */
public class GessieMetadataProvider {

  private final InstallationMetadata installation;

  public GessieMetadataProvider(GessieMetadataSource source) {
    // The installation date arrives as epoch milliseconds and is rendered by Instant.toString as
    // an ISO-8601 UTC instant; an absent date or license type becomes null, and os is the JVM
    // os.name property.
    this(new InstallationMetadata(
      source.getId(),
      source.getInstallationDate().map(ms -> Instant.ofEpochMilli(ms).toString()).orElse(null),
      source.getVersion(),
      source.getEdition(),
      source.getLicenseType().orElse(null),
      System.getProperty("os.name")));
  }

  GessieMetadataProvider(InstallationMetadata installation) {
    this.installation = installation;
  }

  public <T> GessieAnalyticsEvent<T> enrich(Event<T> event) {
    EventMetadata source = event.metadata();
    GessieSqsSource enrichedSource = new GessieSqsSource(source.source().domain(),
      installation.installationId(),
      installation.installationDate(),
      installation.version(),
      installation.edition(),
      installation.licenseType(),
      installation.os());
    GessieEventMetadata metadata = new GessieEventMetadata(
      source.eventId(),
      enrichedSource,
      source.eventType(),
      Long.toString(source.eventTimestamp()),
      source.eventVersion());
    return new GessieAnalyticsEvent<>(metadata, event.payload());
  }
}
