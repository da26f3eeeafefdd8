/*
 * Draws up to two items that the render state carries under PoseBridge keys: a planted item at a
 * fixed offset, and a back item placed against one part of the context model. While the DUST value
 * is above zero, the back item is replaced by its texture drawn pixel by pixel, with pixels
 * breaking into amber motes as the value rises. The texture's opaque pixels are read once into a
 * static Texels cache that every instance shares.
 */
package com.brisarix.client.gui.title;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.gui.title.rig.PoseBridge;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.minecraft.class_10055;
import net.minecraft.class_1011;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_7833;
import net.minecraft.class_9848;

public final class BackWeaponFeatureRenderer extends class_3887<class_10055, class_591> {
	private static final class_2960 TEXTURE = class_2960.method_60655("brisarix-client", "textures/item/soul_piercer.png");
	private static final int AMBER = 0xFFFFA238;
	/**
	 * Null until the first frame with dust above zero. Once loaded it is never replaced, so a
	 * failed load stays cached as a zero-width record.
	 */
	private static Texels texels;

	public BackWeaponFeatureRenderer(class_3883<class_10055, class_591> context) {
		super(context);
	}

	@Override
	public void method_4199(
			class_4587 matrices,
			class_11659 queue,
			int light,
			class_10055 state,
			float limbAngle,
			float limbDistance
	) {
		class_10444 planted = state.getData(PoseBridge.PLANTED);
		// The planted item has its own check and is drawn whether or not there is a back item.
		if (planted != null && !planted.method_65606()) {
			matrices.method_22903();
			// Offsets in sixteenths: -9/16 sideways, 0.62 up, -3/16 deep.
			matrices.method_46416(-9.0F / 16.0F, 0.62F, -3.0F / 16.0F);
			matrices.method_22907(class_7833.field_40718.rotationDegrees(225.0F));
			matrices.method_22905(1.4F, 1.4F, 1.4F);
			planted.method_65604(matrices, queue, light, class_4608.field_21444, state.field_61821);
			matrices.method_22909();
		}
		class_10444 item = state.getData(PoseBridge.BACK);
		if (item == null || item.method_65606()) return;
		matrices.method_22903();
		// The transform of the model's field_3391 part is applied first, so the offsets below are
		// relative to that part and follow its pose.
		method_17165().field_3391.method_22703(matrices);
		matrices.method_46416(0.0F, 0.3125F, 0.2F);
		matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
		matrices.method_22905(1.35F, 1.35F, 1.35F);
		Float dust = state.getData(PoseBridge.DUST);
		// A null or non-positive dust value, or a texture that failed to load, falls back to
		// drawing the whole item.
		Texels crumble = dust == null || dust <= 0.0F ? null : texels();
		if (crumble == null) item.method_65604(matrices, queue, light, class_4608.field_21444, state.field_61821);
		else {
			// Unboxes the dust value once into a plain float for the lambda to capture.
			float progress = dust;
			queue.method_73483(matrices, class_12249.method_76000(TEXTURE), (entry, consumer) -> crumble.draw(entry, consumer, light, progress));
		}
		matrices.method_22909();
	}

	private static Texels texels() {
		if (texels == null) texels = Texels.load();
		// A failed load is cached, so an unreadable texture is not retried every frame.
		return texels.width == 0 ? null : texels;
	}

	/**
	 * The opaque pixels of the spear texture, read once, plus the texture coordinates of the brightest one, which the
	 * ash motes are coloured from.
	 */
	private record Texels(int width, int height, int[] xs, int[] ys, int[] colors, float brightU, float brightV) {
		static Texels load() {
			// Both the stream and the image are closed when the block exits, including when an
			// exception is thrown.
			try (InputStream stream = class_310.method_1551().method_1478().open(TEXTURE); class_1011 image = class_1011.method_4309(stream)) {
				int width = image.method_4307();
				int height = image.method_4323();
				int count = 0;
				int brightest = -1;
				int brightness = -1;
				// Sized for every pixel being opaque, then trimmed to count below.
				int[] xs = new int[width * height];
				int[] ys = new int[width * height];
				int[] colors = new int[width * height];
				for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
					int pixel = image.method_61940(x, y);
					// Pixels with alpha under 128 are skipped, so faint edge pixels are never
					// drawn or crumbled.
					if (class_9848.method_61320(pixel) < 128) continue;
					xs[count] = x;
					ys[count] = y;
					colors[count] = pixel;
					// Brightness is the sum of red, green and blue, from 0 to 765. Because the
					// test is strict, a tie keeps the first pixel in row order.
					int level = class_9848.method_61327(pixel) + class_9848.method_61329(pixel) + class_9848.method_61331(pixel);
					if (level > brightness) {
						brightness = level;
						brightest = count;
					}
					count++;
				}
				// With no opaque pixels, brightest stays -1 and the index throws, which the catch
				// turns into the empty record.
				return new Texels(width, height, Arrays.copyOf(xs, count), Arrays.copyOf(ys, count), colors, (xs[brightest] + 0.5F) / width, (ys[brightest] + 0.5F) / height);
			} catch (IOException | RuntimeException e) {
				BrisarixClient.LOGGER.warn("Title spear texture unreadable; it won't crumble", e);
				return new Texels(0, 0, new int[0], new int[0], new int[0], 0.0F, 0.0F);
			}
		}

