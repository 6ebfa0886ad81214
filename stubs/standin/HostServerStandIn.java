// Stand-in for the host server that loads this module in its web or Compute Engine process; it does the host's part and
// no more: settings, the beans a host hands in, and events read from standard input, one JSON object a line.
package standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import okhttp3.OkHttpClient;

import org.melrovex.gessie.server.GessieEventsPublishingCodec;
import org.melrovex.gessie.server.GessieEventsPublishingParameters;
import org.melrovex.gessie.server.GessieMetadataSource;
import org.melrovex.gessie.server.GessieProperties;
import org.melrovex.gessie.server.telemetry.GessieTelemetryCeConfiguration;
import org.melrovex.gessie.server.telemetry.GessieTelemetryConstants;
import org.melrovex.gessie.server.telemetry.GessieTelemetryWebConfiguration;
import org.melrovex.sonarqube.events.api.Event;
import org.melrovex.sonarqube.events.api.ExecutingProcess;
import org.melrovex.sonarqube.events.api.TaskHandler;
import org.sonar.api.config.Configuration;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class HostServerStandIn {

  private HostServerStandIn() {
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2 || !args[0].matches("web|ce")) {
      System.err.println("usage: HostServerStandIn <web|ce> <properties file>");
      System.exit(2);
    }
    boolean web = args[0].equals("web");
    var file = new Properties();
    try (var reader = Files.newBufferedReader(Path.of(args[1]))) {
      file.load(reader);
    }
    Map<String, String> settings = new HashMap<>();
    GessieProperties.getPropertyDefinitions().stream().filter(definition -> definition.defaultValue() != null)
      .forEach(definition -> settings.put(definition.key(), definition.defaultValue()));
    file.stringPropertyNames().forEach(key -> settings.put(key, file.getProperty(key)));
    // Settings here are only the property definitions' defaults overlaid by the given properties
    // file, and a key outside both gives an empty Optional. Unlike the SonarQube server, nothing
    // is read from environment variables or from settings stored in the database.
    Configuration configuration = key -> Optional.ofNullable(settings.get(key));

    var objectMapper = new ObjectMapper();
    GessieEventsPublishingParameters parameters;
    if (web) {
      parameters = new GessieEventsPublishingParameters(
        file.getProperty("server.id"),
        Optional.ofNullable(file.getProperty("server.installationDate")).map(Long::valueOf).orElse(null),
        file.getProperty("server.version"),
        file.getProperty("server.edition"),
        file.getProperty("server.licenseType"),
        configuration.getBoolean(GessieTelemetryConstants.SONAR_TELEMETRY_ENABLE).orElse(false),
        configuration.get(GessieProperties.GESSIE_URL.getKey()).orElse(null),
        configuration.get(GessieProperties.GESSIE_API_KEY.getKey()).orElse(null));
      System.out.println(GessieEventsPublishingParameters.INTERNAL_PROPERTY_KEY + "="
        + GessieEventsPublishingCodec.toJson(objectMapper, parameters));
    } else {
      parameters = GessieEventsPublishingCodec.fromJson(objectMapper,
        settings.get(GessieEventsPublishingParameters.INTERNAL_PROPERTY_KEY));
      settings.put(GessieTelemetryConstants.SONAR_TELEMETRY_ENABLE, Boolean.toString(parameters.telemetryEnabled()));
      settings.compute(GessieProperties.GESSIE_URL.getKey(), (key, value) -> parameters.gessieUrl());
      settings.compute(GessieProperties.GESSIE_API_KEY.getKey(), (key, value) -> parameters.gessieApiKey());
    }

    var context = new AnnotationConfigApplicationContext();
    context.registerBean(Configuration.class, () -> configuration);
    // A plain OkHttpClient with library defaults is handed in, unlike the SonarQube server, whose
    // shared client carries its own proxy and user-agent settings.
    context.registerBean(OkHttpClient.class, () -> new OkHttpClient());
    context.registerBean(GessieMetadataSource.class, () -> new PublishedMetadata(parameters));
    context.register(web ? GessieTelemetryWebConfiguration.class : GessieTelemetryCeConfiguration.class);
    context.refresh();
    var process = web ? ExecutingProcess.WEB_SERVER : ExecutingProcess.COMPUTE_ENGINE;
    var handlers = context.getBeansOfType(TaskHandler.class).values().stream()
      .filter(handler -> handler.getServerExecutingProcess() == process).toList();
    var eventReader = objectMapper.readerFor(new TypeReference<Event<Object>>() {
    }).with(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES);
    handlers.forEach(handler -> System.out.println(handler.getClass().getSimpleName() + " handles events in " + process));

    var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = input.readLine()) != null) {
      if (line.isBlank()) {
        continue;
      }
      Event<Object> event;
      try {
        event = eventReader.readValue(line);
      } catch (JsonProcessingException e) {
        System.out.println("invalid event line skipped: " + e.getOriginalMessage());
        continue;
      }
      String eventType = event.metadata().eventType();
      boolean accepted = false;
      for (TaskHandler<Object> handler : handlers) {
        if (handler.supportsEventName(eventType)) {
          handler.handle(event);
          accepted = true;
        }
      }
      System.out.println((accepted ? "accepted " : "ignored ") + event.metadata().eventId() + " " + eventType);
    }
    context.close();
  }

  /**
   * Installation metadata answered from the publishing parameters.
   */
  private record PublishedMetadata(GessieEventsPublishingParameters parameters) implements GessieMetadataSource {
    @Override
    public String getId() {
      return parameters.id();
    }

    @Override
    public Optional<Long> getInstallationDate() {
      return Optional.ofNullable(parameters.installationDate());
    }

    @Override
    public String getVersion() {
      return parameters.version();
    }

    @Override
    public String getEdition() {
      return parameters.edition();
    }

    @Override
    public Optional<String> getLicenseType() {
      return Optional.ofNullable(parameters.licenseType());
    }
  }
}
