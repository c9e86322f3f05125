package game;

/**
 * A shot of BossMonster's four-shot volley, fired at the given angle and kept in
 * StageManager.sprites like the other shots.
 * Only the members its callers use; its sprite, speed and hit are written with the shooter stages.
 */
final class BossBullet extends Body {
    BossBullet(int x, int y, int angle) {
        super(x, y, angle);
    }
}
