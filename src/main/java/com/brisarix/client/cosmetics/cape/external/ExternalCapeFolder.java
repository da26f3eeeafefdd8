/*
 * Loads user capes from a folder on disk: scan lists the direct subfolders in sorted order, uses
 * each folder name as a cape id, and calls readCape to parse its cape.json through CapeManifest,
 * check each listed image with checkFile and checkPng, and attach a model through ModelCape when
 * one is given. Problems are gathered per folder, and a cape and its image paths enter the result
 * only when its folder recorded none, so a bad folder adds nothing but messages. Size and
 * dimension limits are checked from file sizes and PNG headers before any image is decoded.
 * ensureExists creates the folder and writes a README once.
 */
package com.brisarix.client.cosmetics.cape.external;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.model.ModelCape;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.class_2960;

/** Scanner and starter kit for the capes folder. */
public final class ExternalCapeFolder
{
	/** The manifest file name inside each cape folder. */
	public static final String MANIFEST = "cape.json";
	/** Largest manifest that will be read. */
	public static final long MAX_MANIFEST_BYTES = 64L * 1024L;
	/** Largest allowed image. */
	public static final long MAX_FILE_BYTES = 8L * 1024L * 1024L;
	/** Largest allowed combined file size for one cape. */
	public static final long MAX_CAPE_BYTES = 32L * 1024L * 1024L;

	/** Most capes loaded from the folder. */
	static final int MAX_CAPES = 256;
	/** Widest allowed image. */
	static final int MAX_WIDTH = 4096;
	/** Tallest allowed image. */
	static final int MAX_HEIGHT = 16384;
	/** Most pixels one image may contain. */
	static final long MAX_PIXELS = 16L * 1024L * 1024L;

