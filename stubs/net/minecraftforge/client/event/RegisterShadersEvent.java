// Stand-in for Forge's RegisterShadersEvent: the mod-bus event where shaders are loaded and handed over.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;

public class RegisterShadersEvent extends Event {
    private final ResourceProvider resources;

    public RegisterShadersEvent(ResourceProvider resources) {
        this.resources = resources;
    }

    public ResourceProvider getResourceProvider() { return resources; }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        // Calls onLoaded at once, unlike Forge, which calls it only after every shader has loaded.
        onLoaded.accept(shader);
    }
}
