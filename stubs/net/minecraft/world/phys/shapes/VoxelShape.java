// Stand-in for Minecraft's VoxelShape: a block's shape as a plain list of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public List<AABB> toAabbs() { return boxes; }
    public boolean m_83281_() { return boxes.isEmpty(); }
    public double m_83288_(Direction.Axis axis) {
        return boxes.stream().mapToDouble(b -> axis.m_6150_(b.f_82288_, b.f_82289_, b.f_82290_)).min().orElse(Double.POSITIVE_INFINITY);
    }
    public double m_83297_(Direction.Axis axis) {
        return boxes.stream().mapToDouble(b -> axis.m_6150_(b.f_82291_, b.f_82292_, b.f_82293_)).max().orElse(Double.NEGATIVE_INFINITY);
    }
    /** The boxes moved by an offset, e.g. to a block's world position. */
    public VoxelShape move(double x, double y, double z) { return new VoxelShape(boxes.stream().map(b -> b.m_82386_(x, y, z)).toList()); }

    /** The first hit of the segment from..to on this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        return AABB.clip(move(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).boxes, from, to, pos);
    }
}
