package com.brisarix.client.gui.settings;

/** Minimal panel-owned geometry container for screen-space module regions. */
public record Rect(int x, int y, int width, int height) {}
