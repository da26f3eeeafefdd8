/*
 * Builds the PlayerCapeState that menu and inventory previews render from, reusing one state
 * object so each prepare call overwrites the previous one. prepareLive binds an equipped cape's
 * textures through a CapePreviewSource, writes a straight pose, steps motion and particles to the
 * given time, then adds the glow layers that are strong enough and whose textures the source
 * reports as loaded. prepare binds a bare texture under a synthetic definition that is rebuilt
 * only when the texture changes.
 */
package com.brisarix.client.cosmetics.cape;

import com.brisarix.client.cosmetics.cape.render.CapeParallaxRenderer;
import com.brisarix.client.cosmetics.cape.texture.CapeDamageCycle;
import com.brisarix.client.cosmetics.cape.texture.CapeRevealMask;

import java.util.UUID;

import net.minecraft.class_2960;

/** State objects reused by the ordinary cape renderer in menu and inventory previews. */
public final class StoreCapePreviewState
{
	private final PlayerCapeState capeState = new PlayerCapeState(new UUID(0L, 0L));
	/**
	 * Rebuilt only when the requested texture differs, so a later prepare call with a new
	 * preparationId but the same texture keeps the earlier id.
	 */
	private CapeDefinition virtualDefinition;

	/** Prepares a live equipped cape against the live preview source. */
	public PlayerCapeState prepareLive(final CapeDefinition equippedCape, final double seconds)
	{
		return prepareLive(equippedCape, seconds, CapePreviewSource.live());
	}

	/** Prepares one equipped cape against the given preview source. */
	public PlayerCapeState prepareLive(final CapeDefinition equippedCape, final double seconds,
		final CapePreviewSource source)
	{
		this.capeState.bind(-1, equippedCape, source.guiTexture(equippedCape.texture()), 0);
		this.capeState.bindTextureLookup(source::guiTexture);
		// A model lookup is bound only when the cape has a model; it returns null for any id whose
		// size the source cannot report.
		this.capeState.bindModel(equippedCape.model() == null ? null : id ->
		{
			return source.textureSize(id) == null ? null : source.guiTexture(id);
		});
		CapeSkeleton.writeStraightPose(this.capeState.mesh().joints(), 0.14F, 0.0F);
		this.capeState.mesh().setTime(seconds);
		this.capeState.stepMotion(seconds, Double.NaN, 0.0D, 0.0D, 0.0F, 0.0F);

		final CapeHemParticles.Flame flame = equippedCape.particles() == null ? null
			: equippedCape.particles().flame();
		// The flame gets a texture only when it is defined and the source reports its size;
		// otherwise stepParticles receives null for both texture and size.
		final boolean flameAvailable = flame != null
			&& source.textureSize(flame.texture()) != null;
		this.capeState.stepParticles(seconds, 0.0D,
			flameAvailable ? source.guiTexture(flame.texture()) : null,
			flameAvailable ? source.textureSize(flame.texture()) : null);

		final float[] parallaxViews = CapeParallaxRenderer.surfaceViews(equippedCape,
			source::guiTexture);
		// Without parallax views both surface values are NaN.
		this.capeState.surfaceViews(
			parallaxViews == null ? Float.NaN : parallaxViews[0],
			parallaxViews == null ? Float.NaN : parallaxViews[1]);
		for(final CapeGlowLayer layer : equippedCape.glowLayers())
		{
			final float glow = layer.pulse().intensity(seconds)
				* layer.mapping().strength(seconds);
			// Layers giving 0.02 or less are skipped, e.g. pulse 0.1 times strength 0.15 gives
			// 0.015; parallax layers are also skipped until their base and tile textures are all
			// loaded.
			if(glow <= 0.02F || (layer.mapping().isParallax()
				&& !parallaxLoaded(layer, source)))
				continue;
			if(layer.reveal() == null)
			{
				this.capeState.addGlow(source.guiTexture(layer.texture()), glow,
					layer.mapping(), seconds, 1.0F, layer.lit());
			}else
			{
				final CapeRevealMask mask = source.revealMask(layer.reveal().mask());
				// Reveal layers are timed by the cloth's elapsed animation time rather than raw
				// seconds, and are skipped while the mask is missing or the cycle is INTACT.
				final double cloth = this.capeState.animationElapsed(seconds);
				if(mask == null || layer.reveal().cycle().phase(cloth)
					== CapeDamageCycle.Phase.INTACT)
					continue;
				this.capeState.addGlow(source.guiTexture(layer.texture()), glow,
					layer.mapping(), seconds, 1.0F, layer.reveal(), mask, cloth);
			}
		}

		return this.capeState;
	}

	/**
	 * True only when the layer texture and every tile texture report a size; with no tiles only
	 * the layer texture is checked.
	 */
	private static boolean parallaxLoaded(final CapeGlowLayer layer,
		final CapePreviewSource source)
	{
		if(source.textureSize(layer.texture()) == null)
			return false;
		for(final CapeParallaxLayer.Tile tile : layer.mapping().parallax().tiles())
		{
			if(source.textureSize(tile.texture()) == null)
				return false;
		}
		return true;
	}

	/** Prepares one cape state and binds it to an arbitrary texture. */
	public PlayerCapeState prepare(final String preparationId, final class_2960 guiTexture)
	{
		if(this.virtualDefinition == null
			|| !this.virtualDefinition.texture().equals(guiTexture))
		{
			this.virtualDefinition = new CapeDefinition("store_preview_" + preparationId,
				"Store preview", guiTexture);
		}
		this.capeState.bind(-1, this.virtualDefinition, guiTexture, 0);
		// Unlike prepareLive, nothing is stepped and no glow is added; only the straight pose is
		// written.
		CapeSkeleton.writeStraightPose(this.capeState.mesh().joints(), 0.14F, 0.0F);
		return this.capeState;
	}
}
