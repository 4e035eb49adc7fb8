package app.overlay;

/**
 * Empty base with no members, so subclasses inherit no state or behaviour.
 */
public abstract class AbstractMarker {}
