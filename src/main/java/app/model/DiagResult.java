package app.model;

import java.util.List;

/** One diagnostics run: the check rows (SettingOption) and the can-run flags (KeyedFlag). */
public final class DiagResult {
    public final List checks;
    public final List entries;

    public DiagResult(List checks, List entries) {
        this.checks = checks;
        this.entries = entries;
    }
}
