/*
 * Stand-in for NeoForge's PayloadRegistrar: records each payload type, with its StreamCodec,
 * direction and handler, in one static registry keyed by the type's id. The host looks an entry up
 * by payload.type().id() to encode a sent payload to bytes, decode it on the other side and call
 * its handler. The protocol version is not kept: the host's one client runs the same mod.
 */
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {

    public enum Direction {
        TO_SERVER,
        TO_CLIENT
    }

    /** One registered payload type. */
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, Direction direction,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {

        @SuppressWarnings("unchecked")
        public void encode(RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
            codec.encode(buf, (T) payload);
        }

        public T decode(RegistryFriendlyByteBuf buf) {
            return codec.decode(buf);
        }

        @SuppressWarnings("unchecked")
        public void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }

    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new HashMap<>();

    public static Entry<?> get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Entry<>(type, Direction.TO_SERVER, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Entry<>(type, Direction.TO_CLIENT, codec, handler));
    }

    private PayloadRegistrar add(Entry<?> entry) {
        if (PAYLOADS.putIfAbsent(entry.type().id(), entry) != null) {
            throw new IllegalStateException("payload registered twice: " + entry.type().id());
        }
        return this;
    }
}
