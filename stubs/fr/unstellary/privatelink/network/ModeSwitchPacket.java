/*
 * Stand-in for Private Link's mode switch packet (client to server): sets the network mode of the
 * held tablet (0 normal, 1 private, 2 team) in its CUSTOM_DATA, with the owner's id and name; the
 * normal mode drops the owner. Only the owner may change an owned tablet. The host calls
 * register(modBus) with the other mods' registrations so the payload is known.
 */
package fr.unstellary.privatelink.network;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ModeSwitchPacket(BlockPos pos, int mode, int target) implements CustomPacketPayload {
    /** The target naming the tablet in the main hand; other targets name the block at pos (not acted on here). */
    public static final int TARGET_HELD = 1;

    public static final Type<ModeSwitchPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("privatelink", "mode_switch"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ModeSwitchPacket> CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeBlockPos(p.pos);
                b.writeVarInt(p.mode);
                b.writeVarInt(p.target);
            },
            b -> new ModeSwitchPacket(b.readBlockPos(), b.readVarInt(), b.readVarInt()));

    public static void register(IEventBus modBus) {
        modBus.addListener(RegisterPayloadHandlersEvent.class,
                e -> e.registrar("1").playToServer(TYPE, CODEC, ModeSwitchPacket::handle));
    }

    @Override
    public Type<ModeSwitchPacket> type() {
        return TYPE;
    }

    private static void handle(ModeSwitchPacket p, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (p.target == TARGET_HELD && context.player() instanceof ServerPlayer player) p.apply(player);
        });
    }

    private void apply(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty() || mode < 0 || mode > 2) return;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag.hasUUID("privatelink_owner") && !tag.getUUID("privatelink_owner").equals(player.getUUID())) return;
        if (mode == 0) {
            tag.remove("privatelink_mode");
            tag.remove("privatelink_owner");
            tag.remove("privatelink_owner_name");
        } else {
            tag.putInt("privatelink_mode", mode);
            tag.putUUID("privatelink_owner", player.getUUID());
            tag.putString("privatelink_owner_name", player.getGameProfile().getName());
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
