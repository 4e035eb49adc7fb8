package app.overlay;

import android.content.Context;

import app.layout.AssetStore;
import app.logging.Logger;

import java.util.ArrayList;

/**
 * RenderHost of the "sample" content (assets tpl/sample): every window of every step is a unit of
 * its own, numbered from 0, so a frozen frame (TemplateParams.tMs) can pick one by
 * TemplateParams.unit. Drawing and step timing are those of the sample's ScenePlaylist.
 */
public final class SceneController implements RenderHost {
    public final ScenePlaylist playlist;
    public final ArrayList units = new ArrayList();

    public SceneController(Context context, TemplateParams params, Logger log) {
        this.playlist = new ScenePlaylist(context, params, log, new AssetStore(context, "tpl/sample"));
    }

    public final void load() {
        this.playlist.reload();
        this.units.clear();
        int unit = 0;
        for (int step = 0; step < this.playlist.getCount(); step++) {
            int windows = Math.max(1, this.playlist.getLayer(step).windows.size());
            for (int w = 0; w < windows; w++) {
                this.units.add(new UnitEntry(unit++, step));
            }
        }
    }

    @Override
    public TypefaceFactory getSurface() {
        return this.playlist.getSurface();
    }

    @Override
    public SceneRenderer getLayer(int index) {
        return this.playlist.getLayer(((UnitEntry) this.units.get(index)).step);
    }

    @Override
    public ColorPalette getPalette() {
        return this.playlist.getPalette();
    }

    @Override
    public ImageCache getAnimator() {
        return this.playlist.getAnimator();
    }

    @Override
    public float getScale(int index) {
        UnitEntry entry = (UnitEntry) this.units.get(index);
        // A step's time is shared out evenly over its windows.
        int windows = Math.max(1, this.playlist.getLayer(entry.step).windows.size());
        return this.playlist.getScale(entry.step) / windows;
    }

    @Override
    public void setSize(int current, int next) {
        this.playlist.setSize(((UnitEntry) this.units.get(current)).step, ((UnitEntry) this.units.get(next)).step);
    }

    @Override
    public void setTitle(String title) {
        this.playlist.setTitle(title);
    }

    @Override
    public void setAlpha(int index) {
        this.playlist.setAlpha(((UnitEntry) this.units.get(index % this.units.size())).step);
    }

    @Override
    public int getMetric(int index) {
        UnitEntry entry = (UnitEntry) this.units.get(index);
        int first = index;
        while (first > 0 && ((UnitEntry) this.units.get(first - 1)).step == entry.step) {
            first--;
        }
        return index - first;
    }

    @Override
    public int getCount() {
        return this.units.size();
    }

    @Override
    public SceneRenderer getLayerAt(int index) {
        return this.playlist.getLayerAt(((UnitEntry) this.units.get(index)).step);
    }

    @Override
    public String getLabel(int index) {
        return this.playlist.getLabel(((UnitEntry) this.units.get(index)).step) + "#" + getMetric(index);
    }
}
