// Stand-in for Minecraft's local client player (class_746): only the members this mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    private class_8685 skin;
    private float moodPercentage;

    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
        this.skin = class_1068.method_52854(profile);
    }

    /**
     * This is the profile's default skin until setSkin runs, whereas the game takes it from the
     * player list entry.
     */
    public class_8685 method_52814() {
        return skin;
    }

    public void setSkin(class_8685 skin) {
        this.skin = skin;
    }

    public float method_26269() {
        return moodPercentage;
    }

    public void setMoodPercentage(float moodPercentage) {
        this.moodPercentage = moodPercentage;
    }
}
