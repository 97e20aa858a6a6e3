package unnamed;

public final class Unit {
    public int      x;
    public int      y;
    public int      limit;
    public int      direction;
    public int      step;
    public int      speed;
    public int      tick;
    public boolean  done;
    public UnitType template;
    public int      scale = 1;

    public Unit(UnitType t) {
        this.done = false;
        this.template = t;
        this.speed    = this.template.speed;
    }

    // ---- position helpers -----------------------------------------------

    /** Shift position by (dx, dy). */
    public final void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    // ---- direction ------------------------------------------------------

    /** Set facing direction and reset the step counter. */
    public final void setDirection(int dir) {
        this.direction = dir;
        this.step      = 0;
        this.limit     = this.template.power;
    }

    // ---- spatial queries ------------------------------------------------

    /**
     * Manhattan-style distance from this unit to (tx, ty),
     * with the vertical distance halved.
     */
    public final int distanceTo(int tx, int ty) {
        return Math.abs(this.x - tx) + Math.abs(this.y - ty) / 2;
    }

    /**
     * Returns true if this unit lies further down than {@code other},
     * or on the same row and further right.
     */
    public final boolean isAheadOf(Unit other) {
        if (this.y == other.y) {
            return this.x > other.x;
        }
        return this.y > other.y;
    }

    // ---- grid / cell helpers -------------------------------------------

    public final int getCellX() {
        return this.x / 10;
    }

    public final int getCellY() {
        return this.y / 10;
    }

    /** Returns the limit expressed in cell units. */
    public final int getLimitCells() {
        return this.limit / 10;
    }

    public final void setCellX(int col) {
        this.x = col * 10;
    }

    public final void setCellY(int row) {
        this.y = row * 10;
    }
}
