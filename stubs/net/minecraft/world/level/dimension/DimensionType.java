// Stand-in for Minecraft's DimensionType: sky light, ceiling and fixed time of a dimension.
package net.minecraft.world.level.dimension;

/** f_223549_: has sky light; f_63856_: has a ceiling. */
public record DimensionType(boolean f_223549_, boolean f_63856_, boolean fixedTime) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, false);
    public static final DimensionType NETHER = new DimensionType(false, true, true);
    public static final DimensionType END = new DimensionType(false, false, true);

    /** The sun and moon never move here. */
    public boolean m_63967_() { return fixedTime; }
}
