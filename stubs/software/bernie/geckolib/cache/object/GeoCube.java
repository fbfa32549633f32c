// Stand-in for GeckoLib's GeoCube: a cube's six faces (null where flat), its pivot (model pixels) and rotation (radians).
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation) {
}
