package game;

import unnamed.Attributes;

/**
 * Map enemy type 18, "failed research subject A", drawn from monster data 3 ("/monster/e8").
 * Only the members its callers use; its play is written with the enemies.
 */
final class Monster extends Actor {
    public Monster(Player3 player, Attributes attributes) {
        super(player, attributes);
    }
}
