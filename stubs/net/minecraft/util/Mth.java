// Stand-in for Minecraft's Mth: plain maths helpers, only what The Tilted calls.
package net.minecraft.util;

public class Mth {
    /**
     * Exact Math.sin and cos here, unlike Minecraft's, which read a lookup table, so results
     * differ slightly.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }
    public static float m_14089_(float a) { return (float) Math.cos(a); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int m_14143_(float v) { return (int) Math.floor(v); }

    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }

    /** An angle in degrees brought into [-180, 180). */
    public static float m_14177_(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
    /** The absolute difference of two angles in degrees, at most 180. */
    public static float m_14145_(float a, float b) { return Math.abs(m_14177_(b - a)); }
    /** Interpolates angles the short way round. */
    public static float m_14189_(float t, float from, float to) { return from + t * m_14177_(to - from); }
}
