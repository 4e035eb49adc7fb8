package app.overlay;

/**
 * One step of a SceneController: the unit number it plays (matched against TemplateParams.unit) and
 * its step index.
 */
public final class UnitEntry {
    public final int unit;
    public final int step;

    public UnitEntry(int unit, int step) {
        this.unit = unit;
        this.step = step;
    }
}
