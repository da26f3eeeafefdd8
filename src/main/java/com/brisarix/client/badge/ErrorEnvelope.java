package com.brisarix.client.badge;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads the identifier out of an error body.
 *
 * <p>The body comes off the network, so only a well-formed {@code error} code is trusted. A body that is valid
 * JSON but whose {@code error} does not match the code pattern is treated as having no code.
 */
public final class ErrorEnvelope {
  static final int MAX_BYTES = 4 * 1024;
  private static final int MAX_DEPTH = 8;
  private static final Pattern CODE = Pattern.compile("[a-z][a-z_]{0,39}");

  private ErrorEnvelope() {}

  /** The code from a valid envelope, or empty for anything malformed. */
  public static Optional<String> code(String body) {
    // The limit applies to the string's length and is checked before any parsing.
    if (body == null || body.isEmpty() || body.length() > MAX_BYTES) return Optional.empty();
    try (JsonReader reader = StrictJson.reader(body)) {
      if (reader.peek() != JsonToken.BEGIN_OBJECT) return Optional.empty();
      reader.beginObject();
      Set<String> names = new HashSet<>();
      String code = null;
      boolean ok = true;
      while (reader.hasNext()) {
        String name = reader.nextName();
        // A repeated member name rejects the whole envelope, but reading goes on so the rest of
        // the document is still checked.
        if (!names.add(name)) ok = false;
        if ("error".equals(name) && reader.peek() == JsonToken.STRING) code = reader.nextString();
        else {
          // An "error" member that is not a string rejects the envelope.
          if ("error".equals(name)) ok = false;
          skip(reader, 0);
        }
      }
      reader.endObject();
      // Anything after the closing brace rejects the body.
      if (reader.peek() != JsonToken.END_DOCUMENT) return Optional.empty();
      return ok && code != null && CODE.matcher(code).matches() ? Optional.of(code) : Optional.empty();
    } catch (IOException | IllegalStateException | IllegalArgumentException e) {
      return Optional.empty();
    }
  }

  /** Whether the body's code is one of {@code allowed}. */
  public static boolean is(String body, Set<String> allowed) {
    return code(body).filter(allowed::contains).isPresent();
  }

  /** What ends up in the logs; the known code at most, never the body. */
  public static String forLog(String body) {
    return code(body).orElse("-");
  }

  /**
   * Consumes one value while still checking it. Nesting deeper than MAX_DEPTH, or a repeated name
   * in a nested object, throws.
   */
  private static void skip(JsonReader reader, int depth) throws IOException {
    if (depth > MAX_DEPTH) throw new IllegalStateException("too deep");
    switch (reader.peek()) {
      case BEGIN_OBJECT -> {
        reader.beginObject();
        Set<String> seen = new HashSet<>();
        while (reader.hasNext()) {
          if (!seen.add(reader.nextName())) throw new IllegalStateException("duplicate member");
          skip(reader, depth + 1);
        }
        reader.endObject();
      }
      case BEGIN_ARRAY -> {
        reader.beginArray();
        while (reader.hasNext()) skip(reader, depth + 1);
        reader.endArray();
      }
      case STRING -> reader.nextString();
      // The number is read as a string, so no range or precision limit can make it fail.
      case NUMBER -> reader.nextString();
      case BOOLEAN -> reader.nextBoolean();
      case NULL -> reader.nextNull();
      default -> throw new IllegalStateException("unexpected token");
    }
  }
}
