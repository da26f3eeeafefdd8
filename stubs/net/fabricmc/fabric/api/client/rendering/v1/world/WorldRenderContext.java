// Stand-in for Fabric API's world render context (WorldRenderContext): only the members this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.world;

/**
 * Declares no methods, unlike Fabric API's interface.
 */
public interface WorldRenderContext {
}