	/**
	 * Folder names must match in full, so uppercase letters or spaces reject the folder.
	 */
	private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9_.-]+");
	/**
	 * Compared byte by byte with the start of each image header.
	 */
	private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};

	private static final String README = """
		Brisarix capes folder
		=====================

		Each cape is a folder here, named by its id (lowercase letters, digits, _ . -), containing:

		  cape.json   the cape's name and layers
		  cape.png    the base texture (64x32 cape sheet layout, any 2:1 size; a vertical strip of
		              2:1 frames plus cape.png.mcmeta animates it)
		  *.png       any extra layer textures that cape.json names

		Minimal cape.json:

		  { "format": 1, "name": "My Cape" }

		Changes load at startup and when resources reload (F3+T). Problems are written to the game log,
		and a cape with problems is skipped. See CAPE_IMPLEMENTATION.md ("Capes from a folder") for
		every option: glow layers, scrolling, swaying, rotation, fades, pulses and the bloom cycle.
		""";

	/**
	 * What one scan of the folder produced.
	 *
	 * @param capes the loaded capes in folder name order
	 * @param files the image resource paired with the file on disk holding its pixels
	 * @param problems human readable problems found during the scan
	 */
	public record Scan(List<CapeDefinition> capes, Map<class_2960, Path> files,
		List<String> problems)
	{
	}

	private ExternalCapeFolder()
	{
	}

	/** Loads every valid cape folder below {@code root}; invalid capes never become partially available. */
	public static Scan scan(final Path root)
	{
		final List<CapeDefinition> capes = new ArrayList<>();
		final Map<class_2960, Path> files = new HashMap<>();
		final List<String> problems = new ArrayList<>();
		// A null or missing root gives an empty scan without any problem message.
		if(root == null || !Files.isDirectory(root))
			return new Scan(capes, files, problems);

		final List<Path> folders;
		try(final Stream<Path> children = Files.list(root))
		{
			// With NOFOLLOW_LINKS a symbolic link to a directory fails isDirectory, so linked
			// folders are left out; sorting gives the folder name order of Scan.capes.
			folders = children
				.filter((p) -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))
				.sorted()
				.toList();
		}catch(final IOException e)
		{
			problems.add("Could not list " + root + ": " + e);
			return new Scan(capes, files, problems);
		}

		for(final Path folder : folders)
		{
			// Only accepted capes count toward the limit, so rejected folders take no slot; once
			// 256 are accepted the next folder ends the scan with one message.
			if(capes.size() >= MAX_CAPES)
			{
				problems.add("More than " + MAX_CAPES + " capes in " + root
					+ "; the rest are ignored");
				break;
			}

			final String id = folder.getFileName().toString();
			// Per-folder collections are merged only on success, which keeps a rejected cape's
			// files out of the shared map.
			final List<String> capeProblems = new ArrayList<>();
			final Map<class_2960, Path> loadedFiles = new HashMap<>();
			final CapeDefinition cape = readCape(folder, id, loadedFiles, capeProblems);
			// A non-null cape is still rejected when any problem was recorded, including problems
			// the manifest parser reported.
			if(cape == null || !capeProblems.isEmpty())
			{
				for(final String problem : capeProblems)
					problems.add("Cape folder '" + id + "': " + problem);

			}else
			{
				capes.add(cape);
				files.putAll(loadedFiles);
			}
		}

		return new Scan(List.copyOf(capes), Map.copyOf(files), List.copyOf(problems));
	}

	/** Reads, validates, and cross-checks one folder; the caller rejects the result when problems were recorded. */
	private static CapeDefinition readCape(final Path folder, final String id,
		final Map<class_2960, Path> files, final List<String> problems)
	{
		if(!ID_PATTERN.matcher(id).matches())
		{
			problems.add("the folder name is the cape id and must be lowercase [a-z0-9_.-]");
			return null;
		}

		final Path manifest = folder.resolve(MANIFEST);
		if(!Files.isRegularFile(manifest, LinkOption.NOFOLLOW_LINKS))
		{
			problems.add("missing " + MANIFEST);
			return null;
		}

		final String json;
		try
		{
			// The size is checked before reading, so an oversized manifest is never loaded into
			// memory.
			if(Files.size(manifest) > MAX_MANIFEST_BYTES)
			{
				problems.add(MANIFEST + " is larger than 64 KB");
				return null;
			}
			json = Files.readString(manifest, StandardCharsets.UTF_8);
		}catch(final IOException e)
		{
			problems.add("could not read " + MANIFEST + ": " + e);
			return null;
		}

		// Later checks keep running after parser problems, so one pass reports every problem in
		// the folder.
		final CapeManifest.Result parsed = CapeManifest.parse(id, json);
		problems.addAll(parsed.problems());

		long total = 0L;
		for(final String fileName : parsed.files())
		{
			// Normalizing and requiring the parent to equal the folder rejects names that leave or
			// nest inside it; e.g. "../x.png" normalizes to a path whose parent is not the folder.
			final Path file = folder.resolve(fileName).normalize();
			if(!CapeManifest.isValidFileName(fileName)
				|| !folder.normalize().equals(file.getParent()))
			{
				problems.add("invalid file name '" + fileName + "'");
				continue;
			}

			// checkFile returns 0 for a failed image, so only valid images count toward the 32 MB
			// total.
			total += checkFile(file, fileName, problems);
			final Path metadata = folder.resolve(fileName + ".mcmeta");
			// An optional .mcmeta beside the image is only checked for type and size here; it
			// counts against the 64 KB limit, not the image total.
			if(Files.exists(metadata, LinkOption.NOFOLLOW_LINKS))
			{
				try
				{
					if(!Files.isRegularFile(metadata, LinkOption.NOFOLLOW_LINKS)
						|| Files.size(metadata) > MAX_MANIFEST_BYTES)
					{
						problems.add(fileName + ".mcmeta must be a regular file under 64 KB");
					}
				}catch(final IOException e)
				{
					problems.add("could not read " + fileName + ".mcmeta: " + e);
				}
			}
			// The texture id is recorded even when the image failed its checks; scan then rejects
			// the folder as a whole.
			files.put(CapeManifest.textureId(id, fileName), file);
		}

		CapeDefinition cape = parsed.cape();
		// A model is attached only when the manifest also produced a standard cape.
		if(parsed.model() != null && cape != null)
		{
			final ModelCape.Attached attached = ModelCape.attach(cape, parsed.model(),
				"external/" + id, (fileName) ->
				{
					// Gives ModelCape raw bytes, or null for a path outside the folder, a
					// non-regular file, a file over 32 MB or a read failure.
					final Path file = folder.resolve(fileName).normalize();
					try
					{
						if(!folder.normalize().equals(file.getParent())
							|| !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
							|| Files.size(file) > MAX_CAPE_BYTES)
						{
							return null;
						}

						return Files.readAllBytes(file);
					}catch(final IOException ignored)
					{
						return null;
					}
				});
			final List<String> modelProblems = new ArrayList<>(attached.problems());
			long modelBytes = 0L;
			final Map<class_2960, Path> modelFiles = new HashMap<>();
			// Model images report into their own list and map, so their failures never reach
			// problems and the standard cape remains.
			for(final String fileName : attached.files())
			{
				final Path file = folder.resolve(fileName).normalize();
				modelBytes += checkFile(file, fileName, modelProblems);
				modelFiles.put(CapeManifest.textureId(id, fileName), file);
			}

			if(attached.cape() == null || !modelProblems.isEmpty())
			{
				// A bad model never removes the valid standard cape listed in the same manifest.
				BrisarixClient.LOGGER.warn("Cape folder '{}': its model is unusable, using the standard cape ({})",
					id, String.join("; ", modelProblems));

			}else
			{
				cape = attached.cape();
				// Model image bytes count toward the total only when the model cape replaces the
				// standard one.
				total += modelBytes;
				files.putAll(modelFiles);
			}
		}

		// Example: five valid 7 MB images total 35 MB and reject the cape, even though each file
		// passed on its own.
		if(total > MAX_CAPE_BYTES)
			problems.add("its images total more than 32 MB");

		return cape;
	}

	/** Validates one manifest-listed image before Minecraft decodes it and returns its size. */
	private static long checkFile(final Path file, final String fileName,
		final List<String> problems)
	{
		// Links are not followed, so a symbolic link to an image reports as missing.
		if(!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
		{
			problems.add("missing image '" + fileName + "'");
			return 0L;
		}

		try
		{
			final long size = Files.size(file);
			final byte[] header;
			try(final InputStream in = Files.newInputStream(file))
			{
				// Only the first 24 bytes are read, enough for the signature and the width and
				// height fields; a shorter file gives a shorter array.
				header = in.readNBytes(24);
			}

			final String problem = checkPng(fileName, header, size);
			if(problem == null)
				return size;

			problems.add(problem);
			return 0L;
		}catch(final IOException e)
		{
			problems.add("could not read '" + fileName + "': " + e);
			return 0L;
		}
	}

	/** Verifies the PNG signature and image size before a decoder can allocate for that image. */
	public static String checkPng(final String fileName, final byte[] header, final long size)
	{
		// Size is checked first, so an oversized file reports its size even when it is not a PNG.
		if(size > MAX_FILE_BYTES)
			return "'" + fileName + "' is larger than 8 MB";
		if(header.length < 24)
			return "'" + fileName + "' is not a PNG";

		for(int i = 0; i < PNG_SIGNATURE.length; ++i)
		{
			if(header[i] != PNG_SIGNATURE[i])
				return "'" + fileName + "' is not a PNG";
		}

		// Width and height are big-endian ints at offsets 16 and 20, widened as unsigned so a
		// value with the top bit set cannot pass as negative.
		final long width = Integer.toUnsignedLong(readInt(header, 16));
		final long height = Integer.toUnsignedLong(readInt(header, 20));
		// The product is computed as a long and cannot overflow; e.g. 4096x4096 is exactly 16 M
		// pixels and passes, while 4096x4097 fails.
		if(width == 0L || height == 0L || width > MAX_WIDTH || height > MAX_HEIGHT
			|| width * height > MAX_PIXELS)
		{
			return "'" + fileName + "' is " + width + "x" + height
				+ "; images may be at most " + MAX_WIDTH + " wide, "
				+ MAX_HEIGHT + " tall and " + (MAX_PIXELS / (1024 * 1024)) + " M pixels";
		}

		// Null means the image passed every check.
		return null;
	}

	private static int readInt(final byte[] bytes, final int offset)
	{
		// Masking each byte with 0xff stops sign extension before the shifts.
		return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
			| (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
	}

	/** Creates the folder and the generic first-run guide; failures are ignored. */
	public static void ensureExists(final Path root)
	{
		try
		{
			Files.createDirectories(root);
			final Path readme = root.resolve("README.txt");
			// An existing README is never overwritten, so edits to it survive.
			if(!Files.exists(readme))
				Files.writeString(readme, README, StandardCharsets.UTF_8);
		}catch(final IOException | RuntimeException ignored)
		{
			// Failure to create the folder or the guide is deliberately ignored.
		}
	}
}
