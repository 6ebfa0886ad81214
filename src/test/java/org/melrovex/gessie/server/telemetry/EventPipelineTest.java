/*
 * Exercises the telemetry pipeline pieces on their own: EventIngestor enriches and serializes
 * events into an EventRingBuffer, DeduplicationWindow drops repeated ids, GessieEventProcessor
 * drains the buffer in byte-limited batches and hands them to the HTTP client, and
 * TelemetryMeasures counts what happens. The HTTP client subclass keeps the batches from send and
 * from sendOnce in separate lists, so a test can tell scheduled flushes from the final one at
 * stop. Each test uses a real GessieFlushSchedulerExecutor that is shut down afterwards.
 */
package org.melrovex.gessie.server.telemetry;

import static org.assertj.core.api.Assertions.assertThat;
import static org.melrovex.gessie.server.telemetry.GessieTelemetryConfigurationTest.await;
import static org.melrovex.gessie.server.telemetry.GessieTelemetryConfigurationTest.event;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.melrovex.sonarqube.events.api.Event;
import org.melrovex.sonarqube.events.api.EventMetadata;

/**
 * Ingestor, ring buffer, deduplication, processor and measures.
 */
class EventPipelineTest {

  private final TelemetryMeasures measures = new TelemetryMeasures();
  private final RecordingHttpClient httpClient = new RecordingHttpClient(measures);
  private final GessieFlushSchedulerExecutor scheduler = new GessieFlushSchedulerExecutor();

  @AfterEach
  void tearDown() {
    // shutdownNow also covers tests that never stop their processor, so no flush task carries over
    // into the next test.
    scheduler.shutdownNow();
  }

  @Test
  void request_flush_drains_everything_in_batches_within_the_byte_limit() throws Exception {
    var buffer = new EventRingBuffer();
    // Three 200,000-byte events come out as batches of two and one, so the batch byte limit admits
    // 400,000 bytes but not 600,000.
    for (int i = 0; i < 3; i++) {
      buffer.add(new SerializedEvent(new byte[200_000]));
    }
    var processor = new GessieEventProcessor(buffer, httpClient, scheduler, 5000L, 60_000L);
    processor.start();

    processor.requestFlush();

    // await polls every 10 ms and fails after ten seconds; the helper is in
    // GessieTelemetryConfigurationTest.
    await(() -> httpClient.sent.size() == 2);
    assertThat(httpClient.sent).extracting(List::size).containsExactly(2, 1);
    assertThat(buffer.isEmpty()).isTrue();
  }

  @Test
  void stop_posts_what_is_left_once_and_ends_the_scheduler() {
    var buffer = new EventRingBuffer();
    buffer.add(new SerializedEvent(new byte[10]));
    buffer.add(new SerializedEvent(new byte[10]));
    var processor = new GessieEventProcessor(buffer, httpClient, scheduler);
    processor.start();

    processor.stop();

    // stop hands both leftover events to sendOnce in a single batch, and send is never called.
    assertThat(httpClient.sentOnce).extracting(List::size).containsExactly(2);
    assertThat(httpClient.sent).isEmpty();
    assertThat(scheduler.isTerminated()).isTrue();
  }

  @Test
  void ingestor_deduplicates_evicts_counts_and_stops_accepting_after_shutdown() {
    // A capacity of 2 makes the third distinct event evict the oldest.
    var buffer = new EventRingBuffer(2);
    var ingestor = ingestor(buffer, new GessieEventProcessor(buffer, httpClient, scheduler), Long.MAX_VALUE);

    // The second e1 is dropped as a duplicate, so e1, e2 and e3 are processed (count 3), and e3
    // evicts e1 from the two-slot buffer (one buffer-full).
    for (String id : List.of("e1", "e1", "e2", "e3")) {
      ingestor.ingest(event(id, "Analytics.ProjectCreated"));
    }
    // e4 has a null source, so enrichment fails and is counted once; it reaches neither the buffer
    // nor the processed count.
    ingestor.ingest(new Event<>(new EventMetadata("e4", null, "Analytics.ProjectCreated", 1L, "1"), "payload"));
    ingestor.shutdown();
    // After shutdown ingest accepts nothing: e5 changes no counter.
    ingestor.ingest(event("e5", "Analytics.ProjectCreated"));

    assertThat(measures.dailyProcessedCount()).isEqualTo(3);
    assertThat(measures.bufferFullCount()).isOne();
    assertThat(measures.failedEnrichmentCount()).isOne();
    // What remains is e2 and e3, each carrying the installation id from the metadata provider
    // under a snake_case key.
    assertThat(buffer.drainBatch(Long.MAX_VALUE)).extracting(e -> new String(e.json()))
      .allMatch(json -> json.contains("\"installation_id\":\"id\""))
      .anyMatch(json -> json.contains("e2")).anyMatch(json -> json.contains("e3"));
  }

