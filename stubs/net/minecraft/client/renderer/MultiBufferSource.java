// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    // getBuffer
    VertexConsumer m_6299_(RenderType type);

    /** The host's buffer source: one vertex counter per render type, nothing drawn. */
    class BufferSource implements MultiBufferSource {
        /**
         * Keeps vertices only as a count per render type; Minecraft's buffers them and draws them.
         */
        public final Map<RenderType, Counter> buffers = new HashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new Counter());
        }
    }

    /** Takes vertices and counts the finished ones. */
    class Counter implements VertexConsumer {
        public int vertices;

        public VertexConsumer m_5483_(double x, double y, double z) { return this; }
        public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        public VertexConsumer m_7421_(float u, float v) { return this; }
        public VertexConsumer m_86008_(int packed) { return this; }
        public VertexConsumer m_85969_(int packed) { return this; }
        public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        public void m_5752_() { vertices++; }
    }
}
