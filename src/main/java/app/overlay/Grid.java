/*
 * Holds a list of rows with a cell size; the list is kept as given, not copied.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.List;

public final class Grid {
    public final List rows;
    public final float cellSize;

public Grid( ArrayList rows, float cellSize) {
       super();
       this.rows = (List)rows;
       this.cellSize = cellSize;
    }}
