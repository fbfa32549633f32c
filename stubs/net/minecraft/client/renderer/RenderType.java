// Stand-in for Minecraft's RenderType: a vertex format and mode plus the composite state set up around a draw.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

public abstract class RenderType extends RenderStateShard {
    public final VertexFormat format;
    public final VertexFormat.Mode mode;
    public final int bufferSize;

    /**
     * affectsCrumbling and sortOnUpload are ignored here; Minecraft keeps both on the render type.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    // create
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static final class CompositeRenderType extends RenderType {
        public final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }
    }

    public static final class CompositeState {
        public final List<RenderStateShard> shards;
        public final boolean outline;

        CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = List.copyOf(shards);
            this.outline = outline;
        }

        // builder
        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            /**
             * Appends in call order, so a repeated setter adds its shard twice; Minecraft's
             * builder keeps one slot per kind, replacing on a repeat, and sets them up in a fixed
             * order with defaults for unset kinds.
             */
            private CompositeStateBuilder add(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            // setShaderState
            public CompositeStateBuilder m_173292_(ShaderStateShard shader) { return add(shader); }

            // setTextureState
            public CompositeStateBuilder m_173290_(EmptyTextureStateShard texture) { return add(texture); }

            // setTransparencyState
            public CompositeStateBuilder m_110685_(RenderStateShard transparency) { return add(transparency); }

            // setCullState
            public CompositeStateBuilder m_110661_(RenderStateShard cull) { return add(cull); }

            // setLightmapState
            public CompositeStateBuilder m_110671_(RenderStateShard lightmap) { return add(lightmap); }

            // setOverlayState
            public CompositeStateBuilder m_110677_(RenderStateShard overlay) { return add(overlay); }

            // createCompositeState
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(shards, outline);
            }
        }
    }
}
