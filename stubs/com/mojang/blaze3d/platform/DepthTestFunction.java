// Stand-in for blaze3d's depth test function (DepthTestFunction): only the members this mod calls.
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
    NO_DEPTH_TEST,
    LEQUAL_DEPTH_TEST
}
