package com.brisarix.client.store;

import com.brisarix.client.cosmetics.BrisarixCosmetics;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.remote.CapeService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_332;

/**
 * Turns a product card into its image: a hat drives a live {@link StorePlayerPreview}
 * ({@link HatProducts#hatId}), a preview asset draws from the {@link CommercePreviewTextures}
 * cache, and a cape otherwise falls back to a {@link LiveCapeThumbnail} drawn from its
 * {@link CapeDefinition}.
 */
public final class CosmeticThumbnails implements AutoCloseable {
  private final CommercePreviewTextures previews = new CommercePreviewTextures();
  /**
   * Preview keys used this frame. The set drops duplicates within a frame and keeps first-draw
   * order.
   */
  private final Set<String> drawn = new LinkedHashSet<>();
  /** One live preview re-targeted to whichever hat is drawn. */
  private final StorePlayerPreview hatShot = new StorePlayerPreview().productShot();

  /** Draws {@code p}'s thumbnail into the rectangle; blank space if nothing applies. */
  public void draw(class_332 c, CommerceView commerce, StoreProduct p,
      int x, int y, int w, int h) {
    // Hats always draw live through the shared preview.
    String hatId = HatProducts.hatId(p);
    // Hat cards return before recording any asset, so they keep no preview texture alive past
    // endFrame.
    if (hatId != null) {
      StorePlayerPreview.hatStudio(c, x, y, w, h);
      hatShot.hat(hatId);
      hatShot.draw(c, p, null, x, y, w, h, false, null, false, false, null, null, 0.0);
      return;
    }
    // Record the asset before its state is read: endFrame's retain evicts every other key.
    String shown = commerce.previewAsset(p.id());
    if (!shown.isEmpty()) drawn.add(shown);
    boolean capeCard = p.kind() == StoreProduct.Kind.CAPE;
    CapeDefinition layered = capeCard
        ? CapeManager.get().registry().getOrNone(p.id()) : null;
    // A local cape definition counts only when it exists and is not the none cape.
    boolean havePrev = layered != null && !layered.isNone();
    boolean previewFailed = !shown.isEmpty()
        && previews.state(shown) == CommercePreviewTextures.Load.FAILED;
    // Ask the cape service for the cape only when its preview failed and no local definition exists.
    CapeService service = BrisarixCosmetics.capeService();
    if (capeCard && previewFailed && !havePrev && service != null) service.want(p.id());
    // Prefer the preview image; otherwise draw a loaded cape live.
    String img = CommercePreviewTextures.drawn(shown,
        previewFailed ? CommercePreviewTextures.Load.FAILED : CommercePreviewTextures.Load.READY,
        havePrev);
    // With no usable image and no local definition, the rectangle stays blank.
    if (!img.isEmpty()) previews.draw(c, img, x, y, w, h);
    else if (havePrev) LiveCapeThumbnail.draw(c, layered, x, y, w, h);
  }

  /** Keeps the previews drawn this frame and drops the rest. */
  public void endFrame() {
    // The keys are passed as a copy, and the set is cleared only after retain has them.
    previews.retain(new ArrayList<>(drawn));
    drawn.clear();
  }
  @Override public void close() { previews.close(); }
}
