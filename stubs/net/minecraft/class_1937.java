// Stand-in for Minecraft's world (class_1937): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class class_1937 {
    private static final class_5321<class_2378<class_1937>> DIMENSIONS = class_5321.method_29180(class_2960.method_60656("dimension"));

    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(DIMENSIONS, class_2960.method_60656("overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(DIMENSIONS, class_2960.method_60656("the_nether"));
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(DIMENSIONS, class_2960.method_60656("the_end"));

    /**
     * Every dimension here spans y -64 up to 319, which is the overworld's default, whereas in the
     * game the range comes from each dimension's type, so the nether and the end start at 0 with a
     * height of 256.
     */
    private static final int BOTTOM_Y = -64;
    private static final int HEIGHT = 384;

    private final class_5321<class_1937> registryKey;
    private final Map<Long, class_2680> blockStates = new HashMap<>();
    private final Map<Long, class_3610> fluidStates = new HashMap<>();
    private final Map<Integer, class_1297> entities = new LinkedHashMap<>();
    private final class_3568 lightingProvider = new class_3568();
    private final class_2802 chunkManager = new class_2802(lightingProvider);
    private final class_269 scoreboard = new class_269();
    private final class_8921 tickManager = new class_8921();
    private final Registries registries = new Registries();
    private class_6880<class_1959> biome = new class_6880.class_6883<>(
            class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("worldgen/biome")), class_2960.method_60656("plains")),
            new class_1959());
    private class_1267 difficulty = class_1267.field_5802;
    private long timeOfDay;

    protected class_1937(class_5321<class_1937> registryKey) {
        this.registryKey = registryKey;
    }

    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    /**
     * Unset positions read as air here, including those outside the height range, where the game
     * returns void air instead.
     */
    public class_2680 method_8320(class_2338 pos) {
        return blockStates.getOrDefault(key(pos), class_2248.AIR.method_9564());
    }

    /**
     * Returns true for any position inside the range, even when the state is unchanged, whereas
     * the game reports false when nothing changed.
     */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        if (!method_62871(pos.method_10264())) return false;
        blockStates.put(key(pos), state);
        return true;
    }

    /**
     * Fluids are stored apart from block states, so placing a block leaves the fluid at that
     * position as it was, while in the game the fluid state is derived from the block state.
     */
    public class_3610 method_8316(class_2338 pos) {
        return fluidStates.getOrDefault(key(pos), class_3611.EMPTY.defaultState());
    }

    public void setFluidState(class_2338 pos, class_3610 state) {
        fluidStates.put(key(pos), state);
    }

    public boolean method_62871(int y) {
        return y >= BOTTOM_Y && y < BOTTOM_Y + HEIGHT;
    }

    int topBlockY(int x, int z) {
        int top = BOTTOM_Y;
        for (int y = BOTTOM_Y + HEIGHT - 1; y >= BOTTOM_Y; y--) {
            if (blockStates.containsKey(key(x, y, z)) && blockStates.get(key(x, y, z)).method_26204() != class_2248.AIR) {
                top = y + 1;
                break;
            }
        }
        return top;
    }

    public int method_8314(class_1944 type, class_2338 pos) {
        return lightingProvider.method_15562(type).method_15543(pos);
    }

    public class_3568 method_22336() {
        return lightingProvider;
    }

    public class_2802 method_2935() {
        return chunkManager;
    }

    /**
     * The position is ignored and one biome serves the whole world, while the game looks the biome
     * up per position.
     */
    public class_6880<class_1959> method_23753(class_2338 pos) {
        return biome;
    }

    public void setBiome(class_6880<class_1959> biome) {
        this.biome = biome;
    }

    public long method_8532() {
        return timeOfDay;
    }

    public void setTimeOfDay(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    public class_1267 method_8407() {
        return difficulty;
    }

    public void setDifficulty(class_1267 difficulty) {
        this.difficulty = difficulty;
    }

    public class_269 method_8428() {
        return scoreboard;
    }

    public class_8921 method_54719() {
        return tickManager;
    }

    public class_7225.class_7874 method_30349() {
        return registries;
    }

    public class_1297 method_8469(int id) {
        synchronized (entities) {
            return entities.get(id);
        }
    }

    public void addEntity(class_1297 entity) {
        synchronized (entities) {
            entities.put(entity.method_5628(), entity);
        }
    }

    public void removeEntity(int id) {
        synchronized (entities) {
            entities.remove(id);
        }
    }

    public Collection<class_1297> entities() {
        synchronized (entities) {
            return new ArrayList<>(entities.values());
        }
    }

    public List<? extends class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 entity : entities()) {
            if (entity instanceof class_1657 player) players.add(player);
        }
        return players;
    }

    public String method_31419() {
        return "Chunks[W] W: " + blockStates.size() + " E: " + entities().size();
    }

    private static long key(class_2338 pos) {
        return key(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    // The world's registries: only enchantments are looked up, by key.
    private static final class Registries implements class_7225.class_7874 {
        private final Map<class_5321<?>, class_6880<?>> entries = new HashMap<>();

        Registries() {
            entries.put(class_1893.field_63420, new class_6880.class_6883<>(class_1893.field_63420, new class_1887()));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<class_6880<T>> method_58561(class_5321<T> key) {
            return Optional.ofNullable((class_6880<T>) entries.get(key));
        }
    }
}
