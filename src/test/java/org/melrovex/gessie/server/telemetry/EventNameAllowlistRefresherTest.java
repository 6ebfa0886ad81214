/*
 * Drives EventNameAllowlistRefresher against a local MockWebServer to check how it fetches the
 * event-name allowlist. A transient error is retried and the fetched list then replaces the
 * current one, while a permanent error or a bad body leaves the current list in place, and stop
 * ends a fetch that is still waiting. Each test starts with an allowlist holding only Current, so
 * a.Current being allowed afterwards shows the list was not replaced.
 */
package org.melrovex.gessie.server.telemetry;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EventNameAllowlistRefresherTest {

  private final MockWebServer server = new MockWebServer();
  private final EventNameAllowlist allowlist = new EventNameAllowlist();
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  private EventNameAllowlistRefresher refresher;

  @BeforeEach
  void setUp() throws Exception {
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    allowlist.replaceAllowedEventNames(List.of("Current"));
    // The backoff function returns 1 for any retry count, so retried tests spend almost no time
    // waiting.
    refresher = new EventNameAllowlistRefresher(allowlist, new EventNameAllowlistParser(new ObjectMapper()),
      server.url("/allowed_events").uri(), "key", new OkHttpClient(), scheduler, retries -> 1L, 60_000L);
  }

  @AfterEach
  void tearDown() throws Exception {
    // stop also runs after tests that never called start, so it has to cope with a refresher that
    // was never started.
    refresher.stop();
    server.shutdown();
  }

  @Test
  void transient_failure_is_retried_then_the_list_is_installed() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(503));
    server.enqueue(new MockResponse().setBody("[\"Fresh\"]"));

    refresher.refreshWithRetries();

    assertThat(server.getRequestCount()).isEqualTo(2);
    // takeRequest returns the first recorded request, the one answered with 503, so the header is
    // checked on the failed attempt.
    assertThat(server.takeRequest().getHeader("x-api-key")).isEqualTo("key");
    assertThat(allowlist.allows("a.Fresh")).isTrue();
    // a.Current being refused shows the fetched list replaced the seeded one instead of being
    // added to it.
    assertThat(allowlist.allows("a.Current")).isFalse();
  }

  @Test
  void permanent_failure_keeps_the_current_list_without_retry() {
    server.enqueue(new MockResponse().setResponseCode(404).setBody("[\"Fresh\"]"));

    refresher.refreshWithRetries();

    // A 404 counts as permanent: one request only, and its body is ignored even though it would
    // parse as a valid list.
    assertThat(server.getRequestCount()).isOne();
    assertThat(allowlist.allows("a.Current")).isTrue();
  }

  @Test
  void empty_oversized_or_invalid_bodies_are_rejected_after_at_most_four_attempts() {
    // The name alone is MAX_RESPONSE_BYTES long, so with its brackets and quotes the body is four
    // bytes over the limit.
    var oversized = "[\"" + "x".repeat(EventNameAllowlistRefresher.MAX_RESPONSE_BYTES) + "\"]";
    // The bodies are empty, too large, an object instead of an array, and an array holding a name
    // with a dot; each is treated as a failure worth retrying, so four attempts are made and the
    // seeded list survives.
    for (String body : List.of("", oversized, "{\"Fresh\": 1}", "[\"Fresh\", \"in.valid\"]")) {
      int before = server.getRequestCount();
      for (int i = 0; i < 4; i++) {
        server.enqueue(new MockResponse().setBody(body));
      }
      refresher.refreshWithRetries();
      // before is read for each body, so earlier bodies don't affect the count; the four queued
      // responses match the four attempts, leaving none for the next body.
      assertThat(server.getRequestCount() - before).isEqualTo(4);
      assertThat(allowlist.allows("a.Fresh")).isFalse();
      assertThat(allowlist.allows("a.Current")).isTrue();
    }
  }

  @Test
  void stop_cancels_a_pending_fetch_and_ends_the_refresh_thread() throws Exception {
    // NO_RESPONSE keeps the connection open without answering, so the fetch begun by start blocks
    // until stop ends it.
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    refresher.start();
    // Waiting for the request makes sure the fetch is in flight before stop is called.
    server.takeRequest();

    long started = System.nanoTime();
    refresher.stop();

    // isTerminated is checked right after stop returns, so stop must shut down the scheduler it
    // was given and wait for it.
    assertThat(scheduler.isTerminated()).isTrue();
    // Under five seconds shows stop cut the call short instead of waiting for OkHttp's default
    // ten-second read timeout.
    assertThat(TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - started)).isLessThan(5);
    assertThat(allowlist.allows("a.Fresh")).isFalse();
  }
}
