package com.adobe.creativesdk.aviary.internal.headless.utils;

/*
 * Stand-in for the Adobe image editor's output sizes, which no registry serves.
 */
public enum MegaPixels {
    Mp2
}
