/**
 * Decodes a packed path stored in an Object[] (read through LayoutUtil's position cursor),
 * measures each segment's length, and draws only the part of the path between two fractions of its
 * total length. loadPath must run first: it fills the shared static tables segmentLengths,
 * segmentOrder and totalLength. It also fixes a draw order in which type-2 (line) segments come
 * before type-1 (dot) segments. drawRange then maps its fractions onto that order, trims the first
 * and last pieces, draws through GraphicsUtil and reports the last pen point. setOrigin shifts all
 * drawing without reloading, and resetTransform switches time-based colour cycling on or off.
 */
public final class PathDecoder {

    /**
     * Passed as the last argument of every drawLine call.
     */
    private static int stride = 2;

    private static Object[] data;
    private static short segmentCount;
    private static int originX, originY;

    private static int totalLength;
    /**
     * Indexed by segment number in loadPath, so a path may hold at most 90 segments.
     */
    private static int[] segmentLengths = new int[90];
    /**
     * After loadPath, entry n is the index of the segment drawn n-th; type-2 segments come first.
     */
    private static short[] segmentOrder = new short[90];
    private static int lastX, lastY;
    /**
     * When true, drawRange cycles each segment's colour over time before setting it.
     */
    private static boolean hasTransform;

    /**
     * Expects a short segment count at byte 0, then one short offset per segment from byte 2.
     * After seeking to segment 0 the segments are read back to back, so they must be stored
     * contiguously in index order. Each segment is a type byte, a point count, a colour int, and
     * then its points: three shorts per type-1 point or four per type-2 point.
     */
    public static void loadPath(Object[] data, int originX, int originY) {
        PathDecoder.data = data;
        LayoutUtil.setPosition(data, 0);
        PathDecoder.originX = originX;
        PathDecoder.originY = originY;
        segmentCount = LayoutUtil.readShort(data);
        seekSegment(0);
        totalLength = 0;
        for (int i = 0; i < segmentCount; i++) {
            byte segType = LayoutUtil.readByte(PathDecoder.data);
            short pointCount = LayoutUtil.readShort(PathDecoder.data);
            LayoutUtil.readInt(PathDecoder.data);
            int segLength = 0;
            // A type-1 point's third short is its length; drawSegment uses the same value as the
            // dot width.
            if (segType == 1) {
                for (int j = 0; j < pointCount; j++) {
                    LayoutUtil.readShort(PathDecoder.data);
                    LayoutUtil.readShort(PathDecoder.data);
                    segLength += LayoutUtil.readShort(PathDecoder.data);
                }
            } else if (segType == 2) {
                for (int j = 0; j < pointCount; j++) {
                    short x1 = LayoutUtil.readShort(PathDecoder.data);
                    short y1 = LayoutUtil.readShort(PathDecoder.data);
                    short x2 = LayoutUtil.readShort(PathDecoder.data);
                    short y2 = LayoutUtil.readShort(PathDecoder.data);
                    segLength += segmentLength(x1 - x2, y1 - y2);
                }
            }
            segmentLengths[i] = segLength;
            totalLength += segLength;
            // sort key: segment type in the high byte, segment index in the low byte
            segmentOrder[i] = (short) (i + (2 - segType << 8));
        }
        // Type 2 gets high byte 0 and type 1 gets high byte 1. Segment 5 of type 2 sorts as 5 and
        // segment 3 of type 1 as 259, so lines precede dots and keep index order within each type.
        LayoutUtil.sortShorts(segmentOrder, 0, segmentCount - 1);
        for (int i = 0; i < segmentCount; i++) {
            // Drops the type byte and leaves the plain segment index, which only works while
            // indices stay below 256.
            segmentOrder[i] &= 0xFF;
        }
        // Leaves the cursor at the first segment.
        seekSegment(0);
    }

    public static void setOrigin(int originX, int originY) {
        PathDecoder.originX = originX;
        PathDecoder.originY = originY;
    }

    /**
     * Passing true enables colour cycling in drawRange; false draws stored colours.
     */
    public static void resetTransform(boolean reset) {
        hasTransform = reset;
    }

