// Stand-in for Minecraft's API services (class_7497): only the members this mod calls.
package net.minecraft;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record class_7497(MinecraftSessionService comp_837) {
}
