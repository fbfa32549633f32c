// Stand-in for GeckoLib's GeoVertex: a corner of a cube, in blocks (texture coordinates are not read).
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position) {
}
