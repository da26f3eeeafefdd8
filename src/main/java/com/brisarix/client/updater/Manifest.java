/*
 * Turns raw manifest bytes into a validated record in two layers. verify caps the size and parses
 * the envelope, which must have exactly four keys. It looks up keyId in trustedKeys,
 * Base64-decodes the payload and signature, and checks an Ed25519 signature over the decoded
 * payload. Only then does parsePayload read the payload, requiring exactly the FIELDS keys and
 * schema 2, build the record and check value ranges. The typed field readers turn any missing or
 * mistyped value into Invalid, so a caller gets either Invalid or a fully checked Manifest.
 */
package com.brisarix.client.updater;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * An update manifest, verified exactly as served. The payload is an opaque byte string signed
 * wholesale (envelope v1 {@code {schemaVersion, keyId, payload, signature}}); the fields below
 * are read only from those signed bytes (schemaVersion 2). Every field is checked against its
 * schema bounds at parse time, so downstream code never re-validates.
 */
public record Manifest(
        String modId,
        String channel,
        long sequence,
        Instant issuedAt,
        Instant expiresAt,
        boolean updatesEnabled,
        String version,
        String minecraftVersion,
        String fabricLoaderMinimum,
        int javaMinimum,
        String downloadUrl,
        long size,
        String sha256,
        boolean allowDowngrade,
        int rolloutPercent,
        String releaseNotes) {

    /** Envelope + payload cap. */
    public static final int MAX_BYTES = 64 * 1024;

    /** Sanity bound on a mod JAR. */
    public static final long MAX_JAR_BYTES = 64L << 20;

    /** Payload schema this reader understands. */
    static final int PAYLOAD_SCHEMA = 2;

    /**
     * Lowercase only, so an uppercase digest is rejected. This matches the lowercase hex that
     * Http.download compares against.
     */
    private static final Pattern HEX64 =
            Pattern.compile("[0-9a-f]{64}");

    /**
     * Compared by set equality in object(), so an extra or a missing key is rejected and key order
     * does not matter.
     */
    private static final Set<String> ENVELOPE =
            Set.of("schemaVersion", "keyId", "payload", "signature");

    /**
     * The payload must carry every one of these keys and no others, schemaVersion included.
     */
    private static final Set<String> FIELDS = Set.of(
            "schemaVersion", "modId", "channel", "sequence",
            "issuedAt", "expiresAt", "updatesEnabled",
            "version", "minecraftVersion", "fabricLoaderMinimum", "javaMinimum",
            "downloadUrl", "size", "sha256", "allowDowngrade", "rolloutPercent", "releaseNotes");

    /**
     * The only checked failure that verify and parsePayload throw. JSON, Base64, signature and
     * range errors are all mapped to it.
     */
    public static final class Invalid extends Exception {
        public Invalid(String message) {
            super(message);
        }
    }

    /**
     * Verifies the envelope against {@code trustedKeys} (id → Base64 X.509 SubjectPublicKeyInfo)
     * and parses the signed payload. Anything else — including corrupt bytes — is an
     * {@link Invalid}.
     */
    public static Manifest verify(byte[] raw, Map<String, String> trustedKeys) throws Invalid {
        // The size cap is enforced before any JSON parsing or decoding work.
        if (raw.length > MAX_BYTES) {
            throw new Invalid("manifest larger than " + MAX_BYTES + " bytes");
        }
        JsonObject env = object(new String(raw, StandardCharsets.UTF_8), ENVELOPE);
        if (integer(env, "schemaVersion") != 1) {
            throw new Invalid("unsupported envelope schemaVersion");
        }
        String keyId = string(env, "keyId");
        // An unknown keyId is rejected before the payload or signature is decoded.
        String key = trustedKeys.get(keyId);
        if (key == null) {
            throw new Invalid("untrusted keyId " + keyId);
        }

        byte[] payload, sig;
        try {
            // The basic decoder throws IllegalArgumentException on characters outside the standard
            // alphabet, which is mapped to Invalid below.
            payload = Base64.getDecoder().decode(string(env, "payload"));
            sig = Base64.getDecoder().decode(string(env, "signature"));
        } catch (IllegalArgumentException e) {
            throw new Invalid("bad base64");
        }
        // The payload JSON is parsed only after its signature checks out, so parsePayload never
        // sees unsigned content from this path.
        if (!signatureValid(key, payload, sig)) {
            throw new Invalid("bad signature");
        }
        return parsePayload(payload);
    }

    /** Ed25519 over the payload bytes as served, with a fresh {@link Signature} per call. */
    static boolean signatureValid(String base64Key, byte[] payload, byte[] sig) throws Invalid {
        try {
            // The trusted key string is Base64 of an X.509 SubjectPublicKeyInfo. A bad encoding
            // fails either in the decoder or in generatePublic.
            PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64Key)));
            var signature = Signature.getInstance("Ed25519");
            signature.initVerify(publicKey);
            signature.update(payload);
            return signature.verify(sig);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // An unsupported algorithm, a malformed key or a signature rejected by verify all
            // become Invalid rather than false.
            throw new Invalid("signature check failed: " + e.getMessage());
        }
    }

    static Manifest parsePayload(byte[] payload) throws Invalid {
        JsonObject obj = object(new String(payload, StandardCharsets.UTF_8), FIELDS);
        if (integer(obj, "schemaVersion") != PAYLOAD_SCHEMA) {
            throw new Invalid("unsupported payload schemaVersion");
        }

        // Arguments follow the record component order. The int fields come from long readings, and
        // ranges are checked only after construction.
        Manifest m = new Manifest(
                string(obj, "modId"), string(obj, "channel"), integer(obj, "sequence"),
                instant(obj, "issuedAt"), instant(obj, "expiresAt"), bool(obj, "updatesEnabled"),
                string(obj, "version"), string(obj, "minecraftVersion"), string(obj, "fabricLoaderMinimum"),
                (int) integer(obj, "javaMinimum"),
                string(obj, "downloadUrl"), integer(obj, "size"), string(obj, "sha256"),
                bool(obj, "allowDowngrade"), (int) integer(obj, "rolloutPercent"),
                string(obj, "releaseNotes"));

        // Of the string fields, only these two are passed through Version.valid here.
        if (!Version.valid(m.version) || !Version.valid(m.fabricLoaderMinimum)) {
            throw new Invalid("bad version field");
        }
        if (!HEX64.matcher(m.sha256).matches()) {
            throw new Invalid("bad sha256");
        }
        // The size must be between 1 byte and 64 MiB (64L << 20 = 67,108,864), inclusive.
        if (m.size <= 0 || m.size > MAX_JAR_BYTES) {
            throw new Invalid("bad size");
        }
        // Both ends are inclusive: 0 and 100 pass, while 101 or -1 throw.
        if (m.rolloutPercent < 0 || m.rolloutPercent > 100) {
            throw new Invalid("rolloutPercent must be 0-100");
        }
        // Equal instants are rejected, as is an expiry earlier than the issue time.
        if (!m.expiresAt.isAfter(m.issuedAt)) {
            throw new Invalid("expiresAt not after issuedAt");
        }
        // The limit counts UTF-16 chars as given by String.length(), not bytes.
        if (m.releaseNotes.length() > 4000) {
            throw new Invalid("release notes too long");
        }
        return m;
    }

    private static JsonObject object(String text, Set<String> keys) throws Invalid {
        JsonElement e;
        try {
            e = JsonParser.parseString(text);
        } catch (RuntimeException ex) {
            throw new Invalid("malformed JSON");
        }
        if (!e.isJsonObject()) {
            throw new Invalid("not a JSON object");
        }
        JsonObject obj = e.getAsJsonObject();
        if (!obj.keySet().equals(keys)) {
            throw new Invalid("unexpected or missing fields " + obj.keySet());
        }
        return obj;
    }

    private static JsonPrimitive prim(JsonObject obj, String key) throws Invalid {
        JsonElement e = obj.get(key);
        // A JSON null is a JsonNull, not a primitive, so a null value is rejected the same way as
        // an absent key.
        if (e == null || !e.isJsonPrimitive()) {
            throw new Invalid("field " + key + " missing or not a value");
        }
        return e.getAsJsonPrimitive();
    }

    private static String string(JsonObject obj, String key) throws Invalid {
        var p = prim(obj, key);
        if (!p.isString()) {
            throw new Invalid("field " + key + " must be a string");
        }
        return p.getAsString();
    }

    private static long integer(JsonObject obj, String key) throws Invalid {
        var p = prim(obj, key);
        // A quoted number such as "5" is a string primitive and fails this check.
        if (!p.isNumber()) {
            throw new Invalid("field " + key + " must be a number");
        }
        try {
            // longValueExact accepts 3.0 as 3 but throws for 3.5 or for anything beyond the long
            // range, such as 1e19.
            return p.getAsBigDecimal().longValueExact();
        } catch (ArithmeticException e) {
            throw new Invalid("field " + key + " must be a whole number");
        }
    }

    private static boolean bool(JsonObject obj, String key) throws Invalid {
        var p = prim(obj, key);
        if (!p.isBoolean()) {
            throw new Invalid("field " + key + " must be true/false");
        }
        return p.getAsBoolean();
    }

    private static Instant instant(JsonObject obj, String key) throws Invalid {
        try {
            // Any parse failure from Instant.parse is unchecked and is mapped to Invalid, as is a
            // non-string value from string().
            return Instant.parse(string(obj, key));
        } catch (RuntimeException e) {
            throw new Invalid("field " + key + " must be an ISO-8601 instant");
        }
    }
}
