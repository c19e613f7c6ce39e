/*
 * Stand-in for Create's registration, reduced to what the mod names: create:redstone_link (block,
 * its item, block entity), create:andesite_casing (a plain block and its item), create:brass_ingot
 * (an item), and the sound events the mod plays as ringtones (create:desk_bell,
 * create:whistle_train_manual, create:confirm, create:package_pop).
 * Host hook: register(modBus) once at start, as loading Create would, before the registration
 * events are posted; it also ticks the linked controller presses after each server tick.
 * The diving suit's create:copper_diving_helmet and create:copper_diving_boots are plain items too.
 */
package com.simibubi.create;

import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerServerHandler;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AllBlocks {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("create");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("create");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "create");
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "create");

    static {
        for (String name : new String[] {"desk_bell", "whistle_train_manual", "confirm", "package_pop"})
            SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create", name)));
    }

    public static final DeferredBlock<RedstoneLinkBlock> REDSTONE_LINK = BLOCKS.register("redstone_link",
            () -> new RedstoneLinkBlock(BlockBehaviour.Properties.of()));
    public static final DeferredBlock<Block> ANDESITE_CASING = BLOCKS.register("andesite_casing",
            () -> new Block(BlockBehaviour.Properties.of()));
    public static final DeferredItem<BlockItem> REDSTONE_LINK_ITEM = ITEMS.register("redstone_link",
            () -> new BlockItem(REDSTONE_LINK.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> ANDESITE_CASING_ITEM = ITEMS.register("andesite_casing",
            () -> new BlockItem(ANDESITE_CASING.get(), new Item.Properties()));
    public static final DeferredItem<Item> BRASS_INGOT = ITEMS.register("brass_ingot",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> COPPER_DIVING_HELMET = ITEMS.register("copper_diving_helmet",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> COPPER_DIVING_BOOTS = ITEMS.register("copper_diving_boots",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RedstoneLinkBlockEntity>> REDSTONE_LINK_BE =
            BLOCK_ENTITIES.register("redstone_link", () -> BlockEntityType.Builder
                    .of(RedstoneLinkBlockEntity::new, REDSTONE_LINK.get()).build(null));

    private AllBlocks() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> LinkedControllerServerHandler.tick());
    }
}
