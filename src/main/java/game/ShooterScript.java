package game;

/**
 * The stage-3 (shooter) script. Only the members its callers use; its play is written with the
 * shooter stages.
 */
final class ShooterScript extends IdleAction {
}
