// Stand-in for Minecraft's Screenshot: saves the main render target (blank here: nothing is drawn) as a PNG.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Screenshot {
    // grab: writes <gameDirectory>/screenshots/<name> and reports the outcome as a chat line
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        File dir = new File(gameDirectory, "screenshots");
        dir.mkdirs();
        File file = new File(dir, name);
        // Written at once; Minecraft writes on a background I/O thread.
        try (NativeImage image = takeScreenshot(target)) {
            image.writeToFile(file);
            messages.accept(Component.m_237110_("screenshot.success", file.getName()));
        } catch (IOException e) {
            messages.accept(Component.m_237110_("screenshot.failure", e.getMessage()));
        }
    }

    /** The target's pixels: opaque black, as nothing has been drawn. */
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.f_83915_, target.f_83916_, false);
        for (int y = 0; y < target.f_83916_; y++) {
            for (int x = 0; x < target.f_83915_; x++) image.m_84988_(x, y, 0xFF000000);
        }
        return image;
    }
}