		void draw(class_4587.class_4665 entry, class_4588 consumer, int light, float progress) {
			for (int i = 0; i < xs.length; i++) {
				int x = xs[i];
				int y = ys[i];
				// Crumble order: a diagonal sweep across the sprite mixed with stable per-pixel noise.
				float n1 = hash(x, y, 1);
				// The diagonal term is 1 at the bottom-left pixel and 0 at the top-right. On a
				// 16x16 texture, x=0,y=15 gives 1-0/30 = 1, so the top-right crumbles first.
				float order = 0.75F * (1.0F - (float) (x + (height - 1 - y)) / (width + height - 2)) + 0.25F * n1;
				// A 0..1 ramp per pixel. With order 0.5, q leaves 0 at progress 0.37 and reaches 1
				// at about 0.63. At progress 1, (1.35-1)/0.35 = 1 even for order 1, so every pixel
				// is gone.
				float q = Math.min(1.0F, Math.max(0.0F, (progress * 1.35F - order) / 0.35F));
				if (q >= 1.0F) continue;
				// The sprite is a unit square centred on the origin. Rows are flipped so image row
				// 0 ends up at the top, and y0 is the pixel's bottom edge.
				float x0 = (float) x / width - 0.5F;
				float y0 = 0.5F - (y + 1.0F) / height;
				float size = 1.0F / width;
				float u = (x + 0.5F) / width;
				float v = (y + 0.5F) / height;
				// Written as a negation so that a NaN q is also drawn as an intact pixel.
				if (!(q > 0.0F)) {
					quad(entry, consumer, x0, y0, 0.0F, size, u, v, -1, light);
					continue;
				}
				// A crumbling pixel becomes three fading amber motes that drift up and apart.
				int amber = class_9848.method_61330((int) (255.0F * (1.0F - q * q)), AMBER);
				for (int k = 0; k < 3; k++) {
					float m1 = hash(x, y, 4 + k);
					float m2 = hash(x, y, 7 + k);
					float m3 = hash(x, y, 10 + k);
					// Drift grows faster than q. The m3 term makes each mote travel between 1.2
					// and 2.2 times the base distance.
					float drift = q * (0.6F + 0.8F * q) * (1.2F + m3);
					quad(entry, consumer,
							x0 + (m1 - 0.5F) * 1.8F * drift,
							y0 + (0.5F + 0.9F * m2) * drift,
							(m3 - 0.35F) * 0.8F * drift,
							size * (1.0F - 0.35F * q) * (0.6F + 0.5F * m2),
							brightU, brightV, amber, 0xF000F0);
				}
			}
		}

		/**
		 * All four corners share one texture coordinate, so each quad is a single flat colour. The
		 * corners go in order around the square.
		 */
		private static void quad(class_4587.class_4665 entry, class_4588 consumer, float x, float y, float z, float size, float u, float v, int color, int light) {
			vertex(entry, consumer, x, y, z, u, v, color, light);
			vertex(entry, consumer, x + size, y, z, u, v, color, light);
			vertex(entry, consumer, x + size, y + size, z, u, v, color, light);
			vertex(entry, consumer, x, y + size, z, u, v, color, light);
		}

		private static void vertex(class_4587.class_4665 entry, class_4588 consumer, float x, float y, float z, float u, float v, int color, int light) {
			consumer.method_56824(entry, x, y, z).method_39415(color).method_22913(u, v).method_22922(class_4608.field_21444).method_60803(light).method_60831(entry, 0.0F, 0.0F, 1.0F);
		}

		/**
		 * Stable per-pixel noise in [0, 1] with 65536 steps. The same x, y and salt give the same
		 * value every frame, and int overflow simply wraps.
		 */
		private static float hash(int x, int y, int salt) {
			int h = x * 374761393 + y * 668265263 + salt * 1442695041;
			h = (h ^ (h >>> 13)) * 1274126177;
			return ((h ^ (h >>> 16)) & 0xFFFF) / 65535.0F;
		}
	}
}
