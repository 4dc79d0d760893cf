/**
 * Converts a compact path-command stream into per-path drawing records, using static state that
 * all helpers share during one render call. For each path it reads a mode and then runs move,
 * line, horizontal, vertical, cubic and smooth-cubic commands. Their byte coordinates are scaled,
 * optionally rotated and jittered, and centered by applyTransform. In mode 1 the edges are turned
 * into per-row x crossings, which are sorted and paired into horizontal spans; in mode 2 each edge
 * is kept as a line segment; mode 0 emits an empty record. configure must run before setScale,
 * because setScale only shrinks the scale when a rotation is already set.
 */
public final class PathRenderer {

    private static Object[] stream;
    private static int mode;
    private static int scale;
    private static int halfScale;
    private static boolean pending;
    private static int lastDir;
    private static int posX;
    private static int posY;
    /**
     * Holds the reflection of the last cubic's second control point, already transformed. The next
     * smooth curve uses it as its first control point.
     */
    private static int[] segment = new int[2];
    /**
     * Per-row crossing x values for mode 1: 440 rows of up to 32 entries each. segmentCounts
     * records how many are filled and is cleared for each path.
     */
    private static byte[] segmentCounts = new byte[440];
    private static short[][] segmentData = new short[440][32];
    private static int sampleCount;
    /**
     * Mode-2 edge store as (sx, sy, ex, ey); sampleCount is the number of filled entries.
     */
    private static short[][] segments = new short[800][4];
    private static int maxX;
    private static int maxY;
    /**
     * The last absolute coordinates read by a point command, in untransformed stream units.
     * Horizontal and vertical commands reuse them.
     */
    private static int lastA;
    private static int lastB;
    private static int rotation;
    private static int jitter;
    /**
     * High-water marks across all render calls; render never resets them.
     */
    private static int maxSamples;
    private static int maxCount;

    public static void configure(boolean randomRotate, int amount) {
        // Uses the scale left by the previous setScale call, since configure runs before the new
        // scale is set.
        jitter = LayoutUtil.shiftDown13((((PathRenderer.scale >> 4) * amount)));
        if(randomRotate) {
            rotation = GameFlow.randomInt(51470);
        } else {
            rotation = 0;
        }
    }

    public static void setScale(int scale2) {
        PathRenderer.scale = scale2;
        // halfScale is taken before the rotation shrink, so points stay centered in the full
        // square.
        PathRenderer.halfScale = PathRenderer.scale >> 1;
        if(PathRenderer.rotation != 0) {
            // shrink by about 1/sqrt(2) so a rotated shape still fits
            PathRenderer.scale = ((PathRenderer.scale * 5792) >> 13);
        }
    }

