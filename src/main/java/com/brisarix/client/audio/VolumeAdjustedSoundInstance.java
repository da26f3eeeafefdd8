/*
 * Each overridden method forwards to the wrapped sound instance unchanged, except method_4781,
 * which returns the wrapped value scaled by a multiplier fixed at construction, so a sound's level
 * can change without altering the original instance.
 */
package com.brisarix.client.audio;

import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

/** Wraps a sound to scale its volume. */
public final class VolumeAdjustedSoundInstance implements class_1113 {
    /**
     * Every method reads through to this instance, and the wrapper keeps none of its state itself.
     */
    private final class_1113 delegate;
    /**
     * Applied on each method_4781 call rather than once, so a wrapped value that changes over time
     * stays scaled.
     */
    private final float multiplier;

    public VolumeAdjustedSoundInstance(class_1113 delegate, float multiplier) {
        this.delegate = delegate;
        this.multiplier = multiplier;
    }

    @Override public class_2960 method_4775() { return delegate.method_4775(); }
    @Override public class_1146 method_4783(class_1144 manager) { return delegate.method_4783(manager); }
    @Override public class_1111 method_4776() { return delegate.method_4776(); }
    @Override public class_3419 method_4774() { return delegate.method_4774(); }
    @Override public boolean method_4786() { return delegate.method_4786(); }
    @Override public boolean method_4787() { return delegate.method_4787(); }
    @Override public int method_4780() { return delegate.method_4780(); }
    /**
     * Scales the delegate's value: 0.5 with a multiplier of 0.8 gives 0.4, and a multiplier of 1
     * leaves it unchanged.
     */
    @Override public float method_4781() { return delegate.method_4781() * multiplier; }
    @Override public float method_4782() { return delegate.method_4782(); }
    @Override public double method_4784() { return delegate.method_4784(); }
    @Override public double method_4779() { return delegate.method_4779(); }
    @Override public double method_4778() { return delegate.method_4778(); }
    @Override public class_1113.class_1114 method_4777() { return delegate.method_4777(); }
    @Override public boolean method_4785() { return delegate.method_4785(); }
    @Override public boolean method_26273() { return delegate.method_26273(); }
}
