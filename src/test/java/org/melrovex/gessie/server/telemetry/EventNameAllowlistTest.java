package org.melrovex.gessie.server.telemetry;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class EventNameAllowlistTest {

  private final EventNameAllowlistParser parser = new EventNameAllowlistParser(new ObjectMapper());
  private final EventNameAllowlist allowlist = new EventNameAllowlist();

  @Test
  void parser_skips_non_strings_and_rejects_invalid_names_or_too_many() throws IOException {
    assertThat(parser.parse("[\"A\", 1, {\"b\": 2}, null, \"B\"]")).containsExactlyInAnyOrder("A", "B");
    for (String invalid : List.of("[\"a.b\"]", "[\"a_b\"]", "[\" a\"]", "[\"\"]", "[\"a\\u0001\"]", "[\"" + "x".repeat(513) + "\"]")) {
      assertThatThrownBy(() -> parser.parse(invalid)).as(invalid).isInstanceOf(IOException.class);
    }
    String tooMany = IntStream.rangeClosed(0, EventNameAllowlistParser.MAX_EVENT_NAMES).mapToObj(i -> "\"E" + i + "\"")
      .toList().toString();
    assertThatThrownBy(() -> parser.parse(tooMany)).isInstanceOf(IOException.class);
    assertThatThrownBy(() -> parser.parse("[\"A\"] []")).isInstanceOf(IOException.class);
  }

  @Test
  void names_need_two_non_empty_segments_and_only_the_last_is_matched() {
    assertThat(allowlist.allows("Analytics.Anything")).isTrue();
    assertThat(allowlist.allows("x.y.Anything")).isTrue();
    for (String malformed : List.of("Anything", ".Anything", "Analytics.", "Analytics..Anything")) {
      assertThat(allowlist.allows(malformed)).as(malformed).isFalse();
    }
  }

  @Test
  void excluded_names_stay_excluded_and_server_started_stays_allowed_once_a_list_is_installed() {
    assertThat(allowlist.allows("Analytics.AnalysisFinished")).isFalse();

    allowlist.replaceAllowedEventNames(List.of("AnalysisFinished", "IssueFixed", "ProjectCreated"));
    assertThat(allowlist.allows("Analytics.AnalysisFinished")).isFalse();
    assertThat(allowlist.allows("Analytics.IssueFixed")).isFalse();
    assertThat(allowlist.allows("Analytics.ProjectCreated")).isTrue();
    assertThat(allowlist.allows("Analytics.ProjectDeleted")).isFalse();

    allowlist.replaceAllowedEventNames(List.of());
    assertThat(allowlist.allows("Analytics.ServerStarted")).isTrue();
    assertThat(allowlist.allows("Analytics.ProjectCreated")).isFalse();
  }
}
