/*
 * Turns a JSON cape package into a CapeDefinition plus an in-memory map of PNG bytes and generated
 * .mcmeta files keyed by resource id, with a flag for shield packages. parse validates the
 * manifest through CapeManifest, then decodes and size-checks each data-URI texture and adds
 * per-cape and per-texture animation metadata. It then confirms that every file the manifest lists
 * is present and, when the manifest names a model, attaches it through ModelCape. Each rejection
 * is an IllegalArgumentException, and size limits throw its TooLarge subtype.
 */
package com.brisarix.client.store;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.badge.StrictJson;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.external.CapeManifest;
import com.brisarix.client.cosmetics.cape.model.ModelCape;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;

/**
 * close has nothing to free, and the files map is the unmodifiable copy made by Map.copyOf.
 */
record CommerceCapePackage(CapeDefinition cape, Map<class_2960, byte[]> files, boolean shield) implements AutoCloseable {
   @Override
   public void close() {
   }

   /**
    * Extends IllegalArgumentException, so catching that exception also catches size failures.
    */
   static final class TooLarge extends IllegalArgumentException {
      TooLarge(String message) {
         super(message);
      }
   }

   static CommerceCapePackage parse(String id, String body) {
      // Caps the whole body at 33554432 characters before any JSON is parsed.
      if (body.length() > 33554432) {
         throw new CommerceCapePackage.TooLarge("Large preview");
      } else {
         JsonObject root = StrictJson.object(body);
         // The deep copy lets the type key be removed without altering root.
         JsonObject manifest = root.getAsJsonObject("manifest").deepCopy();
         // Only a type of exactly "shield" sets the flag. That key is stripped, so
         // CapeManifest.parse receives the manifest without it, while any other type stays in.
         boolean shield = manifest.has("type") && manifest.get("type").getAsString().equals("shield");
         if (shield) {
            manifest.remove("type");
         }

         CapeManifest.Result parsed = CapeManifest.parse(id, manifest.toString());
         // A single reported problem rejects the whole package.
         if (!parsed.problems().isEmpty()) {
            throw new IllegalArgumentException("Invalid cape manifest");
         } else {
            JsonObject textures = root.getAsJsonObject("textures");
            if (textures.size() > 36) {
               throw new IllegalArgumentException("Too many textures");
            } else {
               HashMap<class_2960, byte[]> files = new HashMap<>();
               long total = 0L;
               long pixels = 0L;

               for (Map.Entry<String, JsonElement> entry : textures.entrySet()) {
                  // Checks run in order: name, encoding, PNG header, size. The first failure
                  // throws, so one bad texture rejects the package.
                  if (CapeManifest.isValidFileName(entry.getKey()) && entry.getKey().endsWith(".png")) {
                     String encoded = entry.getValue().getAsString();
                     if (encoded.startsWith("data:image/png;base64,") && encoded.length() <= 12582912) {
                        // Base64 decoding throws IllegalArgumentException on malformed input,
                        // which also rejects the package.
                        byte[] bytes = Base64.getDecoder().decode(encoded.substring("data:image/png;base64,".length()));
                        // PNG signature followed by an IHDR chunk holding width and height
                        if (bytes.length >= 24
                           && bytes.length <= 8388608
                           && ByteBuffer.wrap(bytes).getLong() == -8552249625308161526L
                           && ByteBuffer.wrap(bytes, 12, 4).getInt() == 1229472850) {
                           int w = ByteBuffer.wrap(bytes, 16, 4).getInt();
                           int h = ByteBuffer.wrap(bytes, 20, 4).getInt();
                           // Limits per image are 4096 wide, 16384 high and 4194304 pixels, so
                           // 2048 by 2048 passes while 4096 by 1025 fails. Negative header values
                           // fail the lower bound.
                           if (w < 1 || h < 1 || w > 4096 || h > 16384 || (long)w * h > 4194304L) {
                              throw new CommerceCapePackage.TooLarge("Large image");
                           }

                           total += bytes.length;
                           pixels += (long)w * h;
                           // These are running totals across textures: three 2048 by 2048 images
                           // reach exactly 12582912 pixels and pass, while a fourth image of any
                           // size fails.
                           if (total > 25165824L || pixels > 12582912L) {
                              throw new CommerceCapePackage.TooLarge("Large package");
                           }

                           files.put(CapeManifest.textureId(id, entry.getKey()), bytes);
                           continue;
                        }

                        throw new IllegalArgumentException("Invalid PNG");
                     }

                     throw new IllegalArgumentException("Invalid image encoding");
                  }

                  throw new IllegalArgumentException("Invalid texture name");
               }

               if (root.has("animation") && !root.get("animation").isJsonNull()) {
                  // The raw animation value is wrapped as an animation object and stored as the
                  // .mcmeta of the manifest's cape texture.
                  String animation = "{\"animation\":" + root.get("animation").toString() + "}";
                  if (animation.length() > 65536) {
                     throw new IllegalArgumentException("Large animation");
                  }

                  files.put(
                     class_2960.method_60655(
                        parsed.cape().texture().method_12836(), parsed.cape().texture().method_12832() + ".mcmeta"
                     ),
                     animation.getBytes(StandardCharsets.UTF_8)
                  );
               }

               if (root.has("animations") && !root.get("animations").isJsonNull()) {
                  JsonObject animations = root.getAsJsonObject("animations");
                  if (animations.size() > 36) {
                     throw new IllegalArgumentException("Too many animations");
                  }

                  long metadataBytes = 0L;

                  for (Map.Entry<String, JsonElement> animation : animations.entrySet()) {
                     String name = animation.getKey();
                     // Each per-texture animation must name a PNG that is present in this
                     // package's textures.
                     if (!CapeManifest.isValidFileName(name) || !name.endsWith(".png") || !textures.has(name)) {
                        throw new IllegalArgumentException("Invalid animation texture");
                     }

                     String metadata = "{\"animation\":" + animation.getValue().toString() + "}";
                     // Lengths are counted in characters, both per entry (65536) and summed over
                     // all entries (262144).
                     metadataBytes += metadata.length();
                     if (metadata.length() > 65536 || metadataBytes > 262144L) {
                        throw new IllegalArgumentException("Large animation metadata");
                     }

                     class_2960 texture = CapeManifest.textureId(id, name);
                     files.put(texture.method_45136(texture.method_12832() + ".mcmeta"), metadata.getBytes(StandardCharsets.UTF_8));
                  }
               }

               // Every file the manifest lists must have been supplied as a texture. Extra
               // textures are allowed.
               for (String name : parsed.files()) {
                  if (!files.containsKey(CapeManifest.textureId(id, name))) {
                     throw new IllegalArgumentException("Missing package texture");
                  }
               }

               CapeDefinition cape = parsed.cape();
               if (parsed.model() != null) {
                  // A model named in the manifest requires a primitive model field at the root.
                  if (!root.has("model") || !root.get("model").isJsonPrimitive()) {
                     throw new IllegalArgumentException("Missing model");
                  }

                  byte[] model = root.get("model").getAsString().getBytes(StandardCharsets.UTF_8);
                  // The resolver returns the model text for the model's own name and package
                  // texture bytes for any other name, or null when that name is absent.
                  ModelCape.Attached attached = ModelCape.attach(cape, parsed.model(), "external/" + id, name -> name.equals(parsed.model()) ? model : files.get(CapeManifest.textureId(id, name)));
                  // A null cape from attach means the model could not be attached.
                  if (attached.cape() == null) {
                     throw new IllegalArgumentException("Invalid cape model");
                  }

                  cape = attached.cape();
               }

               return new CommerceCapePackage(cape, Map.copyOf(files), shield);
            }
         }
      }
   }
}
