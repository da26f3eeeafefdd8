package com.brisarix.client.cosmetics.cape;

import com.brisarix.client.cosmetics.cape.texture.CapeRevealMask;

import net.minecraft.class_2960;

/**
 * Read-only live data for cape previews: asset metadata, a GUI texture and a reveal mask.
 */
public interface CapePreviewSource {
	/** Texture size information for one cape. */
	int[] textureSize(class_2960 capeId);
	/** GUI texture for one cape. */
	class_2960 guiTexture(class_2960 capeId);
	/** The reveal mask for one cape. */
	CapeRevealMask revealMask(class_2960 capeId);

	/** Source backed by the live {@link CapeManager}. */
	static CapePreviewSource live() {
		// The manager is fetched on every call, so the source follows whatever CapeManager.get()
		// returns at that moment instead of holding one instance.
		return new CapePreviewSource() {
			@Override
			public int[] textureSize(class_2960 capeId) { return CapeManager.get().textureSize(capeId); }
			@Override
			public class_2960 guiTexture(class_2960 capeId) { return CapeManager.get().guiTexture(capeId); }
			@Override
			public CapeRevealMask revealMask(class_2960 capeId) { return CapeManager.get().revealMask(capeId); }
		};
	}
}
