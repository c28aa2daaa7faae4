package xy.godot.plugin.playintegrity;

/**
 * Empty resource class of the plugin.
 */
public final class R {
    /** Private constructor, so it cannot be instantiated */
    private R() {
    }
}
