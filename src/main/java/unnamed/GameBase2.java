/*
 * Declares an empty subclass of SpriteList that adds no members.
 */
package unnamed;

public class GameBase2 extends SpriteList {
}
