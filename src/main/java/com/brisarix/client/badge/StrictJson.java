/*
 * Parses JSON text from outside the program into a Gson tree under strict rules and reads typed
 * members back out of it, turning every failure into IllegalArgumentException. object opens a
 * reader through reader(), requires an object at the top, and builds the tree with readObject and
 * read. These two call each other, carrying a depth count and refusing repeated names. object then
 * requires the end of the document. The accessors string, wholeNumber and bool take required
 * members from that tree. Numbers are kept as the text that was sent, which lets wholeNumber check
 * their exact form.
 */
package com.brisarix.client.badge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.internal.LazilyParsedNumber;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

/**
 * Strict JSON for bodies that come off the network or out of a file.
 *
 * <p>Every failure, whether bad syntax, a wrong type, a missing member or a repeated name, is thrown as an
 * {@link IllegalArgumentException}, so callers need to catch only that one type.
 */
public final class StrictJson {
  /** Nesting deeper than this is refused before it can exhaust the stack. */
  private static final int MAX_DEPTH = 64;

  /** An optional minus and plain digits: no fraction, no exponent, no leading zeros. */
  private static final Pattern WHOLE = Pattern.compile("-?(0|[1-9][0-9]*)");

  /**
   * Holds only static methods, so no instance is ever made.
   */
  private StrictJson() {}

  /** A reader in strict mode: no comments, no unquoted names or strings, no NaN. */
  public static JsonReader reader(String text) {
    // Null is refused here so that it fails with the same exception type as any other bad input,
    // not from inside StringReader.
    if (text == null) throw new IllegalArgumentException("no JSON text");
    JsonReader reader = new JsonReader(new StringReader(text));
    reader.setStrictness(Strictness.STRICT);
    // The caller owns the returned reader and must close it; object does so through
    // try-with-resources.
    return reader;
  }

  /**
   * Exactly one JSON object and nothing after it. A name repeated in any object of the document rejects it,
   * since Gson alone would silently keep the last value.
   */
  public static JsonObject object(String text) {
    // An IllegalArgumentException thrown inside, such as a repeated name or too much nesting, is
    // neither of the caught types and reaches the caller unchanged, after the reader is closed.
    try (JsonReader reader = reader(text)) {
      // A top-level array, string, number or literal stops here, before any tree is built.
      if (reader.peek() != JsonToken.BEGIN_OBJECT) throw new IllegalArgumentException("not a JSON object");
      // The root object counts as depth 0, and its member values as depth 1.
      JsonObject root = readObject(reader, 0);
      // A second top-level value, as in {}{}, is refused, so the first object is never returned
      // with more data after it.
      if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("data after the object");
      return root;
    } catch (IOException | IllegalStateException e) {
      // MalformedJsonException is an IOException; a token of the wrong kind is an
      // IllegalStateException.
      throw new IllegalArgumentException("malformed JSON", e);
    }
  }

  /** The member, which must be present and a JSON string. */
  public static String string(JsonObject object, String name) {
    JsonElement value = object.get(name);
    // An absent member gives null from get, and JSON null is not a primitive, so both fail like a
    // number does: {"id": 5} gives "'id' must be a string".
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
      throw new IllegalArgumentException("'" + name + "' must be a string");
    }
    return value.getAsString();
  }

  /**
   * The member, which must be present and an integral JSON number that fits a long. A fraction or an exponent
   * is refused even when its value is whole; range checks are left to the caller.
   */
  public static long wholeNumber(JsonObject object, String name) {
    JsonElement value = object.get(name);
    // getAsString returns the number text kept by read, so 1.0, 1e3 and 007 all fail the pattern
    // even though their values are whole.
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
        || !WHOLE.matcher(value.getAsString()).matches()) {
      throw new IllegalArgumentException("'" + name + "' must be a whole number");
    }
    try {
      // Text that matches WHOLE can still exceed a long, such as 9223372036854775808, and
      // parseLong then throws.
      return Long.parseLong(value.getAsString());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("'" + name + "' is out of range", e);
    }
  }

  /** The member, which must be present and a JSON boolean. */
  public static boolean bool(JsonObject object, String name) {
    JsonElement value = object.get(name);
    // The string "true" is refused, because only a JSON boolean literal passes isBoolean.
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
      throw new IllegalArgumentException("'" + name + "' must be true or false");
    }
    return value.getAsBoolean();
  }

  /**
   * depth is the depth of this object itself, and each member value is read one level deeper,
   * where read applies the limit.
   */
  private static JsonObject readObject(JsonReader reader, int depth) throws IOException {
    JsonObject object = new JsonObject();
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      // The check is made per object, so the same name in two sibling objects is allowed, while
      // {"a":1,"a":2} is refused at the second "a".
      if (object.has(name)) throw new IllegalArgumentException("repeated member '" + name + "'");
      object.add(name, read(reader, depth + 1));
    }
    reader.endObject();
    return object;
  }

  private static JsonElement read(JsonReader reader, int depth) throws IOException {
    // The check comes before any recursion, so a chain of 65 nested arrays inside the root reaches
    // depth 65 and stops. The stack therefore never grows past about 65 levels of read.
    if (depth > MAX_DEPTH) throw new IllegalArgumentException("JSON nested too deeply");
    return switch (reader.peek()) {
      case BEGIN_OBJECT -> readObject(reader, depth);
      case BEGIN_ARRAY -> {
        JsonArray array = new JsonArray();
        reader.beginArray();
        while (reader.hasNext()) array.add(read(reader, depth + 1));
        reader.endArray();
        yield array;
      }
      case STRING -> new JsonPrimitive(reader.nextString());
      // Kept as the text that was sent, so callers can check its exact form and no precision is
      // lost on the way.
      case NUMBER -> new JsonPrimitive(new LazilyParsedNumber(reader.nextString()));
      case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
      case NULL -> {
        reader.nextNull();
        yield JsonNull.INSTANCE;
      }
      // Names and end tokens cannot begin a value, so they are refused rather than skipped.
      default -> throw new IllegalArgumentException("unexpected " + reader.peek());
    };
  }
}
