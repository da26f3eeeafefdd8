/*
 * Keeps per-cape preview textures: a static first.png drawn from bundled assets and, once
 * requested, the full animated atlas, decoded on a single daemon worker. The worker offers each
 * decoded image to the entry's PreviewLoadSlot. ready(), called from draw and modelTexture, takes
 * that image, uploads it and registers it under the entry's dynamic id. After that, draw picks
 * atlas cells by elapsed time and modelTexture copies the current frame into a 512 by 256 sheet.
 * retain evicts entries that are no longer visible, and close releases everything and stops the
 * worker.
 */
package com.brisarix.client.store;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class CapePreviewTextures implements AutoCloseable {
   private final Map<String, Entry> entries = new HashMap<>();
   private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task, "ARK cape preview");
      thread.setDaemon(true);
      return thread;
   });
   private boolean closed;
   /**
    * A static counter gives each instance its own number, which goes into its dynamic ids so that
    * two instances never register textures under the same id.
    */
   private static long generation;
   private final long instance = ++generation;
   private static final String ROOT = "textures/store/capes/";

   private CapePreviewTextures.Entry entry(String id) {
      // Only ids from LaunchCapeCatalog get an entry, so draw or modelTexture with any other id
      // throws IllegalArgumentException.
      if (!LaunchCapeCatalog.contains(id)) {
         throw new IllegalArgumentException("Unknown preview asset");
      } else {
         return new CapePreviewTextures.Entry(id);
      }
   }

   private void load(CapePreviewTextures.Entry entry) {
      String id = entry.id;
      // Storing the future marks the entry as loading, so ready() submits at most one load per
      // entry. A missing or invalid atlas therefore leaves the entry on its fallback for good.
      entry.task = this.worker.submit(() -> {
         class_1011 image = null;

         try (InputStream stream = CapePreviewTextures.class.getResourceAsStream("/assets/brisarix-client/textures/store/capes/" + id + "/atlas.png")) {
            if (stream == null) {
               return;
            }

            image = class_1011.method_4309(stream);
            // The atlas must match the 960 by 1536 layout in CapePreviewSpec. A mismatch or decode
            // failure is swallowed below, and the image is closed.
            if (image.method_4307() != 960 || image.method_4323() != 1536) {
               throw new IllegalArgumentException("Unexpected atlas dimensions");
            }

            entry.decoded.offer(image);
            // Clearing the local after the offer keeps finally from closing an image the slot now
            // holds.
            image = null;
         } catch (Exception ignored) {
         } finally {
            if (image != null) {
               image.close();
            }
         }
      });
   }

   public void retain(Set<String> visibleIds) {
      this.entries.entrySet().removeIf(item -> {
         if (visibleIds.contains(item.getKey())) {
            return false;
         } else {
            this.release(item.getValue());
            return true;
         }
      });
   }

   public void draw(class_332 context, String id, int x, int y, int w, int h, boolean animate) {
      if (!this.closed && w > 0 && h > 0) {
         CapePreviewTextures.Entry entry = this.ready(id, animate);
         if (entry.uploaded) {
            // Time is measured from the upload, so the animation starts at frame 0. Without
            // animate, the first cell is drawn.
            int frame = animate ? CapePreviewSpec.frame(System.nanoTime() - entry.started) : 0;
            context.method_25302(
               class_10799.field_56883,
               entry.dynamic,
               x,
               y,
               CapePreviewSpec.u(frame),
               CapePreviewSpec.v(frame),
               w,
               h,
               80,
               128,
               960,
               1536
            );
         } else {
            // Until the atlas is uploaded, the whole 80 by 128 first.png is scaled into the target
            // rectangle.
            context.method_25302(class_10799.field_56883, entry.fallback, x, y, 0.0F, 0.0F, w, h, 80, 128, 80, 128);
         }
      }
   }

   private CapePreviewTextures.Entry ready(String id, boolean animate) {
      CapePreviewTextures.Entry entry = this.entries.computeIfAbsent(id, this::entry);
      // A non-animated draw never starts a load.
      if (animate && entry.task == null) {
         this.load(entry);
      }

      class_1011 image = entry.decoded.take();
      // A taken image is uploaded here, and the try-with-resources closes it whether or not the
      // upload succeeds.
      if (image != null) {
         try (image) {
            class_1043 texture = new class_1043(entry.dynamic::toString, image.method_4307(), image.method_4323(), false);

            try {
               texture.method_4525().method_4317(image);
               texture.method_4524();
               class_310.method_1551().method_1531().method_4616(entry.dynamic, texture);
               entry.atlas = texture;
               entry.uploaded = true;
               entry.started = System.nanoTime();
            } catch (RuntimeException failure) {
               texture.close();
            }
         }
      }

      return entry;
   }

   public class_2960 modelTexture(String id, boolean animate) {
      if (this.closed) {
         return null;
      } else {
         // Always requests a load, even for a still model, because the model sheet is cut from the
         // atlas. Returns null until that upload has happened.
         CapePreviewTextures.Entry entry = this.ready(id, true);
         if (!entry.uploaded) {
            return null;
         } else {
            int frame = animate ? CapePreviewSpec.frame(System.nanoTime() - entry.started) : 0;
            // The model texture is created and registered once per entry, on first use.
            if (entry.model == null) {
               entry.model = new class_1043(entry.modelId::toString, 512, 256, true);
               class_310.method_1551().method_1531().method_4616(entry.modelId, entry.model);
            }

            // modelFrame starts at -1, so the first call always copies. Later calls copy only when
            // the frame changes, about every 83 ms while animating.
            if (entry.modelFrame != frame) {
               class_1011 from = entry.atlas.method_4525();
               class_1011 to = entry.model.method_4525();
               StoreCapeSheet.copyFrame(frame, (sx, sy, dx, dy, w, h, mirror) -> from.method_47594(to, sx, sy, dx, dy, w, h, mirror, false));
               entry.model.method_4524();
               entry.modelFrame = frame;
            }

            return entry.modelId;
         }
      }
   }

   /**
    * Closes the slot, interrupts any running decode and unregisters every id this entry may have
    * used. The fallback id is unregistered even if it was never drawn.
    */
   private void release(CapePreviewTextures.Entry entry) {
      entry.decoded.close();
      if (entry.task != null) {
         entry.task.cancel(true);
      }

      if (entry.uploaded) {
         class_310.method_1551().method_1531().method_4615(entry.dynamic);
      }

      if (entry.model != null) {
         class_310.method_1551().method_1531().method_4615(entry.modelId);
      }

      class_310.method_1551().method_1531().method_4615(entry.fallback);
   }

   @Override
   public void close() {
      // Repeated calls do nothing. shutdownNow interrupts a decode that is still running.
      if (!this.closed) {
         this.closed = true;
         this.entries.values().forEach(this::release);
         this.entries.clear();
         this.worker.shutdownNow();
      }
   }

   private final class Entry {
      final String id;
      final class_2960 fallback;
      final class_2960 dynamic;
      Future<?> task;
      final PreviewLoadSlot<class_1011> decoded = new PreviewLoadSlot<>();
      boolean uploaded;
      class_1043 atlas;
      class_1043 model;
      int modelFrame = -1;
      final class_2960 modelId;
      long started;

      Entry(String id) {
         this.id = id;
         this.fallback = class_2960.method_60655("brisarix-client", "textures/store/capes/" + id + "/first.png");
         this.dynamic = class_2960.method_60655("brisarix-client", "dynamic/ark_preview/" + CapePreviewTextures.this.instance + "/" + id);
         this.modelId = class_2960.method_60655("brisarix-client", "dynamic/ark_model/" + CapePreviewTextures.this.instance + "/" + id);
      }
   }
}
