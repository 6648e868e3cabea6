/*
 * Declares an empty subclass of GameRuntime that adds no members.
 */
package unnamed;

public class SpriteHelper extends GameRuntime {
}
