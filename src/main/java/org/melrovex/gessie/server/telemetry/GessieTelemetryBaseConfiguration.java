/*
 * Builds the telemetry pipeline beans that the platform configurations inherit. Events reach an
 * EventIngestor, which enriches them through GessieMetadataProvider and works with the ring
 * buffer, measures, a deduplication window and a worker pool; GessieEventProcessor drains the ring
 * buffer through GessieHttpClient on a flush scheduler. Spring calls start on the measures, the
 * processor and the allowlist refresher after creation, and stop or shutdown when the context
 * closes. Subclasses add the enabled-status bean and the event handler.
 */
package org.melrovex.gessie.server.telemetry;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.json.JsonMapper;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.melrovex.gessie.server.GessieMetadataSource;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the Gessie telemetry core shared by the platform configurations: the event
 * ingestion pipeline ({@link EventIngestor} → {@link EventRingBuffer} → {@link GessieEventProcessor}
 * → {@link GessieHttpClient}), together with metadata enrichment, measures and the event-name allowlist.
 */
@Configuration
public abstract class GessieTelemetryBaseConfiguration {

  private static final Logger LOG = LoggerFactory.getLogger(GessieTelemetryBaseConfiguration.class);
  /**
   * Snake-case naming writes a Java property such as installationId as installation_id in JSON;
   * this one instance is handed to the refresher, the HTTP client and the ingestor.
   */
  private final ObjectMapper objectMapper = JsonMapper.builder()
    .propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
    .build();

  /* ---- Enrichment facade ---- */

  @Bean
  public GessieMetadataProvider gessieMetadataProvider(GessieMetadataSource source) {
    return new GessieMetadataProvider(source);
  }

  /* ---- Lifecycle beans ---- */

  @Bean(initMethod = "start", destroyMethod = "stop")
  public TelemetryMeasures telemetryMeasures() {
    return new TelemetryMeasures();
  }

  @Bean
  public EventRingBuffer eventRingBuffer() {
    return new EventRingBuffer();
  }

  @Bean
  public EventNameAllowlist eventNameAllowlist() {
    return new EventNameAllowlist();
  }

  /** Refresher is only enabled when a {@link GessieTelemetryEnabledStatus} bean reports telemetry as enabled. */
  @Bean(name = GessieTelemetryConstants.EVENT_NAME_ALLOWLIST_REFRESHER_BEAN_NAME, initMethod = "start", destroyMethod = "stop")
  public EventNameAllowlistRefresher eventNameAllowlistRefresher(
    EventNameAllowlist allowlist,
    org.sonar.api.config.Configuration configuration,
    OkHttpClient httpClient,
    ObjectProvider<GessieTelemetryEnabledStatus> telemetryEnabledStatusProvider) {
    // Falling back to a status that always answers false lets the context start without an
    // enabled-status bean, and the refresher then gets false. The status is asked once, here, so a
    // later change to the setting is not seen by the refresher.
    var telemetryEnabledStatus = telemetryEnabledStatusProvider.getIfAvailable(() -> {
      LOG.debug("No {} bean registered; the remote event-name allowlist will not be refreshed", GessieTelemetryEnabledStatus.class.getSimpleName());
      return () -> false;
    });
    return new EventNameAllowlistRefresher(allowlist, objectMapper, configuration, httpClient, telemetryEnabledStatus.enabled());
  }

  @Bean
  public GessieHttpClient gessieHttpClient(
    TelemetryMeasures telemetryMeasures,
    org.sonar.api.config.Configuration configuration,
    OkHttpClient httpClient) {
    return new GessieHttpClient(telemetryMeasures, objectMapper, configuration, httpClient);
  }

  @Bean
  public GessieFlushScheduler gessieFlushScheduler() {
    return new GessieFlushSchedulerExecutor();
  }

  @Bean
  public GessieIngestorWorkers gessieIngestorWorkers() {
    return new GessieIngestorWorkerPool();
  }

  /**
   * Because the processor takes the buffer, client and scheduler, Spring creates those first and
   * destroys the processor before them.
   */
  @Bean(initMethod = "start", destroyMethod = "stop")
  public GessieEventProcessor gessieEventProcessor(
    EventRingBuffer eventRingBuffer,
    GessieHttpClient gessieHttpClient,
    GessieFlushScheduler flushScheduler) {
    return new GessieEventProcessor(eventRingBuffer, gessieHttpClient, flushScheduler);
  }

  @Bean(destroyMethod = "shutdown")
  public EventIngestor eventIngestor(
    GessieMetadataProvider gessieMetadataProvider,
    EventRingBuffer eventRingBuffer,
    TelemetryMeasures telemetryMeasures,
    GessieEventProcessor eventProcessor,
    GessieIngestorWorkers workerPool) {
    // A new DeduplicationWindow is created here rather than injected as a bean, so the ingestor
    // owns its own window.
    return new EventIngestor(gessieMetadataProvider, eventRingBuffer, telemetryMeasures, eventProcessor,
      objectMapper, new DeduplicationWindow(), workerPool);
  }
}
