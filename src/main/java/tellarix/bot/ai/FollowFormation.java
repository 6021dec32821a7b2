package tellarix.bot.ai;

import net.minecraft.world.phys.Vec3;

/**
 * Pure math for placing bots around the leader during follow mode.
 *
 * Slot offsets are computed in a LOCAL frame of {back, right}: back is positive
 * behind the leader, right is positive to the leader's right. The world position
 * is obtained by rotating the offset by the leader's yaw.
 */
public final class FollowFormation {

    public static final int    DEFAULT_SIZE        = 6;
    public static final double SPACING             = 2.0;
    /** Default row width when the command doesn't supply one (rows / grid).
     *  Triangle needs no width: rows auto-grow. */
    public static final int    DEFAULT_ROW_WIDTH   = 3;

    public enum Type {
        NONE,       // no formation: slot is the leader's position
        COLUMN,     // single file behind the leader (back: SPACING * (i+1), right: 0)
        LINE,       // single line abreast (right: SPACING * (i - (n-1)/2), back: SPACING)
        ROWS,       // rows of rowWidth, front row near leader, each row deeper
        TRIANGLE,   // V-wedge: row r has r+1 bots, filling row by row
        GRID,                  // same layout as rows
        SQUARE,                // hollow rings — bots line the perimeter of a square of side
        //             size centred on the leader, outermost ring first, then the
        //             inner rings.
        CIRCLE,                // bots evenly spaced around a circle centred on the leader.
        //             Radius auto-grows with headcount.
        HEXAGON,               // honeycomb: ONE bot on the leader's spot, the rest on the rings
        //             of a hex around him — ring k holds 6k bots (1, 6, 12, 18, 24, …).
        WALL,                  // dense line abreast, width = size (row_width token reuse)
    }

    /** True for formations laid out AROUND the leader rather than behind him
     *  (square circle hexagon wall). */
    public static boolean isCentred(Type t) {
        return t == Type.SQUARE || t == Type.CIRCLE
                || t == Type.HEXAGON || t == Type.WALL;
    }

    /** True for formations whose shape has world-axis symmetry (square, circle, hexagon). */
    public static boolean worldAligned(Type t) {
        return t == Type.SQUARE || t == Type.CIRCLE || t == Type.HEXAGON;
    }

    private FollowFormation() {}

    public static Type fromString(String s) {
        // Both null and unknown names give NONE.
        if (s == null) return Type.NONE;
        return switch (s.toLowerCase()) {
            case "column", "col", "file", "vertical", "line-vertical" -> Type.COLUMN;
            case "line", "abreast", "horizontal"                      -> Type.LINE;
            case "rows", "row"                                        -> Type.ROWS;
            case "triangle", "wedge", "v", "arrow"                    -> Type.TRIANGLE;
            case "grid"                                               -> Type.GRID;
            case "square", "box"                                      -> Type.SQUARE;
            case "circle", "ring", "round", "surround"                -> Type.CIRCLE;
            case "hexagon", "hex", "hexagonal"                        -> Type.HEXAGON;
            case "wall", "shieldwall", "shield_wall", "phalanx"       -> Type.WALL;
            default                                                   -> Type.NONE;
        };
    }

    /** Names accepted by {@link #fromString}, for error messages. */
    public static String[] names() {
        return new String[]{"column", "line", "rows", "triangle", "grid", "square", "circle", "hexagon", "wall"};
    }

    /**
     * Local-frame offset for slot {@code i} of {@code n} bots forming {@code type}.
     * Uses the default spacing — see the 5-arg overload for a custom one.
     */
    public static double[] localOffset(Type type, int i, int n, int rowWidth) {
        return localOffset(type, i, n, rowWidth, SPACING);
    }

