/*
 * Registers three Ponder storyboards and builds each one step by step through a SceneBuilder,
 * where the order of calls is the scene's timeline and each idle call moves it forward.
 * registerScenes attaches the tablet scene (liaison) and the two jammer scenes to their
 * components. liaison places a casing, a lamp and a receiver link, writes the link's frequency
 * into its block entity NBT, then sets the powered and lit states by hand to show a key at work.
 * jammer and musicJammer both delegate to zone and differ only in block, colour and captions. text
 * is the shared caption helper that every scene uses.
 */
package fr.syvalio.client;

import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;

import fr.syvalio.SyvaLio;
import fr.syvalio.registry.ModBlocks;
import fr.syvalio.registry.ModItems;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ponder scenes: how the Liaison tablet drives a Redstone Link, and how the
 * jammers cut the network of a zone.
 */
public final class PocketPonder implements PonderPlugin {

    @Override
    public String getModId() {
        // Returned as the namespace of this plugin's scenes.
        return "syvalio";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // The Liaison scene is shown only from the link tablet, while the jammer scene is listed
        // under three components so that the jammer, the tablet and the phone all reach it.
        helper.forComponents(SyvaLio.id("link_tablet"))
                .addStoryBoard("plate", PocketPonder::liaison);
        helper.forComponents(
                        SyvaLio.id("jammer"), SyvaLio.id("link_tablet"), SyvaLio.id("phone"))
                .addStoryBoard("plate", PocketPonder::jammer);
        helper.forComponents(SyvaLio.id("music_jammer"))
                .addStoryBoard("plate", PocketPonder::musicJammer);
    }

    /** A caption, then a pause long enough to read it. */
    private static void text(SceneBuilder scene, int ticks, String en, Vec3 target) {
        // showText(ticks) keeps the caption up for that many ticks, and attachKeyFrame lets the
        // viewer jump straight to this caption.
        scene.overlay()
                .showText(ticks)
                .text(en)
                .pointAt(target)
                .placeNearTarget()
                .attachKeyFrame();
        // The extra ten ticks let the caption finish before the next step starts, so text(scene,
        // 70, ...) moves the timeline on by 80 ticks.
        scene.idle(ticks + 10);
    }

    /** The Liaison app: one key, one Redstone Link, picked and written. */
    static void liaison(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("liaison", "Powering Redstone Links with a key");
        // A 7 by 7 plate from (0,0), so x=3, z=3 is the centre column that the positions below are
        // built around.
        scene.configureBasePlate(0, 0, 7);
        scene.showBasePlate();
        scene.idle(10);

        // The casing sits in the centre, the link on its north side at z=2, and the lamp on top of
        // the casing.
        BlockPos block = new BlockPos(3, 1, 3);
        BlockPos link = new BlockPos(3, 1, 2);
        BlockPos lamp = new BlockPos(3, 2, 3);
        // Create's link is looked up by id and set as a receiver facing north, away from the
        // casing at z=3.
        BlockState receiver =
                BuiltInRegistries.BLOCK
                        .get(ResourceLocation.fromNamespaceAndPath("create", "redstone_link"))
                        .defaultBlockState()
                        .setValue(RedstoneLinkBlock.RECEIVER, true)
                        .setValue(DirectionalBlock.FACING, Direction.NORTH);

        // setBlock only places the blocks in the scene world; they stay hidden until the
        // showSection calls below reveal them.
        scene.world()
                .setBlock(
                        block,
                        BuiltInRegistries.BLOCK
                                .get(ResourceLocation.fromNamespaceAndPath("create", "andesite_casing"))
                                .defaultBlockState(),
                        false);
        scene.world().setBlock(lamp, Blocks.REDSTONE_LAMP.defaultBlockState(), false);
        scene.world().setBlock(link, receiver, false);
        // The casing and lamp drop into view together, and the link slides in from the south five
        // ticks later.
        scene.world().showSection(util.select().position(block).add(util.select().position(lamp)), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(link), Direction.SOUTH);
        scene.idle(15);

        Vec3 top = util.vector().blockSurface(link, Direction.NORTH);
        text(
                scene, 70,
                "The Link Tablet replaces a Linked Controller: its keys power Redstone Links.",
                top);

        ItemStack brass =
                new ItemStack(
                        BuiltInRegistries.ITEM.get(
                                ResourceLocation.fromNamespaceAndPath("create", "brass_ingot")));
        ItemStack redstone = new ItemStack(Items.REDSTONE);
        // The two item hints are offset in opposite directions (±0.3, ±0.2) so their icons don't
        // overlap, and both last 60 ticks.
        scene.overlay().showControls(top.add(0.3, 0.2, 0.0), Pointing.DOWN, 60).withItem(brass);
        scene.overlay().showControls(top.add(-0.3, -0.2, 0.0), Pointing.UP, 60).withItem(redstone);
        // Writing the two stacks into the link's FrequencyFirst and FrequencyLast entries sets the
        // frequency shown on the link; saveOptional serialises each stack with the scene world's
        // registry lookup.
        scene.world()
                .modifyBlockEntityNBT(
                        util.select().position(link),
                        RedstoneLinkBlockEntity.class,
                        nbt -> {
                            nbt.put(
                                    "FrequencyFirst",
                                    brass.saveOptional(scene.world().getHolderLookupProvider()));
                            nbt.put(
                                    "FrequencyLast",
                                    redstone.saveOptional(scene.world().getHolderLookupProvider()));
                        });
        text(scene, 80, "Set a frequency on the receiver, as usual: two items.", top);

        // The tablet hint points at (1,1,1), a free spot on the plate away from the link.
        scene.overlay()
                .showControls(util.vector().topOf(1, 1, 1), Pointing.DOWN, 70)
                .rightClick()
                .withItem(new ItemStack(ModItems.LINK_TABLET.get()));
        text(
                scene, 80,
                "In the Liaison app, pick a key and give it the same two items.",
                util.vector().topOf(1, 0, 1));

        scene.overlay()
                .showControls(util.vector().topOf(1, 1, 1), Pointing.DOWN, 70)
                .rightClick()
                .whileSneaking()
                .withItem(new ItemStack(ModItems.LINK_TABLET.get()));
        // No redstone runs in the scene: the link's POWERED state and the lamp's LIT state are
        // switched directly to show the result of the sneak click.
        scene.world().modifyBlock(link, s -> s.setValue(RedstoneLinkBlock.POWERED, true), false);
        scene.world().modifyBlock(lamp, s -> s.setValue(RedstoneLampBlock.LIT, true), false);
        scene.effects().indicateRedstone(link);
        text(
                scene, 90,
                "Sneak and right click to write at once: the link is powered while the key is held.",
                util.vector().topOf(lamp));

        // Both states are turned back off, so the last caption and the scene's end show the link
        // at rest.
        scene.world().modifyBlock(link, s -> s.setValue(RedstoneLinkBlock.POWERED, false), false);
        scene.world().modifyBlock(lamp, s -> s.setValue(RedstoneLampBlock.LIT, false), false);
        text(scene, 70, "A phone has every other app, but no keys.", util.vector().topOf(1, 0, 1));
        scene.markAsFinished();
    }