    /**
     * The squared distance is shifted left by 8 before the root, which gives 16 times the
     * distance; the result is then scaled by 5. For dx=3, dy=4: 25<<8=6400, whose integer root is
     * 80, times 5 gives 400, so lengths run at about 80 units per pixel.
     */
    private static int segmentLength(int dx, int dy) {
        return LayoutUtil.isqrt(dx * dx + dy * dy << 8) * 5;
    }

    /**
     * Looks up the segment's byte offset in the short table that starts at byte 2.
     */
    private static void seekSegment(int index) {
        short offset = LayoutUtil.shortAt(data, 2 + (index << 1));
        LayoutUtil.setPosition(data, offset);
    }

    /**
     * Reads y before x. Records the dot's horizontal middle, x + w/2, as the pen point; lastX and
     * lastY never include the origin.
     */
    private static void drawSegment() {
        short y = LayoutUtil.readShort(PathDecoder.data);
        short x = LayoutUtil.readShort(PathDecoder.data);
        short w = LayoutUtil.readShort(PathDecoder.data);
        GraphicsUtil.drawDot(x + originX, y + originY, w);
        lastX = x + (w >> 1);
        lastY = y;
    }

    /**
     * startPos and endPos are scaled against totalLength by multiplyFixed. If the range is empty,
     * the method returns without touching out. Otherwise it writes the last pen point, without
     * origin, into out[0] and out[1] once the drawn length reaches end.
     */
    public static void drawRange(int startPos, int endPos, int[] out) {
        int start = LayoutUtil.multiplyFixed(totalLength, startPos);
        int end = LayoutUtil.multiplyFixed(totalLength, endPos);
        if (end <= start) {
            return;
        }
        int acc = 0;
        int idx = -1, startIdx = -1, startRem = 0;
        short seg;
        // Walks segments in draw order until end is reached. idx ends at the ordinal of the
        // segment holding end, and startIdx is the first ordinal whose running total reaches
        // start. For sorted lengths 400 and 800 with start=600, the totals are 400 then 1200, so
        // startIdx=1 and startRem=600-1200+800=200, the offset inside that segment.
        do {
            seg = segmentOrder[++idx];
            acc += segmentLengths[seg];
            if (startIdx < 0 && acc >= start) {
                startIdx = idx;
                startRem = start - acc + segmentLengths[seg];
            }
        } while (acc < end);
        // Offset of end inside the segment at ordinal idx, computed the same way as startRem.
        int endRem = end - acc + segmentLengths[seg];
        int drawn = 0;
        for (int k = 0; k < segmentCount; k++) {
            // Segments are visited in file order; ord is each one's place in the draw order.
            int ord = LayoutUtil.indexOfShort(segmentOrder, k, 0);
            // Segments ordered before the start count their full length toward drawn but are not
            // drawn.
            if (ord < startIdx) {
                drawn += segmentLengths[k];
                if (drawn >= end) {
                    out[0] = lastX;
                    out[1] = lastY;
                    return;
                }
                continue;
            }
            if (ord > idx) {
                continue;
            }
            boolean atStart = ord == startIdx;
            boolean atEnd = ord == idx;
            seekSegment(k);
            byte type = LayoutUtil.readByte(PathDecoder.data);
            short count = LayoutUtil.readShort(PathDecoder.data);
            int colour = LayoutUtil.readInt(PathDecoder.data);
            // For example, time&4095=1000 gives mod=187 and sh=0. The colour is then blended
            // 187/256 of the way toward itself rotated right by 8 bits. As time passes, sh steps
            // through 0, 1 and 2, rotating by 0, 8 or 16 bits.
            if (hasTransform) {
                // cycle the colour bytes over time
                int div = (int) GameFlow.timeMillis() & 4095;
                int mod = (div * 3) >> 4;
                int sh = mod >> 8;
                int sh2 = sh << 3;
                int fromColor = (colour >> sh2) | (colour << 24 - sh2);
                int shift = sh + 1 << 3;
                int toColor = (colour >> shift) | (colour << 24 - shift);
                colour = LayoutUtil.blendColor(fromColor, toColor, mod & 255);
            }
            GraphicsUtil.setColor(colour);
            int sum = 0;
            // Each point's length is peeked and the cursor rewound by 6 or 8 bytes, so the drawing
            // code below reads the point again from its start.
            for (int j = 0; j < count; j++) {
                int step = 0;
                if (type == 1) {
                    LayoutUtil.readShort(PathDecoder.data);
                    LayoutUtil.readShort(PathDecoder.data);
                    step = LayoutUtil.readShort(PathDecoder.data);
                    LayoutUtil.setPosition(data, LayoutUtil.getPosition(data) - 6);
                } else if (type == 2) {
                    short ax = LayoutUtil.readShort(PathDecoder.data);
                    short ay = LayoutUtil.readShort(PathDecoder.data);
                    short bx = LayoutUtil.readShort(PathDecoder.data);
                    short by = LayoutUtil.readShort(PathDecoder.data);
                    LayoutUtil.setPosition(data, LayoutUtil.getPosition(data) - 8);
                    step = segmentLength(ax - bx, ay - by);
                }
                sum += step;
                int extraStart = 0, extraEnd = 0;
                // Inside the start segment, points whose running sum is still below startRem are
                // skipped by the else branch, which only advances the cursor.
                if (!atStart || sum >= startRem) {
                    if (atStart) {
                        // The part of this point that lies before start; a positive value trims
                        // the line's beginning.
                        extraStart = startRem - sum + step;
                        atStart = false;
                    }
                    // step > 0 keeps zero-length points out of the trimming branch, whose
                    // divisions by len would fail. With step 0, extraStart cannot be positive
                    // either.
                    if (atEnd && sum >= endRem && step > 0) {
                        extraEnd = sum - endRem;
                    }
                    if (extraStart <= 0 && extraEnd <= 0) {
                        if (type == 1) {
                            drawSegment();
                        } else if (type == 2) {
                            short ax = LayoutUtil.readShort(PathDecoder.data);
                            short ay = LayoutUtil.readShort(PathDecoder.data);
                            short bx = LayoutUtil.readShort(PathDecoder.data);
                            short by = LayoutUtil.readShort(PathDecoder.data);
                            GraphicsUtil.drawLine(ax + originX, ay + originY, bx + originX, by + originY, stride);
                            lastX = bx;
                            lastY = by;
                        }
                    } else {
                        // Dots are always drawn whole. Lines are cut at both ends in proportion to
                        // len: for a horizontal line from x 0 to 10, len is 800, so st=200 and
                        // ex=400 draw from x 2 to x 5.
                        int ex = extraEnd, st = extraStart;
                        if (type == 1) {
                            drawSegment();
                        } else if (type == 2) {
                            short ax = LayoutUtil.readShort(PathDecoder.data);
                            short ay = LayoutUtil.readShort(PathDecoder.data);
                            short bx = LayoutUtil.readShort(PathDecoder.data);
                            short by = LayoutUtil.readShort(PathDecoder.data);
                            int len = segmentLength(ax - bx, ay - by);
                            int dx = bx - ax;
                            int dy = by - ay;
                            int px1 = ax + dx * st / len;
                            int py1 = ay + dy * st / len;
                            int px2 = bx - dx * ex / len;
                            int py2 = by - dy * ex / len;
                            GraphicsUtil.drawLine(px1 + originX, py1 + originY, px2 + originX, py2 + originY, stride);
                            lastX = px2;
                            lastY = py2;
                        }
                        // The end falls inside this point, so sum is clamped to endRem and the
                        // rest of the segment is left unread.
                        if (extraEnd > 0) {
                            sum = endRem;
                            break;
                        }
                    }
                } else {
                    if (type == 1) {
                        LayoutUtil.setPosition(data, LayoutUtil.getPosition(data) + 6);
                    } else if (type == 2) {
                        LayoutUtil.setPosition(data, LayoutUtil.getPosition(data) + 8);
                    }
                }
            }
            // Adds the part of this segment that was measured (up to the end point if clamped) and
            // stops as soon as the running total reaches end.
            drawn += sum;
            if (drawn >= end) {
                out[0] = lastX;
                out[1] = lastY;
                return;
            }
        }
    }

    public static int getOriginX() {
        return originX;
    }

    public static int getOriginY() {
        return originY;
    }
}
