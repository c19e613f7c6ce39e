/* Stand-in for Ponder's SceneBuildingUtil: helpers a storyboard uses to pick blocks and points. */
package net.createmod.ponder.api.scene;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class SceneBuildingUtil {

    /** A set of block positions of the scene. */
    public record Selection(Set<BlockPos> positions) {
        public Selection add(Selection other) {
            Set<BlockPos> all = new LinkedHashSet<>(positions);
            all.addAll(other.positions);
            return new Selection(all);
        }
    }

    public static final class Select {
        public Selection position(BlockPos pos) {
            return new Selection(Set.of(pos));
        }
    }

    public static final class Vectors {
        /** The centre of the given face of the block. */
        public Vec3 blockSurface(BlockPos pos, Direction face) {
            return new Vec3(pos.getX() + 0.5 + face.getStepX() * 0.5, pos.getY() + 0.5 + face.getStepY() * 0.5,
                    pos.getZ() + 0.5 + face.getStepZ() * 0.5);
        }

        public Vec3 topOf(BlockPos pos) {
            return topOf(pos.getX(), pos.getY(), pos.getZ());
        }

        public Vec3 topOf(int x, int y, int z) {
            return new Vec3(x + 0.5, y + 1, z + 0.5);
        }
    }

    private final Select select = new Select();
    private final Vectors vector = new Vectors();

    public Select select() {
        return select;
    }

    public Vectors vector() {
        return vector;
    }
}