    public static void render(Object[] inBuf, Object[] outBuf, boolean flag) {
        LayoutUtil.resetBuffer(outBuf);
        PathRenderer.maxX = 0;
        PathRenderer.maxY = 0;
        PathRenderer.stream = inBuf;
        LayoutUtil.setPosition(inBuf, 0);
        // Output starts with the path count, followed by one placeholder short per path. Each
        // placeholder is overwritten below with the position where that path's record begins,
        // forming an offset table.
        short count = LayoutUtil.readShort(inBuf);
        LayoutUtil.writeShort(outBuf, count);
        int outPtr = LayoutUtil.getPosition(outBuf);
        for(int i = 0; i < count; i++) {
            LayoutUtil.writeShort(outBuf, 0);
        }
        int[] pts = new int[2];
        int[] ctrl0 = new int[2];
        int[] ctrl1 = new int[2];
        int[] pt = new int[2];
        for(int p = 0; p < count; p++) {
            int curMode;
            LayoutUtil.setShortAt(outBuf, outPtr + (p << 1), LayoutUtil.getPosition(outBuf));
            PathRenderer.mode = LayoutUtil.readByte(inBuf);
            // Without flag, filled paths are downgraded to empty records.
            if((PathRenderer.mode == 1) && !flag) {
                PathRenderer.mode = 0;
            }
            GameFlow.clearBytes(PathRenderer.segmentCounts, 0, PathRenderer.segmentCounts.length);
            sampleCount = 0;
            // Copied unchanged into the record header for modes 1 and 2.
            int prevScale = LayoutUtil.readInt(inBuf);
            short c2 = LayoutUtil.readShort(inBuf);
            for(int i2 = 0; i2 < c2; i2++) {
                // Command bytes are the ASCII letters m, c, l, s, h and v, plus z.
                char op = (char)LayoutUtil.readByte(inBuf);
                switch(op) {
                    case 109:
                        // A move first closes the previous subpath back to its start point, which
                        // pts still holds from the last move.
                        flushPending(pts);
                        readPointAB(pts);
                        applyTransform(pts);
                        PathRenderer.pending = true;
                        PathRenderer.posX = pts[0];
                        PathRenderer.posY = pts[1];
                        // Resetting lastDir stops a direction change from being detected across
                        // unconnected subpaths.
                        if(PathRenderer.mode == 1) {
                            PathRenderer.lastDir = 0;
                        }
                        break;
                    case 99:
                        readVector(ctrl0);
                        readVector(ctrl1);
                        readPointAB(pt);
                        applyTransform(ctrl0);
                        applyTransform(ctrl1);
                        applyTransform(pt);
                        drawCurve(ctrl0, ctrl1, pt);
                        break;
                    case 108:
                        readPointAB(pt);
                        applyTransform(pt);
                        lineTo(pt);
                        break;
                    case 115:
                        readVector(ctrl1);
                        readPointAB(pt);
                        applyTransform(ctrl1);
                        applyTransform(pt);
                        drawCurve(PathRenderer.segment, ctrl1, pt);
                        break;
                    case 104:
                        pt[0] = PathRenderer.lastA = readCoordX();
                        pt[1] = PathRenderer.lastB;
                        applyTransform(pt);
                        lineTo(pt);
                        break;
                    case 118:
                        pt[0] = PathRenderer.lastA;
                        pt[1] = PathRenderer.lastB = readCoordX();
                        applyTransform(pt);
                        lineTo(pt);
                        break;
                    // Close does nothing here; closing happens in flushPending at the next move or
                    // at the end of the path.
                    case 122:
                        break;
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 105:
                    case 106:
                    case 107:
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                    case 114:
                    case 116:
                    case 117:
                    case 119:
                    case 120:
                    case 121:
                    default:
                        // Any other command returns from render at once, skipping the remaining
                        // paths and the final flipBuffer.
                        return;
                }
            }
            flushPending(pts);
            // The record header is a mode byte, a short count and an int. Mode 0 writes type 1
            // with no spans.
            if((PathRenderer.mode == 0)) {
                LayoutUtil.writeByte(outBuf, 1);
                LayoutUtil.writeShort(outBuf, 0);
                LayoutUtil.writeInt(outBuf, 0);
            } else
            if(((curMode = PathRenderer.mode) == 1)) {
                // Crossings come in pairs, so total is the number of spans; a row with 5 crossings
                // contributes 2.
                int total = 0;
                for(int i3 = 0; i3 < 440; i3++) {
                    total += PathRenderer.segmentCounts[i3] >> 1;
                }

                LayoutUtil.writeByte(outBuf, (curMode));
                LayoutUtil.writeShort(outBuf, total);
                LayoutUtil.writeInt(outBuf, prevScale);
                if(total != 0) {
                    for(int row = 0; row < 440; row++) {
                        byte c3 = PathRenderer.segmentCounts[row];
                        if(c3 > maxCount) {
                            maxCount = c3;
                        }
                        if(c3 > 0) {
                            // Sorting lets consecutive pairs be read as inside spans. For example,
                            // crossings 30, 10, 50, 20 become spans 10 to 20 and 30 to 50, each
                            // written as (row, start x, width).
                            LayoutUtil.sortShorts(PathRenderer.segmentData[row], 0, c3 - 1);
                            for(int col = 0; col < c3; col += 2) {
                                LayoutUtil.writeShort(outBuf, row);
                                LayoutUtil.writeShort(outBuf, segmentData[row][col]);
                                LayoutUtil.writeShort(outBuf, segmentData[row][col + 1] - segmentData[row][col]);
                                trackBounds(segmentData[row][col], row);
                                trackBounds(segmentData[row][col + 1], row);
                            }
                        }
                    }

                }
            } else
            if(((curMode) == 2)) {
                if(sampleCount > maxSamples) {
                    maxSamples = sampleCount;
                }
                LayoutUtil.writeByte(outBuf, (curMode));
                LayoutUtil.writeShort(outBuf, sampleCount);
                LayoutUtil.writeInt(outBuf, prevScale);
                if(sampleCount != 0) {
                    for(int seg = 0; seg < sampleCount; seg++) {
                        LayoutUtil.writeShort(outBuf, PathRenderer.segments[seg][0]);
                        LayoutUtil.writeShort(outBuf, PathRenderer.segments[seg][1]);
                        LayoutUtil.writeShort(outBuf, PathRenderer.segments[seg][2]);
                        LayoutUtil.writeShort(outBuf, PathRenderer.segments[seg][3]);
                        trackBounds(PathRenderer.segments[seg][0], PathRenderer.segments[seg][1]);
                        trackBounds(PathRenderer.segments[seg][2], PathRenderer.segments[seg][3]);
                    }

                }
            }
        }
        LayoutUtil.flipBuffer(outBuf);
    }

