/*
 * Checks GessieHttpClient's delivery rules against a local MockWebServer. A batch rejected with
 * 413 is halved until single events get through, a permanent error drops the batch at once while a
 * transient one is retried up to four attempts, and sendOnce neither retries nor splits. A
 * timed-out call is retried without interrupting the caller, and a batch the sender pool rejects
 * is counted. Dropped events are read from failedRetriesCount.
 */
package org.melrovex.gessie.server.telemetry;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GessieHttpClientTest {

  private final MockWebServer server = new MockWebServer();
  private final TelemetryMeasures measures = new TelemetryMeasures();
  private final ObjectMapper objectMapper = new ObjectMapper();

  @BeforeEach
  void setUp() throws Exception {
    server.start(InetAddress.getByName("127.0.0.1"), 0);
  }

  @AfterEach
  void tearDown() throws Exception {
    server.shutdown();
    measures.stop();
  }

  @Test
  void rejected_batches_are_split_down_to_single_events() throws Exception {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        // Every request with more than one event gets 413, so four events go out as one request of
        // 4, two of 2 and four of 1: 1 + 2 + 4 = 7 requests, with nothing dropped.
        return new MockResponse().setResponseCode(eventsIn(request) > 1 ? 413 : 200);
      }
    });

    sendAndWait(events(4));

    assertThat(server.getRequestCount()).isEqualTo(7);
    assertThat(measures.failedRetriesCount()).isZero();
  }

  @Test
  void permanent_error_drops_at_once_and_transient_error_after_the_fourth_attempt() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(403));
    sendAndWait(events(2));
    assertThat(server.getRequestCount()).isOne();
    // 403 is permanent: one request, and both events are counted as failed.
    assertThat(measures.failedRetriesCount()).isEqualTo(2);

    for (int i = 0; i < 4; i++) {
      // 503 and 302 alternate; with redirects off, a 302 is retried as well, so all four attempts
      // fail, the request count goes from 1 to 5 and the three events raise failures from 2 to 5.
      server.enqueue(new MockResponse().setResponseCode(i % 2 == 0 ? 503 : 302));
    }
    sendAndWait(events(3));
    assertThat(server.getRequestCount()).isEqualTo(5);
    assertThat(measures.failedRetriesCount()).isEqualTo(5);
  }

  @Test
  void send_once_drops_on_any_failure_without_retry_or_split() {
    server.enqueue(new MockResponse().setResponseCode(413));

    // Under send a 413 would lead to a split; sendOnce makes one request and drops both events.
    client(Executors.newSingleThreadExecutor()).sendOnce(events(2));

    assertThat(server.getRequestCount()).isOne();
    assertThat(measures.failedRetriesCount()).isEqualTo(2);
  }

  @Test
  void call_timeout_is_retried_and_leaves_the_caller_uninterrupted() throws Exception {
    // No response makes the one-second call timeout fire; the second attempt succeeds, so nothing
    // is counted as failed.
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    server.enqueue(new MockResponse());
    sendAndWait(events(2));
    assertThat(server.getRequestCount()).isEqualTo(2);
    assertThat(measures.failedRetriesCount()).isZero();

    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    client(Executors.newSingleThreadExecutor()).sendOnce(events(1));
    // Thread.interrupted also clears the flag; here it shows the timed-out sendOnce left no
    // interrupt on the test thread.
    assertThat(Thread.interrupted()).isFalse();
  }

  @Test
  void batch_rejected_by_a_full_sender_queue_is_counted() {
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    // With this pool the first two batches are taken (the first hangs on the unanswered request)
    // and the third, of three events, is rejected, giving a count of 3.
    var client = client(GessieHttpClient.buildSenderPool(1, measures));

    client.send(events(1));
    client.send(events(1));
    client.send(events(3));

    assertThat(measures.failedRetriesCount()).isEqualTo(3);
    client.close();
  }

  /**
   * Shutting the sender down and waiting for it means every retry and split has finished before
   * the caller asserts.
   */
  private void sendAndWait(List<SerializedEvent> batch) throws InterruptedException {
    ExecutorService sender = Executors.newSingleThreadExecutor();
    client(sender).send(batch);
    sender.shutdown();
    assertThat(sender.awaitTermination(10, TimeUnit.SECONDS)).isTrue();
  }

  private GessieHttpClient client(ExecutorService sender) {
    // The one-second call timeout keeps the NO_RESPONSE cases short, redirects are off so a 302
    // reaches the client as a failure, and backoff is a constant 1.
    return new GessieHttpClient(measures, objectMapper, server.url("/server").uri(), "key",
      new OkHttpClient.Builder().callTimeout(1, TimeUnit.SECONDS).followRedirects(false).build(), sender, retries -> 1L);
  }

  private int eventsIn(RecordedRequest request) {
    try {
      // Request bodies are gzip JSON with an events array, whose size is the number of events in
      // that request.
      return objectMapper.readTree(new GZIPInputStream(request.getBody().inputStream())).get("events").size();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Each event is a small, distinct JSON object {"n":i}.
   */
  static List<SerializedEvent> events(int count) {
    return IntStream.range(0, count)
      .mapToObj(i -> new SerializedEvent(("{\"n\":" + i + "}").getBytes(StandardCharsets.UTF_8))).toList();
  }
}
