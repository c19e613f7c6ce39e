/* Stand-in for the submarine mod's registrations: the "create_submarine:barometer" block and its
 * block entity type, and the diving chestplate and leggings (plain items). The host calls
 * register(modBus) with the other mods' registrations. */
package com.maxenonyme.createsubmarine;

import com.maxenonyme.createsubmarine.submarine.block.BarometerBlock;
import com.maxenonyme.createsubmarine.submarine.block.entity.BarometerBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Declares the create_submarine barometer block, a block entity type that makes
 * BarometerBlockEntity for that block, and two plain items; register(modBus) attaches all three
 * deferred registers.
 */
public final class CreateSubmarine {
    public static final String MODID = "create_submarine";

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MODID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    public static final DeferredHolder<Block, BarometerBlock> BAROMETER =
            BLOCKS.register("barometer", () -> new BarometerBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BarometerBlockEntity>> BAROMETER_ENTITY =
            BLOCK_ENTITIES.register("barometer", () -> BlockEntityType.Builder.of(BarometerBlockEntity::new, BAROMETER.get()).build(null));

    public static final DeferredHolder<Item, Item> DIVING_CHESTPLATE =
            ITEMS.register("diving_chestplate", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> DIVING_LEGGINGS =
            ITEMS.register("diving_leggings", () -> new Item(new Item.Properties()));

    private CreateSubmarine() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ITEMS.register(modBus);
    }
}