    private static int readCoordX() {
        // Scales a stream byte by scale/138; with scale 440, a byte of 69 gives 220.
        return LayoutUtil.readByte(stream) * scale / 138;
    }

    /**
     * Uses the same formula as readCoordX, but serves control points, which leave lastA and lastB
     * unchanged.
     */
    private static int readCoordY() {
        return LayoutUtil.readByte(stream) * scale / 138;
    }

    private static void readPointAB(int[] pt) {
        pt[0] = PathRenderer.lastA = PathRenderer.readCoordX();
        pt[1] = PathRenderer.lastB = PathRenderer.readCoordX();
    }

    private static void readVector(int[] v) {
        v[0] = readCoordY();
        v[1] = readCoordY();
    }

    /**
     * Rotates around the origin with 13-bit fixed-point sine and cosine and adds a random offset
     * in -jitter..jitter on each axis. It then shifts by halfScale, so with scale 440 the point
     * (0,0) becomes (220,220).
     */
    private static void applyTransform(int[] pt) {
        int i = PathRenderer.rotation;
        int[] ptRef = pt;
        if(i != 0) {
            int c = LayoutUtil.fixedCos(i);
            int s = LayoutUtil.fixedSin(i);
            int dx = (ptRef[0] * c - ptRef[1] * s) >> 13;
            int dy = (ptRef[0] * s + ptRef[1] * c) >> 13;
            ptRef[0] = dx;
            ptRef[1] = dy;
        }
        if(PathRenderer.jitter > 0) {
            pt[0] += GameFlow.randomInt((PathRenderer.jitter << 1) + 1) - PathRenderer.jitter;
            pt[1] += GameFlow.randomInt((PathRenderer.jitter << 1) + 1) - PathRenderer.jitter;
        }
        pt[0] += PathRenderer.halfScale;
        pt[1] += PathRenderer.halfScale;
    }

    /**
     * Only mode 1 closes the subpath, with an edge back to pt. If the closing row then holds an
     * odd number of crossings, pt is added again so that row pairs up.
     */
    private static void flushPending(int[] pt) {
        if(PathRenderer.pending) {
            if((PathRenderer.mode == 1)) {
                PathRenderer.lineTo(pt);
                int row = pt[1];
                if((row >= 0) && (row < 440)) {
                    if(((PathRenderer.segmentCounts[row] & 1) != 0)) {
                        addSample(pt[0], pt[1]);
                    }
                }
            }
            PathRenderer.pending = false;
        }
    }

