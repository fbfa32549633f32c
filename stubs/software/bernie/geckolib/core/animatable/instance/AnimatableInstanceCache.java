// Stand-in for GeckoLib's AnimatableInstanceCache: one animation manager per instance id.
package software.bernie.geckolib.core.animatable.instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

public class AnimatableInstanceCache {
    /**
     * GeckoLib keeps no global set of caches; this stub's weakly held set exists only so live()
     * can find client copies.
     */
    private static final Set<AnimatableInstanceCache> LIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final GeoAnimatable animatable;
    private final Map<Long, AnimatableManager<?>> managers = new HashMap<>();

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
        LIVE.add(this);
    }

    /** Every cache whose animatable is still alive. */
    public static List<AnimatableInstanceCache> live() {
        synchronized (LIVE) {
            return new ArrayList<>(LIVE);
        }
    }

    public GeoAnimatable animatable() {
        return animatable;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
        return (AnimatableManager<T>) managers.computeIfAbsent(uniqueId, id -> new AnimatableManager<>(animatable));
    }
}