  @Test
  void reaching_the_byte_threshold_requests_a_flush() throws Exception {
    var buffer = new EventRingBuffer();
    var processor = new GessieEventProcessor(buffer, httpClient, scheduler);
    processor.start();
    // A one-byte threshold is met by the first buffered event, so the ingestor asks the processor
    // to flush at once.
    var ingestor = ingestor(buffer, processor, 1L);

    ingestor.ingest(event("e1", "Analytics.ProjectCreated"));

    await(() -> httpClient.sent.size() == 1);
    ingestor.shutdown();
  }

  @Test
  void ring_buffer_evicts_the_oldest_and_drains_an_oversized_first_event_alone() {
    var buffer = new EventRingBuffer(2);
    var big = new SerializedEvent(new byte[20]);
    var small = new SerializedEvent(new byte[5]);

    // add returns true only when it evicted: the first two fit, and the third pushes out the
    // one-byte event.
    assertThat(buffer.add(new SerializedEvent(new byte[1]))).isFalse();
    assertThat(buffer.add(big)).isFalse();
    assertThat(buffer.add(small)).isTrue();

    // 20 + 5: the evicted byte is no longer counted.
    assertThat(buffer.totalBytes()).isEqualTo(25);
    // The 20-byte event is over the 10-byte limit but is drained alone because it comes first, so
    // a batch is never empty while events remain; the 5-byte event follows in the next batch.
    assertThat(buffer.drainBatch(10)).containsExactly(big);
    assertThat(buffer.drainBatch(10)).containsExactly(small);
    assertThat(buffer.totalBytes()).isZero();
  }

  @Test
  void deduplication_window_ends_at_its_boundary_and_renews_on_each_call() {
    long[] now = {0};
    var window = new DeduplicationWindow(600_000L, () -> now[0]);

    assertThat(window.isDuplicate("a")).isFalse();
    now[0] = 599_999;
    assertThat(window.isDuplicate("a")).isTrue();
    now[0] = 1_199_998;
    assertThat(window.isDuplicate("a")).isTrue();
    // Each duplicate renews the entry: seen at 0, renewed at 599,999 and at 1,199,998; at
    // 1,799,998, exactly 600,000 after the last renewal, it has expired, so the window's end is
    // exclusive.
    now[0] = 1_799_998;
    assertThat(window.isDuplicate("a")).isFalse();
  }

  @Test
  void sweep_removes_expired_entries_every_n_calls() {
    long[] now = {0};
    // The third argument 2 makes every second call sweep; at 600,000 "a" is exactly one window old
    // and expired, so the sweep during the call for "b" removes it, leaving only "b".
    var window = new DeduplicationWindow(600_000L, () -> now[0], 2);

    window.isDuplicate("a");
    now[0] = 600_000;
    window.isDuplicate("b");

    assertThat(window.size()).isOne();
  }

  @Test
  void report_resets_the_counters() {
    measures.incrementDailyProcessed();
    measures.incrementBufferFull();
    measures.addFailedRetries(2);
    measures.addFailedEnrichment(3);

    // reportAndReset sets all four counters back to zero.
    measures.reportAndReset();

    assertThat(List.of(measures.dailyProcessedCount(), measures.bufferFullCount(), measures.failedRetriesCount(),
      measures.failedEnrichmentCount())).containsOnly(0L);
  }

  /**
   * The SNAKE_CASE mapper is what makes metadata fields come out as installation_id; each ingestor
   * gets a fresh deduplication window and its own worker executor.
   */
  private EventIngestor ingestor(EventRingBuffer buffer, GessieEventProcessor processor, long batchThresholdBytes) {
    return new EventIngestor(new GessieMetadataProvider(new InstallationMetadata("id", null, "1.0", "community", null, "os")),
      buffer, measures, processor, JsonMapper.builder().propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE).build(),
      new DeduplicationWindow(), Executors.newSingleThreadExecutor(), batchThresholdBytes);
  }

  /**
   * Records the batches handed to it instead of posting them.
   */
  private static final class RecordingHttpClient extends GessieHttpClient {
    /**
     * Copy-on-write lists because the processor adds from the flush thread while the test thread
     * reads.
     */
    private final List<List<SerializedEvent>> sent = new CopyOnWriteArrayList<>();
    private final List<List<SerializedEvent>> sentOnce = new CopyOnWriteArrayList<>();

    RecordingHttpClient(TelemetryMeasures measures) {
      // The URI is null because both send methods are overridden and nothing is posted.
      super(measures, new ObjectMapper(), null, "key", new OkHttpClient(), Executors.newSingleThreadExecutor(), retries -> 1L);
    }

    @Override
    public void send(List<SerializedEvent> batch) {
      sent.add(batch);
    }

    @Override
    public void sendOnce(List<SerializedEvent> batch) {
      sentOnce.add(batch);
    }
  }
}
