package unnamed;

/**
 * x, y and z are in tenths of a pixel. The pixel getters truncate toward zero, so x = -15 reads as
 * -1.
 */
public final class Unit {
    public int      x;
    public int      y;
    public int      z;
    public int      state;
    public int      frame;
    public int      hp;
    public int      seed;
    public boolean  facingLeft;
    public UnitType type;
    public int      bobDir = 1;

    public Unit(UnitType t) {
        this.facingLeft = false;
        this.type = t;
        // The type must already have a preset applied. hp starts at its maxHp, which is 0 for
        // pickups.
        this.hp       = this.type.maxHp;
    }

    // ---- position helpers -----------------------------------------------

    /** Shift position by (dx, dy). */
    public final void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    // ---- state ----------------------------------------------------------

    /** Set the state, reset the frame counter and the height to the type's base height. */
    public final void setState(int state) {
        this.state = state;
        this.frame     = 0;
        // Every state change puts the unit back at its type's base height, e.g. 130 (13 pixels)
        // for a gargoyle.
        this.z         = this.type.baseHeight;
    }

    // ---- spatial queries ------------------------------------------------

    /**
     * Manhattan-style distance from this unit to (tx, ty),
     * with the vertical distance halved.
     */
    public final int distanceTo(int tx, int ty) {
        // Takes tenths-of-a-pixel coordinates like x and y; e.g. dx 30, dy 40 gives 30 + 20 = 50.
        // Odd vertical remainders are dropped.
        return Math.abs(this.x - tx) + Math.abs(this.y - ty) / 2;
    }

    /**
     * Returns true if this unit lies further down than {@code other},
     * or on the same row and further right.
     */
    public final boolean precedes(Unit other) {
        // Equal positions return false both ways, so the order is strict.
        if (this.y == other.y) {
            return this.x > other.x;
        }
        return this.y > other.y;
    }

    // ---- pixel helpers (x, y and z are kept in tenths of a pixel) --------

    public final int getX() {
        return this.x / 10;
    }

    public final int getY() {
        return this.y / 10;
    }

    /** Returns the height above the ground in pixels. */
    public final int getZ() {
        return this.z / 10;
    }

    /** Sets the horizontal position in pixels. */
    public final void setX(int x) {
        // Any earlier sub-pixel fraction is lost.
        this.x = x * 10;
    }

    /** Sets the depth row in pixels. */
    public final void setY(int y) {
        this.y = y * 10;
    }
}