    /**
     * Mode 1 adds one crossing per row entered, leaving out the start row and including the end
     * row, so a shared vertex is counted once. Horizontal edges add nothing and keep lastDir.
     */
    private static void lineTo(int[] pt) {
        if(PathRenderer.mode == 0) {
            return;
        }
        if(PathRenderer.mode == 1) {
            int endX = pt[0],
                     endY = pt[1],
                     startX = PathRenderer.posX;
            int endYVal = endY,
                      ddy = endYVal - PathRenderer.posY,
                      dir;
            if((dir = LayoutUtil.sign(ddy)) != 0) {
                // A reversal of vertical direction marks a peak or valley, so the turning vertex
                // gets a second crossing to keep its row paired.
                if(PathRenderer.lastDir == -dir) {
                    addSample(PathRenderer.posX, PathRenderer.posY);
                }
                PathRenderer.lastDir = dir;
                // x is stepped in 13-bit fixed point, starting half a pixel in
                int xStart = (PathRenderer.posX << 13) + 4096,
                     step = ((endX - PathRenderer.posX) << 13) / (dir * ddy);
                while(PathRenderer.posY != endY) {
                    PathRenderer.posY += dir;
                    addSample((xStart += step) >> 13, PathRenderer.posY);
                }
            }
            PathRenderer.posX = endX;
        } else
        if(PathRenderer.mode == 2) {
            // Mode 2 records the edge as it is; sampleCount is incremented here and serves as the
            // segment count.
            int sx = PathRenderer.posX, sy = PathRenderer.posY, ex = pt[0], ey = pt[1];
            PathRenderer.segments[sampleCount][0] = (short)sx;
            PathRenderer.segments[sampleCount][1] = (short)sy;
            PathRenderer.segments[sampleCount][2] = (short)ex;
            PathRenderer.segments[sampleCount++][3] = (short)ey;
            PathRenderer.posX = pt[0];
            PathRenderer.posY = pt[1];
        }
    }

    private static void drawCurve(int[] ctrl0, int[] ctrl1, int[] end) {
        int[] start = new int[]{
            PathRenderer.posX, PathRenderer.posY
        };
        int[] out = new int[]{
            start[0], start[1]
        };
        int[] lastPt = new int[2];
        int parts = 512;
        int t = 0;
        // cubic Bezier with t in 0..1024; the step halves until points lie close enough
        while(t < 1024) {
            int t1 = t + parts,
                      rem = 1024 - t1;
            // These are Bernstein weights that sum to about 1024. At t1 = 512, c0 and c3 are 128
            // each and c1 and c2 are 384 each.
            int c0 = (rem * rem * rem) >> 20,
                      c1 = (3 * t1 * rem * rem) >> 20,
                      c2 = (3 * t1 * t1 * rem) >> 20,
                      c3 = (t1 * t1 * t1) >> 20;
            lastPt[0] = (c0 * start[0] + c1 * ctrl0[0] + c2 * ctrl1[0] + c3 * end[0]) >> 10;
            lastPt[1] = (c0 * start[1] + c1 * ctrl0[1] + c2 * ctrl1[1] + c3 * end[1]) >> 10;
            // A step is accepted when it moves the point by at most 10 units (squared distance
            // 100) or can no longer be halved.
            if((LayoutUtil.squaredDistance(out, lastPt) > 100) && (parts > 1)) {
                parts >>= 1;
            } else {
                PathRenderer.lineTo(lastPt);
                t += parts;
                LayoutUtil.copyPoint(out, lastPt);
                // After a step, parts grows back to the largest power of two that divides t. From
                // t 256 with parts 256, the next point at 512 restores parts to 512.
                while((t & parts) == 0) {
                    parts <<= 1;
                }
            }
        }
        PathRenderer.segment[0] = (end[0] << 1) - ctrl1[0];
        PathRenderer.segment[1] = (end[1] << 1) - ctrl1[1];
    }

    /**
     * Crossings outside rows 0..439, or beyond 32 in one row, are dropped silently.
     */
    private static void addSample(int x, int row) {
        if((row >= 0) && (row < 440) && (PathRenderer.segmentCounts[row] < 32)) {
            PathRenderer.segmentData[row][PathRenderer.segmentCounts[row]++] = (short)x;
        }
    }

    /**
     * Tracks the largest x and y written during this render call; both reset to 0 at its start.
     */
    private static void trackBounds(int x, int y) {
        if(x > PathRenderer.maxX) {
            PathRenderer.maxX = x;
        }
        if(y > PathRenderer.maxY) {
            PathRenderer.maxY = y;
        }
    }

}
