/* Stand-in for Minecraft's RandomSource: a source of random numbers. */
package net.minecraft.util;

import java.util.Random;

/**
 * Only two methods here; Minecraft's also offers nextFloat, nextDouble, fork.
 */
public interface RandomSource {
    int nextInt(int bound);

    boolean nextBoolean();

    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return r.nextInt(bound);
            }

            @Override
            public boolean nextBoolean() {
                return r.nextBoolean();
            }

        };
    }
}
