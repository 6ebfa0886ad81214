/*
 * Accepts events on the caller's thread and hands each one to a worker pool. On the worker, an
 * event whose id was seen within the deduplication window is dropped; otherwise the metadata
 * provider enriches it, and it is serialized to JSON bytes and appended to the ring buffer.
 * Measures count enrichment failures, buffer evictions and processed events, and the processor is
 * asked to flush once the buffer's total bytes reach the threshold. shutdown stops new work and
 * gives queued tasks up to ten seconds before forcing the pool down.
 */
package org.melrovex.gessie.server.telemetry;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.melrovex.sonarqube.events.api.Event;

/**
 * Receives events, and asynchronously deduplicates them, enriches them with Gessie metadata and appends them to the
 * ring buffer, requesting a flush once the buffer reaches the batch threshold.
 *
 * <p>After {@link #shutdown()} the ingestor stops accepting events.
 */
public class EventIngestor {
  private final ExecutorService workers;
  private final DeduplicationWindow deduplication;

  private final GessieMetadataProvider metadataProvider;
  private final EventRingBuffer buffer;
  private final TelemetryMeasures measures;
  private final GessieEventProcessor processor;
  private final ObjectMapper objectMapper;
  private final long batchThresholdBytes;
  /**
   * Volatile, so that the false written by shutdown is seen by threads that call ingest.
   */
  private volatile boolean acceptingEvents = true;

  public EventIngestor(GessieMetadataProvider metadataProvider, EventRingBuffer buffer, TelemetryMeasures measures,
    GessieEventProcessor processor, ObjectMapper objectMapper) {
    this(
      metadataProvider, buffer, measures, processor, objectMapper,
      new DeduplicationWindow(),
      new GessieIngestorWorkerPool());
  }

  EventIngestor(GessieMetadataProvider metadataProvider, EventRingBuffer buffer, TelemetryMeasures measures,
    GessieEventProcessor processor, ObjectMapper objectMapper,
    DeduplicationWindow deduplication, ExecutorService workers) {
    this(metadataProvider, buffer, measures, processor, objectMapper, deduplication, workers,
      GessieTelemetryConstants.BATCH_MAX_UNCOMPRESSED_BYTES);
  }

  EventIngestor(GessieMetadataProvider metadataProvider, EventRingBuffer buffer, TelemetryMeasures measures,
    GessieEventProcessor processor, ObjectMapper objectMapper,
    DeduplicationWindow deduplication, ExecutorService workers, long batchThresholdBytes) {
    this.metadataProvider = metadataProvider;
    this.buffer = buffer;
    this.measures = measures;
    this.processor = processor;
    this.objectMapper = objectMapper;
    this.deduplication = deduplication;
    this.workers = workers;
    this.batchThresholdBytes = batchThresholdBytes;
  }

  public void ingest(Event<?> event) {
    if (!acceptingEvents) {
      return;
    }
    workers.execute(() -> process(event));
  }

  private void process(Event<?> event) {
    String eventId = event.metadata().eventId();
    // Checked before enrichment, so a duplicate costs no serialization; isDuplicate also restarts
    // the window for this id.
    if (deduplication.isDuplicate(eventId)) {
      return;
    }
    byte[] jsonBytes;
    try {
      GessieAnalyticsEvent<?> enriched = metadataProvider.enrich(event);
      jsonBytes = objectMapper.writeValueAsBytes(enriched);
    } catch (RuntimeException | JsonProcessingException e) {
      measures.addFailedEnrichment(1);
      return;
    }
    // When add returns true, the buffer-full counter goes up, but the event still counts as
    // processed below.
    boolean evicted = buffer.add(new SerializedEvent(jsonBytes));
    if (evicted) {
      measures.incrementBufferFull();
    }
    measures.incrementDailyProcessed();
    // Example: with a threshold of 1000 bytes and 990 bytes buffered, a 20-byte event brings the
    // total to 1010 and triggers a flush request, and each later event requests one again while
    // the total stays at or above 1000.
    if (buffer.totalBytes() >= batchThresholdBytes) {
      processor.requestFlush();
    }
  }

  public void shutdown() {
    acceptingEvents = false;
    workers.shutdown();
    try {
      // Queued and running tasks get up to ten seconds to finish, after which shutdownNow attempts
      // to interrupt them.
      if (!workers.awaitTermination(10, TimeUnit.SECONDS)) {
        workers.shutdownNow();
      }
    } catch (InterruptedException e) {
      workers.shutdownNow();
      // Restores the interrupt flag so the caller can still see that it was interrupted.
      Thread.currentThread().interrupt();
    }
  }

}
