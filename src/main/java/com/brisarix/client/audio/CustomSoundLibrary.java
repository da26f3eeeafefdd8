package com.brisarix.client.audio;

import com.brisarix.client.BrisarixClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_4231;

import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The sounds Custom Sounds offers: the built-in ones, and the OGG and MP3 files in the user's
 * sound folder ({@code config/brisarix/sounds}), which play as {@code brisarix-client:user/<name>}
 * and are decoded here when the game loads them ({@link #loadStatic}).
 */
public final class CustomSoundLibrary {
    private static final String NAMESPACE = "brisarix-client";
    private static final String USER_PREFIX = "user_";

    private static final List<CustomSoundDefinition> BUILT_IN = builtIns();

    private static volatile List<CustomSoundDefinition> userSounds = List.of();
    private static volatile List<String> errors = List.of();
    /** Decodes user files off the game thread; null before initialize and after shutdown. */
    private static ExecutorService decoder;

    private CustomSoundLibrary() {
    }

    /** Scans the folder once; later calls do nothing until {@link #shutdown}. */
    public static synchronized void initialize() {
        if (decoder != null) return;
        decoder = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Brisarix-Sounds");
            thread.setDaemon(true);
            return thread;
        });
        refresh();
    }

    public static synchronized void shutdown() {
        if (decoder != null) {
            decoder.shutdownNow();
            decoder = null;
        }
    }

    public static Path folder() {
        return FabricLoader.getInstance().getConfigDir().resolve("brisarix").resolve("sounds");
    }

    /** Rescans the folder. Problems are kept for {@link #errors} and the rest is still listed. */
    public static synchronized void refresh() {
        List<String> problems = new ArrayList<>();
        List<CustomSoundDefinition> found = new ArrayList<>();
        Path folder = folder();
        List<Path> files = List.of();
        try {
            Files.createDirectories(folder);
            try (Stream<Path> stream = Files.list(folder)) {
                files = stream.filter(Files::isRegularFile).filter(file -> format(file) != null).sorted().toList();
            }
        } catch (IOException e) {
            problems.add("Could not read " + folder + ": " + e.getMessage());
        }
        Set<String> keys = new HashSet<>();
        for (Path file : files) {
            String name = file.getFileName().toString();
            String stem = name.substring(0, name.lastIndexOf('.'));
            if (stem.isEmpty()) continue;
            String key = key(stem);
            // "Boom.ogg" and "boom.mp3" would play under the same id, so only the first is kept.
            if (!keys.add(key)) {
                problems.add("Skipped " + name + ": another sound has the same name.");
                continue;
            }
            String format = format(file);
            found.add(new CustomSoundDefinition(USER_PREFIX + key, stem, format,
                    "OGG".equals(format) ? oggDuration(file) : null, false,
                    class_2960.method_60655(NAMESPACE, "user/" + key), file));
        }
        userSounds = List.copyOf(found);
        errors = List.copyOf(problems);
    }

    public static List<CustomSoundDefinition> builtInSounds() {
        return BUILT_IN;
    }

    public static List<CustomSoundDefinition> userSoundList() {
        return userSounds;
    }

    /** Built-in sounds first, then the user's. */
    public static List<CustomSoundDefinition> allSounds() {
        List<CustomSoundDefinition> all = new ArrayList<>(BUILT_IN);
        all.addAll(userSounds);
        return all;
    }

    /** Problems from the last scan, for the player. */
    public static List<String> errors() {
        return errors;
    }

    /** The sound with this id, or null. */
    public static CustomSoundDefinition find(String id) {
        for (CustomSoundDefinition sound : allSounds()) {
            if (sound.id().equals(id)) return sound;
        }
        return null;
    }

    /** Deletes a user sound's file and rescans. Built-in sounds are never deleted. */
    public static synchronized boolean deleteUserSound(String id) {
        CustomSoundDefinition sound = find(id);
        if (sound == null || !sound.isUserSound()) return false;
        try {
            boolean deleted = Files.deleteIfExists(sound.file());
            refresh();
            return deleted;
        } catch (IOException e) {
            BrisarixClient.LOGGER.error("Failed to delete sound {}", sound.file(), e);
            return false;
        }
    }

    /**
     * The decoded sound for a user sound's file location ({@code brisarix-client:sounds/user/<name>.ogg},
     * whatever the file's own extension), or null for any other location, which the game loads
     * itself.
     */
    public static CompletableFuture<class_4231> loadStatic(class_2960 location) {
        ExecutorService executor = decoder;
        if (executor == null || !NAMESPACE.equals(location.method_12836())) return null;
        for (CustomSoundDefinition sound : userSounds) {
            if (location.method_12832().equals("sounds/" + sound.playbackId().method_12832() + ".ogg")) {
                Path file = sound.file();
                return CompletableFuture.supplyAsync(() -> {
                    try {
                        return "OGG".equals(sound.format()) ? decodeOgg(file) : decodeJavaSound(file);
                    } catch (IOException e) {
                        throw new CompletionException(e);
                    }
                }, executor);
            }
        }
        return null;
    }

    /** Decodes with the game's own stb_vorbis to 16-bit samples. */
    private static class_4231 decodeOgg(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        ByteBuffer encoded = MemoryUtil.memAlloc(bytes.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            encoded.put(bytes).flip();
            IntBuffer channels = stack.mallocInt(1);
            IntBuffer sampleRate = stack.mallocInt(1);
            ShortBuffer pcm = STBVorbis.stb_vorbis_decode_memory(encoded, channels, sampleRate);
            if (pcm == null) throw new IOException(file.getFileName() + " is not an Ogg Vorbis file");
            try {
                ByteBuffer samples = BufferUtils.createByteBuffer(pcm.remaining() * 2);
                samples.asShortBuffer().put(pcm);
                return new class_4231(samples, new AudioFormat(sampleRate.get(0), 16, channels.get(0), true,
                        ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
            } finally {
                // LWJGL builds stb_vorbis on its own allocator, so its memFree releases the samples.
                MemoryUtil.memFree(pcm);
            }
        } finally {
            MemoryUtil.memFree(encoded);
        }
    }

    /** Other formats need a Java Sound decoder for them to be installed. */
    private static class_4231 decodeJavaSound(Path file) throws IOException {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file.toFile())) {
            AudioFormat source = in.getFormat();
            AudioFormat pcm = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true,
                    ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            try (AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, in)) {
                byte[] data = decoded.readAllBytes();
                ByteBuffer samples = BufferUtils.createByteBuffer(data.length);
                samples.put(data).flip();
                return new class_4231(samples, pcm);
            }
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new IOException("No decoder for " + file.getFileName(), e);
        }
    }

    /**
     * Seconds of audio: the last page's granule position (samples per channel) over the sample
     * rate from the identification header. Null when the file cannot be read that way.
     */
    private static Double oggDuration(Path file) {
        try {
            byte[] bytes = Files.readAllBytes(file);
            int header = indexOf(bytes, "\u0001vorbis".getBytes(StandardCharsets.ISO_8859_1), 0, true);
            int lastPage = indexOf(bytes, "OggS".getBytes(StandardCharsets.ISO_8859_1), bytes.length - 4, false);
            if (header < 0 || lastPage < 0 || header + 16 > bytes.length || lastPage + 14 > bytes.length) return null;
            long rate = littleEndian(bytes, header + 12, 4);
            long samples = littleEndian(bytes, lastPage + 6, 8);
            return rate > 0 && samples > 0 ? samples / (double) rate : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static int indexOf(byte[] bytes, byte[] pattern, int from, boolean forward) {
        for (int i = from; forward ? i <= bytes.length - pattern.length : i >= 0; i += forward ? 1 : -1) {
            int j = 0;
            while (j < pattern.length && bytes[i + j] == pattern[j]) j++;
            if (j == pattern.length) return i;
        }
        return -1;
    }

    private static long littleEndian(byte[] bytes, int at, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[at + i] & 0xFF);
        }
        return value;
    }

    /** "OGG" or "MP3" by extension, or null for a file that is not a sound. */
    private static String format(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".ogg")) return "OGG";
        if (name.endsWith(".mp3")) return "MP3";
        return null;
    }

    /** A file stem as a sound-id path: lower case, anything outside a-z, 0-9, '_', '-' and '.' becomes '_'. */
    private static String key(String stem) {
        return stem.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /** One definition per built-in preset key, shared by every slot that offers it. */
    private static List<CustomSoundDefinition> builtIns() {
        Map<String, CustomSoundDefinition> sounds = new LinkedHashMap<>();
        for (CombatSoundSlot slot : CombatSoundSlot.values()) {
            for (SoundPreset preset : slot.getPresets()) {
                if ("vanilla".equals(preset.key()) || "custom".equals(preset.key())) continue;
                sounds.putIfAbsent(preset.key(), new CustomSoundDefinition("builtin_" + preset.key(), preset.label(),
                        "OGG", null, true, preset.soundId(), null));
            }
        }
        return List.copyOf(sounds.values());
    }
}