    /**
     * Local-frame offset {back, right} in blocks: back positive behind the leader,
     * right positive to the leader's right.
     *
     * @param spacing block distance between adjacent ranks/files
     */
    public static double[] localOffset(Type type, int i, int n, int rowWidth, double spacing) {
        // A spacing or row width that is not positive falls back to the default.
        double s = spacing > 0 ? spacing : SPACING;
        int w = rowWidth > 0 ? rowWidth : DEFAULT_ROW_WIDTH;
        return switch (type) {
            case COLUMN   -> new double[]{ (i + 1) * s, 0 };
            // Centred about the leader. For example, n = 4 and s = 2 give right offsets -3, -1, 1,
            // 3.
            case LINE     -> new double[]{ s, (i - (n - 1) / 2.0) * s };
            case ROWS, GRID -> {
                // ceil(n / w) rows; the last row may be short and is centred.
                int rows = (n + w - 1) / w;
                int r = i / w;
                int col = i % w;
                // The last row may be short. For example, n = 7 and w = 3 put one bot in row 2,
                // centred at right 0.
                int width = Math.min(w, n - r * w);
                double back = (r + 1) * s;
                yield new double[]{ back, (col - (width - 1) / 2.0) * s };
            }
            case TRIANGLE -> {
                // Fill row by row: row r gets r+1 slots until we run out.
                int r = 0, start = 0;
                // For example, i = 4: rows hold slots 0, 1–2 and 3–5, so i sits in row 2 at
                // position 1 of 3, giving right 0 and back 3s.
                while (start + (r + 1) <= i) { start += r + 1; r++; }
                int posInRow = i - start;
                int rowLen = r + 1;
                yield new double[]{ (r + 1) * s, (posInRow - (rowLen - 1) / 2.0) * s };
            }
            case SQUARE   -> squareOffset(i, size(rowWidth), s);
            case CIRCLE   -> circleOffset(i, n, size(rowWidth), s);
            case HEXAGON  -> hexOffset(i, s);
            case WALL     -> {
                // Dense abreast line — rows of row_width, the first level with the
                // leader, deepening with headcount.
                int wide = size(rowWidth);
                int r = i / wide;
                int col = i % wide;
                int width = Math.min(wide, n - r * wide);
                // Row 0 has back 0, level with the leader; each further row is s deeper.
                yield new double[]{ r * s, (col - (width - 1) / 2.0) * s };
            }
            case NONE -> new double[]{ 0, 0 };
        };
    }

    /** Capacity for a ring formation — DEFAULT_SIZE unless the user passed one. */
    private static int size(int rowWidth) { return rowWidth > 0 ? rowWidth : DEFAULT_SIZE; }

    /**
     * Hollow-square ring walk: ring k is the border of the side-(size−2k) square, outermost
     * ring first, walked along the front row left → right, down the right column, along the
     * back row right → left and up the left column. A side-1 ring is the single centre cell.
     * Consecutive cells are exactly s apart and the square is centred on the leader.
     */
    private static double[] squareOffset(int i, int size, double s) {
        // A size below 1 is treated as 1, a single centre cell.
        int sq = Math.max(1, size);
        int seen = 0;
        // Total capacity is size²: size 4 gives rings of 12 and 4, size 3 gives 8 plus the centre
        // cell. Slots beyond capacity fall to the leader's spot.
        for (int k = 0; k * 2 < sq; k++) {
            int side  = sq - 2 * k;                       // number of grid cells along this ring's side
            int cells = side <= 1 ? 1 : 4 * side - 4;     // perimeter count (side 1 = the centre cell)
            if (i >= seen + cells) { seen += cells; continue; }
            int j = i - seen;                    // position within this ring, walking the perimeter
            int row, col;
            if (side <= 1) {                     // single centre cell
                row = k; col = k;
            } else if (j < side) {               // front row, left → right
                col = k + j;                                   row = k;
            } else if (j < side + (side - 1)) { // right column, front → back
                col = k + side - 1;                            row = k + 1 + (j - side);
            } else if (j < side + 2 * (side - 1)) { // back row, right → left
                int t = j - (side + side - 1);                 col = k + side - 2 - t; row = k + side - 1;
            } else {                              // left column, back → front
                int t = j - (side + 2 * (side - 1));           col = k;                row = k + side - 2 - t;
            }
            // Rows map to back and columns to right. For example, side 3 gives centre 1, so
            // offsets are -s, 0, s; row 0 lies in front of the leader.
            double centre = (sq - 1) / 2.0;
            return new double[]{ (row - centre) * s, (col - centre) * s };
        }
        return new double[]{ 0, 0 };             // capacity overflow
    }

    /** Evenly spaced on a circle around the leader, first bot straight behind. The radius
     *  is (size−1)·s/2 (at least s/2), grown to s/(2sin(π/n)) so adjacent bots stay at
     *  least s apart at full headcount. */
    private static double[] circleOffset(int i, int n, int size, double s) {
        int count = Math.max(1, n);
        // For example, the default size 6 with s = 2 gives radius 5. With n = 20 the spacing rule
        // raises it to 2 / (2·sin(π/20)) ≈ 6.39.
        double radius = Math.max(1, size - 1) * s / 2.0;
        if (count > 1) {
            radius = Math.max(radius, s / (2.0 * Math.sin(Math.PI / count)));
        }
        double angle = 2.0 * Math.PI * i / count;
        // Angle 0 gives back = radius and right = 0, so slot 0 is straight behind.
        return new double[]{ Math.cos(angle) * radius, Math.sin(angle) * radius };
    }

