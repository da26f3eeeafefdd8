/*
 * Supplies fixed values for every field of an F3 debug overlay through the F3Source interface, so
 * the overlay can be laid out without a running game. The private constructor makes INSTANCE the
 * only object. It holds no state beyond constants, so each getter returns the same value on every
 * call. Several getters (fluid, entity, server chunks, post effect) return null instead of a
 * value.
 */
package com.brisarix.client.f3;

import java.util.List;

/// Fixed sample values for the F3 overlay: a player near spawn in the overworld plains at
/// y=64, facing north, with a grass block under the crosshair.
public final class SampleF3Source implements F3Source {
  /**
   * Shared by all callers; the class is stateless, so one instance is enough.
   */
  public static final SampleF3Source INSTANCE = new SampleF3Source();

  /**
   * Sits one block below the feet height from y() (63 vs 64) and about 5.3 blocks further along
   * negative Z than z() (-348 vs -342.7). That matches the north facing and the slightly downward
   * pitch.
   */
  private static final Target BLOCK = new Target(
      131, 63, -348, "minecraft:grass_block",
      List.of("snowy: false"), List.of("#minecraft:dirt"));

  /**
   * Private so that INSTANCE stays the only instance.
   */
  private SampleF3Source() {
  }

  @Override
  public boolean hasCamera() {
    return true;
  }

  @Override
  public boolean reducedDebugInfo() {
    return false; // normal debug info
  }

  @Override
  public double x() {
    return 128.5;
  }

  @Override
  public double y() {
    return 64.0;
  }

  @Override
  public double z() {
    return -342.7;
  }

  @Override
  public double velocityX() {
    return 0.0;
  }

  @Override
  public double velocityY() {
    return 0.0;
  }

  @Override
  public double velocityZ() {
    // Only the Z component is non-zero, so the motion lines up with yaw() 180, facing() North and
    // towards() negative Z.
    return -4.3170; // moving towards negative Z, the facing direction
  }

  @Override
  public FakeCoords.Dimension dimension() {
    return FakeCoords.Dimension.OVERWORLD;
  }

  @Override
  public String dimensionId() {
    return "minecraft:overworld";
  }

  @Override
  public String facing() {
    return "North";
  }

  @Override
  public String towards() {
    return "Towards negative Z";
  }

  @Override
  public float yaw() {
    return 180.0f;
  }

  @Override
  public float pitch() {
    return 12.5f;
  }

  @Override
  public String light() {
    return "15 (15 sky, 0 block)";
  }

  @Override
  public String serverLight() { return "15 sky, 0 block"; }

  @Override
  public String highestBlock() { return "64"; }

  @Override
  public String highestBlockServer() { return "64"; }

  @Override
  public String biome() {
    return "minecraft:plains";
  }

  @Override
  public String localDifficulty() {
    return "1.50 // 0.00 (Day 3)";
  }

  @Override
  public long timeOfDay() {
    // With 24000 ticks per day, 78000 is 3.25 days, which agrees with the "Day 3" in
    // localDifficulty().
    return 78000;
  }

  @Override
  public Boolean slimeChunk() {
    // Returned as the boxed constant rather than null, so the slime-chunk value is always a
    // definite false here.
    return Boolean.FALSE;
  }

  @Override
  public Target targetBlock(boolean details) {
    // The details flag is ignored and the same constant Target comes back each time.
    return BLOCK;
  }

  @Override
  public Target targetFluid(boolean details) {
    // No fluid or entity is targeted, so this getter and targetEntity() both give null.
    return null;
  }

  @Override
  public String targetEntity() {
    return null;
  }

  @Override
  public String particles() { return "24"; }

  @Override
  public String entities() { return "E: 12/80, SD: 12"; }

  @Override
  public String chunkSections() { return "C: 1302/12545 D: 12"; }

  @Override
  public String clientChunks() { return "Chunks[C] W: 625 E: 80"; }

  /**
   * Null, unlike clientChunks(), so there is no server chunk line to show.
   */
  @Override
  public String serverChunks() { return null; }

  @Override
  public int forcedChunks() { return 0; }

  @Override
  public List<String> miscLeft() { return List.of(); }

  @Override
  public List<String> miscRight() { return List.of(); }

  @Override
  public boolean profilerChart() { return false; }

  @Override
  public boolean fpsChart() { return false; }

  @Override
  public boolean pingChart() { return false; }

  @Override
  public boolean integratedServer() { return true; }

  @Override
  public String profilerKey() { return "[F3+1]"; }

  @Override
  public String fpsChartKey() { return "[F3+2]"; }

  @Override
  public String pingChartKey() { return "[F3+3]"; }

  @Override
  public String optionsKey() { return "[F3+F6]"; }

  @Override
  public int fps() { return 240; }

  @Override
  public String fpsLimit() { return "260"; }

  @Override
  public boolean vsync() { return false; }

  @Override
  public String time() { return "12:00:00"; }

  @Override
  public String version() { return "1.21.11"; }

  @Override
  public String javaVersion() { return "21"; }

  /**
   * In binary units these are 1 GiB used, with memoryMax() 4 GiB, memoryAllocated() 2 GiB and
   * allocationRate() 96 MiB (100663296 / 1048576).
   */
  @Override
  public long memoryUsed() { return 1_073_741_824L; }

  @Override
  public long memoryMax() { return 4_294_967_296L; }

  @Override
  public long memoryAllocated() { return 2_147_483_648L; }

  @Override
  public long allocationRate() { return 100_663_296L; }

  @Override
  public String cpu() { return "8x CPU"; }

  @Override
  public String display() { return "1920x1080"; }

  @Override
  public String gpu() { return "GPU"; }

  @Override
  public double gpuUtilization() { return 35.0; }

  @Override
  public String backend() { return "OpenGL 4.6"; }

  @Override
  public int renderDistance() { return 12; }

  @Override
  public String graphicsPreset() { return "Fancy"; }

  @Override
  public String clouds() { return "Fancy"; }

  @Override
  public int biomeBlend() { return 2; }

  @Override
  public String postEffect() { return null; }

  @Override
  public String serverTick() { return "Integrated @ 2.1/50.0 ms"; }

  /**
   * The int literals widen to float, giving 12.0 and 30.0.
   */
  @Override
  public float packetsSent() { return 12; }

  @Override
  public float packetsReceived() { return 30; }

  @Override
  public String tickStatus() { return "running"; }

  @Override
  public String sounds() { return "4/247 + 0/8"; }

  @Override
  public int mood() { return 0; }
}
