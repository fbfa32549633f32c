// Stand-in for GeckoLib's GeoEntity: only what The Tilted calls.
package software.bernie.geckolib.animatable;

import java.util.List;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return ((Entity) entity).f_19797_;
    }

    default void triggerAnim(@Nullable String controllerName, String animName) {
        clientCopies().forEach(manager -> manager.tryTriggerAnimation(controllerName, animName));
    }

    default void stopTriggeredAnimation(@Nullable String controllerName, @Nullable String animName) {
        clientCopies().forEach(manager -> manager.stopTriggeredAnimation(controllerName, animName));
    }

    /** The managers of this entity's client-side copies (they share its id), which are the ones that
     *  animate; GeckoLib would send them the trigger in a packet. */
    private List<AnimatableManager<?>> clientCopies() {
        int id = ((Entity) this).m_19879_();
        return AnimatableInstanceCache.live().stream()
                .filter(cache -> cache.animatable() instanceof Entity e && e.m_19879_() == id && e.m_9236_().f_46443_)
                .<AnimatableManager<?>>map(cache -> cache.getManagerForId(id))
                .toList();
    }
}
