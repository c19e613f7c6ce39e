/*
 * Stand-in for Ponder's PonderSceneRegistrationHelper: records, for a plugin, each storyboard with
 * the components (items) it is shown for and the name of its schematic, into the list PonderIndex
 * keeps (PonderIndex reads the schematic when it builds the scene).
 */
package net.createmod.ponder.api.registration;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;

import java.util.List;

public class PonderSceneRegistrationHelper<T> {

    /** The program of one scene. */
    @FunctionalInterface
    public interface StoryBoard {
        void program(SceneBuilder scene, SceneBuildingUtil util);
    }

    /** One registered storyboard. */
    public record Entry<T>(String namespace, List<T> components, String schematic, StoryBoard board) {}

    private final String namespace;
    private final List<Entry<T>> entries;

    public PonderSceneRegistrationHelper(String namespace, List<Entry<T>> entries) {
        this.namespace = namespace;
        this.entries = entries;
    }

    @SafeVarargs
    public final StoryBoards forComponents(T... components) {
        return new StoryBoards(List.of(components));
    }

    /** Storyboards for one set of components. */
    public final class StoryBoards {
        private final List<T> components;

        StoryBoards(List<T> components) {
            this.components = components;
        }

        public StoryBoards addStoryBoard(String schematic, StoryBoard board) {
            entries.add(new Entry<>(namespace, components, schematic, board));
            return this;
        }
    }
}