    /** Shared by both jammers: a block on the plate, then its radius blooming. */
    private static void zone(
            SceneBuilder scene,
            SceneBuildingUtil util,
            BlockPos pos,
            BlockState state,
            PonderPalette colour,
            String[] lines) {
        // zone expects lines to hold at least three captions, used in order as indexes 0, 1 and 2.
        scene.configureBasePlate(0, 0, 7);
        scene.showBasePlate();
        scene.idle(10);
        scene.world().setBlock(pos, state, false);
        scene.world().showSection(util.select().position(pos), Direction.DOWN);
        scene.idle(15);

        text(scene, 80, lines[0], util.vector().topOf(pos));

        // The white outline frames the block itself while the caption about the value box on its
        // sides is up.
        scene.overlay().showOutline(PonderPalette.WHITE, "box", util.select().position(pos), 70);
        text(scene, 70, lines[1], util.vector().blockSurface(pos, Direction.NORTH));

        // Three outlines share the slot "zone", so each one chases the previous box to its new
        // size. For r = 1..3 the box grows r blocks sideways and r-1 vertically. At r=3 the block
        // at (3,1,3), spanning 3..4, becomes x and z 0..7, which is the whole plate.
        for (int r = 1; r <= 3; r++) {
            scene.overlay().chaseBoundingBoxOutline(
                    colour,
                    "zone",
                    new AABB(pos).inflate(r, r - 1, r),
                    60);
            scene.idle(12);
        }
        // The last caption points at (5,0,5), a spot on the plate inside the widest ring.
        text(scene, 90, lines[2], util.vector().topOf(5, 0, 5));
        scene.markAsFinished();
    }

    static void jammer(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("jammer", "Cutting the tablets' network");
        // jammer shows its block in red with the network captions; musicJammer below uses the same
        // layout in blue.
        zone(
                scene,
                util,
                new BlockPos(3, 1, 3),
                ModBlocks.JAMMER.get().defaultBlockState(),
                PonderPalette.RED,
                new String[] {
                    "Around a Signal Jammer, tablets and phones have no network: no message, call, photo, shared music or Liaison key.",
                    "Set its radius in the value box on its sides, up to 64 blocks.",
                    "Messages are kept: they arrive when the player leaves the zone."
                });
    }

    static void musicJammer(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("music_jammer", "Keeping a place quiet");
        zone(
                scene,
                util,
                new BlockPos(3, 1, 3),
                ModBlocks.MUSIC_JAMMER.get().defaultBlockState(),
                PonderPalette.BLUE,
                new String[] {
                    "Around a Music Jammer, the music players share is neither sent nor heard.",
                    "Set its radius in the value box on its sides, up to 64 blocks.",
                    "Messages and calls still work, and everyone can listen to their own music."
                });
    }
}
