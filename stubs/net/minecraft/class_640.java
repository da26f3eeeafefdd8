// Stand-in for Minecraft's player list entry (class_640): only the members this mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    private int latency;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_2966() {
        return profile;
    }

    public int method_2959() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }
}
