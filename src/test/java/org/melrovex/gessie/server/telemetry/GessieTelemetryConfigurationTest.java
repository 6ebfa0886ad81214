/*
 * Starts the web and Compute Engine telemetry configurations in a Spring context, together with
 * the beans a host supplies: settings, an OkHttpClient and installation metadata. A MockWebServer
 * serves the allowlist at /allowed_events and records every other request as an event post. The
 * tests check end to end that only allowlisted names are accepted, that deduplicated events are
 * posted once with gzip, the API key and installation metadata, and that nothing is fetched and no
 * name accepted when telemetry is off or the URL blank. The event and await helpers are imported
 * by other tests.
 */
package org.melrovex.gessie.server.telemetry;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.melrovex.gessie.server.GessieMetadataSource;
import org.melrovex.sonarqube.events.api.Event;
import org.melrovex.sonarqube.events.api.EventMetadata;
import org.melrovex.sonarqube.events.api.EventSource;
import org.melrovex.sonarqube.events.api.ExecutingProcess;
import org.sonar.api.config.Configuration;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The web and Compute Engine configurations started as a host starts them, with the beans a host hands in.
 */
class GessieTelemetryConfigurationTest {

  private final MockWebServer gessie = new MockWebServer();
  private final List<RecordedRequest> posts = new CopyOnWriteArrayList<>();

  @BeforeEach
  void startGessie() throws Exception {
    gessie.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        // Every path other than /allowed_events counts as an event post, so posts holds only batch
        // uploads.
        if (request.getPath().equals("/allowed_events")) {
          return new MockResponse().setBody("[\"ProjectCreated\"]");
        }
        posts.add(request);
        return new MockResponse();
      }
    });
    gessie.start(InetAddress.getByName("127.0.0.1"), 0);
  }

  @AfterEach
  void stopGessie() throws Exception {
    gessie.shutdown();
  }

  @Test
  void web_handler_posts_allowlisted_events_once_as_gzip_batch_with_installation_metadata() throws Exception {
    try (var context = start(GessieTelemetryWebConfiguration.class, "true", gessie.url("/server").toString())) {
      var handler = context.getBean(GessieTelemetryHandler.class);
      // A new allowlist accepts any well-formed name, so refusing an unlisted one shows the
      // fetched list has been installed.
      await(() -> !handler.supportsEventName("Analytics.Unlisted"));
      assertThat(handler.supportsEventName("Analytics.ProjectCreated")).isTrue();
      assertThat(handler.supportsEventName("Analytics.AnalysisFinished")).isFalse();
      handler.handle(event("e1", "Analytics.ProjectCreated"));
      // The repeated e1 is dropped as a duplicate; ServerStarted is posted even though the served
      // list names only ProjectCreated.
      handler.handle(event("e1", "Analytics.ProjectCreated"));
      handler.handle(event("e2", "Analytics.ServerStarted"));
    }

    // posts is checked after the context is closed, and both events arrive in that single post.
    assertThat(posts).hasSize(1);
    RecordedRequest post = posts.get(0);
    assertThat(post.getHeader("x-api-key")).isEqualTo("test-key");
    assertThat(post.getHeader("Content-Encoding")).isEqualTo("gzip");
    JsonNode events = new ObjectMapper().readTree(new GZIPInputStream(post.getBody().inputStream())).get("events");
    assertThat(events).extracting(e -> e.at("/metadata/event_id").asText()).containsExactlyInAnyOrder("e1", "e2");
    assertThat(events.get(0).at("/metadata/source/installation_id").asText()).isEqualTo("server-id");
    // The installation date of 1000 ms becomes 1970-01-01T00:00:01Z, so dates are epoch
    // milliseconds written as ISO-8601 in UTC.
    assertThat(events.get(0).at("/metadata/source/installation_date").asText()).isEqualTo("1970-01-01T00:00:01Z");
    // The payload map {k: v} is written under event_payload.
    assertThat(events.get(0).at("/event_payload/k").asText()).isEqualTo("v");
    // After close no thread named gessie-... may remain; the flush and ingestor pools name their
    // threads that way.
    await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("gessie-")));
  }

  @Test
  void compute_engine_handler_reports_compute_engine_and_uses_refreshed_allowlist() throws Exception {
    try (var context = start(GessieTelemetryCeConfiguration.class, "true", gessie.url("/server").toString())) {
      var handler = context.getBean(GessieTelemetryCeHandler.class);
      // The Compute Engine handler overrides the WEB_SERVER default that TaskHandler returns.
      assertThat(handler.getServerExecutingProcess()).isEqualTo(ExecutingProcess.COMPUTE_ENGINE);
      await(() -> !handler.supportsEventName("Analytics.Unlisted"));
      assertThat(handler.supportsEventName("Analytics.ProjectCreated")).isTrue();
    }
  }

  @Test
  void telemetry_off_or_blank_url_accepts_nothing_and_fetches_no_allowlist() {
    // Two cases: telemetry disabled with a valid URL, and enabled with a blank URL.
    for (String[] setting : new String[][] {{"false", gessie.url("/server").toString()}, {"true", ""}}) {
      try (var context = start(GessieTelemetryWebConfiguration.class, setting[0], setting[1])) {
        assertThat(context.getBean(GessieTelemetryHandler.class).supportsEventName("Analytics.ServerStarted")).isFalse();
      }
    }
    // No request at all shows neither case fetched the allowlist.
    assertThat(gessie.getRequestCount()).isZero();
  }

  private AnnotationConfigApplicationContext start(Class<?> configurationClass, String enabled, String url) {
    // Map.of rejects null values, so a blank URL is passed as an empty string.
    Map<String, String> settings = Map.of("sonar.telemetry.enable", enabled, "sonar.gessie.url", url,
      "sonar.gessie.eventNamesAllowlistUrl", gessie.url("/allowed_events").toString(), "sonar.gessie.apiKey", "test-key");
    var context = new AnnotationConfigApplicationContext();
    // Configuration has a single abstract method here, so a lambda over the map serves as the
    // settings.
    context.registerBean(Configuration.class, () -> key -> Optional.ofNullable(settings.get(key)));
    context.registerBean(OkHttpClient.class, () -> new OkHttpClient());
    context.registerBean(GessieMetadataSource.class, () -> new GessieMetadataSource() {
      public String getId() {
        return "server-id";
      }

      public Optional<Long> getInstallationDate() {
        return Optional.of(1000L);
      }

      public String getVersion() {
        return "1.0";
      }

      public String getEdition() {
        return "community";
      }

      public Optional<String> getLicenseType() {
        return Optional.empty();
      }
    });
    context.register(configurationClass);
    // Beans are created on refresh, so the allowlist fetch and worker threads start here; callers
    // close the context to stop them.
    context.refresh();
    return context;
  }

  static Event<Object> event(String id, String type) {
    // The source domain is "server", the timestamp 1 and the version "1"; the payload is a
    // one-entry map.
    return new Event<>(new EventMetadata(id, new EventSource("server"), type, 1L, "1"), Map.of("k", "v"));
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 10 ms and fails the test once ten seconds pass without the condition holding.
    long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      assertThat(System.currentTimeMillis()).as("condition not met in time").isLessThan(deadline);
      Thread.sleep(10);
    }
  }
}
