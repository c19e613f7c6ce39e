/*
 * Registers the two jammer blocks and one block entity type that both of them share, all under the
 * syvalio namespace. Each block is built inside a supplier, so nothing is created until
 * registration runs. The block entity supplier calls get() on both blocks, so it can only work
 * once the blocks have been registered.
 */
package fr.syvalio.registry;

import fr.syvalio.block.JammerBlock;
import fr.syvalio.block.JammerBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {

    /**
     * Both registers must be attached to the mod event bus, or the holders below never resolve and
     * their get() calls throw.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("syvalio");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "syvalio");

    /**
     * Both jammers have hardness 1.5, blast resistance 6, a metal sound and noOcclusion. Only the
     * map color differs.
     */
    public static final DeferredBlock<JammerBlock> JAMMER = BLOCKS.register("jammer",
            () -> new JammerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW).strength(1.5F, 6F)
                    .sound(SoundType.METAL).noOcclusion()));

    public static final DeferredBlock<JammerBlock> MUSIC_JAMMER = BLOCKS.register("music_jammer",
            () -> new JammerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE).strength(1.5F, 6F)
                    .sound(SoundType.METAL).noOcclusion()));

    /**
     * One type serves both blocks, so a JammerBlockEntity can exist at either one. Passing null to
     * build means no data fixer type is given.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<JammerBlockEntity>> JAMMER_BE =
            BLOCK_ENTITIES.register("jammer", () -> BlockEntityType.Builder
                    .of(JammerBlockEntity::new, JAMMER.get(), MUSIC_JAMMER.get())
                    .build(null));

    private ModBlocks() {
    }
}