    /**
     * Honeycomb: slot 0 = the leader's spot, slot i>0 walks the rings of a hex centred
     * there — ring r holds 6r bots, starting from the vertex straight behind the leader
     * and stepping around the outline. Rings are s apart.
     */
    private static double[] hexOffset(int i, double s) {
        if (i == 0) return new double[]{ 0, 0 };
        int idx = i - 1;
        int seen = 0;
        // The ring cap allows 6·(1+…+63) = 12096 ring slots; any index beyond that falls to the
        // leader's spot.
        for (int r = 1; r < 64; r++) {
            int cells = 6 * r;
            if (idx >= seen + cells) { seen += cells; continue; }
            int j = idx - seen;
            int edge = j / r;                    // which of the 6 sides this bot sits on
            int step = j % r;                    // position along that side, 0..r-1
            double radius = r * s;
            double a0 = Math.toRadians(60 * edge);
            double a1 = Math.toRadians(60 * (edge + 1));
            double x0 = Math.cos(a0) * radius, z0 = Math.sin(a0) * radius;
            double x1 = Math.cos(a1) * radius, z1 = Math.sin(a1) * radius;
            // Points interpolate along the straight edge between adjacent vertices, so they sit on
            // the hexagon's outline, not on the circle.
            double t = (double) step / r;
            return new double[]{ x0 + (x1 - x0) * t, z0 + (z1 - z0) * t };
        }
        return new double[]{ 0, 0 };
    }

    /** True for formations whose slot 0 is the leader's own spot — when the centre
     *  is taken, slot indices shift by one to skip it.
     */
    public static boolean reservesCentre(Type t) {
        return t == Type.HEXAGON;
    }

    /** {@link #slotWorld(Type, int, int, int, Vec3, float)}, skipping the centre slot
     *  when it is taken and the formation reserves it. */
    public static Vec3 slotWorld(Type type, int i, int n, int rowWidth,
                                 Vec3 leaderPos, float leaderYawDeg, boolean centreTaken) {
        boolean shift = centreTaken && reservesCentre(type);
        // Shifting i past 0 keeps bots off the centre cell when it is occupied.
        return slotWorld(type, shift ? i + 1 : i, shift ? n + 1 : n, rowWidth, leaderPos, leaderYawDeg);
    }

    /** {@link #slotWorldSpaced}, skipping the centre slot when it is taken and the
     *  formation reserves it. */
    public static Vec3 slotWorldSpacedCentred(Type type, int i, int n, int rowWidth,
                                              Vec3 leaderPos, float leaderYawDeg,
                                              boolean centreTaken, double spacing) {
        boolean shift = centreTaken && reservesCentre(type);
        return slotWorldSpaced(type, shift ? i + 1 : i, shift ? n + 1 : n, rowWidth, leaderPos, leaderYawDeg, spacing);
    }

    /** {@link #slotWorldSpaced} with the default spacing. */
    public static Vec3 slotWorld(Type type, int i, int n, int rowWidth,
                                 Vec3 leaderPos, float leaderYawDeg) {
        return slotWorldSpaced(type, i, n, rowWidth, leaderPos, leaderYawDeg, SPACING);
    }

    /**
     * The oriented slot: {@link #localOffset} rotated about +Y through the leader's
     * yaw. Forward is Minecraft's look direction (-sin yaw, 0, cos yaw); positive
     * back moves opposite to it, positive right is forward turned 90° right.
     */
    public static Vec3 slotWorldSpaced(Type type, int i, int n, int rowWidth,
                                       Vec3 leaderPos, float leaderYawDeg, double spacing) {
        // NONE returns the leader's own position object.
        if (type == Type.NONE) return leaderPos;
        // An n below 1 is treated as 1.
        double[] off = localOffset(type, i, Math.max(1, n), rowWidth, spacing);
        double back = off[0];   // forward-axis distance, positive = BEHIND the leader
        double side = off[1];   // right-axis distance, positive = to leader's RIGHT
        double yaw = Math.toRadians(leaderYawDeg);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);   // unit forward
        double rx = Math.cos(yaw), rz = Math.sin(yaw);    // unit right
        double x = leaderPos.x - fx * back + rx * side;
        double z = leaderPos.z - fz * back + rz * side;
        return new Vec3(x, leaderPos.y, z);
    }
}
