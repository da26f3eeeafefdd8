package com.brisarix.client.modules.visual;

import java.util.List;

/** Pure geometry/alpha policy for vanilla's two-layer first-person fire overlay. */
public final class FireOverlayComposition
{
	/**
	 * The two layers sit 0.24 either side of the centre, and the right-hand one is mirrored.
	 */
	public record Layer(float horizontalOffset, boolean mirrored, float verticalOffset, float opacity)
	{
	}

	private FireOverlayComposition()
	{
	}

	/**
	 * Returns one normal vanilla layer and one mirrored layer, with the
	 * vertical offset clamped to [-0.75, 0.75] and the opacity to [0, 1].
	 */
	public static List<Layer> layers(float verticalOffset, float opacity)
	{
		float alpha = Math.max(0.0F, Math.min(1.0F, opacity));
		float height = Math.max(-0.75F, Math.min(0.75F, verticalOffset));
		return List.of(
			new Layer(-0.24F, false, height, alpha),
			new Layer(0.24F, true, height, alpha));
	}

	/** Applies the vertical offset to a vanilla Y coordinate only. */
	public static float adjustedY(float vanillaY, float verticalOffset)
	{
		// Both layers share one clamped offset, so the first layer is enough. An offset of -1.0
		// adds -0.75.
		return vanillaY + layers(verticalOffset, 1.0F).get(0).verticalOffset;
	}

	/** Applies Fire Opacity by scaling vanilla's original alpha. */
	public static float adjustedAlpha(float vanillaAlpha, float opacity)
	{
		// The opacity is clamped first, so 1.5 leaves the vanilla alpha unchanged and -0.2 gives
		// zero.
		return vanillaAlpha * layers(0.0F, opacity).get(0).opacity;
	}
}
