/*
 * Clips strip triangles and quads, each vertex four floats with x and y first, to the rectangle 0
 * <= x <= 10, 0 <= y <= 16 and, when a CapeOutline is given, to the hem segments, and stores the
 * surviving pieces in one shared buffer. clip resets that buffer and fills it through add, cut and
 * keep. Callers then read pieces through vertices, start and size before the next clip call
 * overwrites them. band re-cuts one stored piece between two y values into a separate buffer that
 * the next band call reuses. All scratch arrays are instance state, so one instance serves one
 * caller at a time.
 */
package com.brisarix.client.cosmetics.cape;

/**
 * Clips a strip triangle or quad to the cape rectangle and, where it reaches below the hem,
 * to the hem outline, keeping every retained piece as a planar face.
 */
public final class CapeStripClip {

    /**
     * Floats per vertex: x and y, then two further components that cut interpolates along with
     * them.
     */
    public static final int STRIDE = 4;
    /**
     * Cap on the vertices any cut writes; output beyond it is dropped. A quad cut by four
     * rectangle sides and three hem lines stays at or below eleven.
     */
    private static final int MAX_VERTICES = 16;
    /**
     * Cap on stored pieces per clip call; keep discards any piece past it.
     */
    private static final int MAX_PIECES = 94;
    /**
     * Faces whose absolute signed area falls below this are discarded as slivers.
     */
    private static final float MIN_AREA = 1.0e-6F;

    /**
     * Result of the four rectangle cuts, read by the hem loop.
     */
    private final float[] face = new float[MAX_VERTICES * STRIDE];
    /**
     * scratchA and scratchB are swapped as source and destination so that cut never writes into
     * the array it reads.
     */
    private final float[] scratchA = new float[MAX_VERTICES * STRIDE];
    private final float[] scratchB = new float[MAX_VERTICES * STRIDE];
    private final float[] triangle = new float[3 * STRIDE];
    private final float[] bandScratch = new float[MAX_VERTICES * STRIDE];
    private final float[] bandOut = new float[MAX_VERTICES * STRIDE];

    /**
     * Stored pieces packed back to back; starts and sizes count vertices, not floats. Sized so
     * MAX_PIECES pieces of MAX_VERTICES each always fit.
     */
    private final float[] vertices = new float[MAX_PIECES * MAX_VERTICES * STRIDE];
    private final int[] starts = new int[MAX_PIECES];
    private final int[] sizes = new int[MAX_PIECES];
    /**
     * Number of stored pieces; used is the number of vertices they occupy in vertices.
     */
    private int pieces;
    private int used;

    /** Returns the number of retained faces in {@link #vertices()}. */
    public int clip(float[] quad4, int size, CapeOutline outline) {
        // Only three or four vertices of quad4 are read.
        if (size < 3 || size > 4) {
            throw new IllegalArgumentException("a strip piece is a triangle or a quad, not " + size + " vertices");
        }
        pieces = 0;
        used = 0;
        // Convex quads go to add whole; a concave one is split so that add receives two triangles,
        // which are always convex.
        if (size == 4 && !convex(quad4)) {
            // A concave quad is split along the diagonal from vertex 0 to vertex 2 when vertices 1
            // and 3 lie on opposite sides of it, and otherwise along the diagonal from 1 to 3.
            int first = side(quad4, 1) * side(quad4, 3) < 0.0F ? 0 : 1;
            // first is 0 or 1, so vertices first to first + 2 are contiguous and copy without
            // wrapping; with first 1 the triangles are (1, 2, 3) and then (3, 0, 1).
            System.arraycopy(quad4, first * STRIDE, triangle, 0, 3 * STRIDE);
            add(triangle, 3, outline);
            // The second triangle is vertices first + 2, first + 3, first, wrapping round.
            for (int corner = 0; corner < 3; corner++) {
                System.arraycopy(quad4, ((first + 2 + corner) & 3) * STRIDE, triangle, corner * STRIDE, STRIDE);
            }
            add(triangle, 3, outline);
        } else {
            add(quad4, size, outline);
        }
        // Zero when every part was clipped away or discarded.
        return pieces;
    }

    public float[] vertices() {
        return vertices;
    }

    /**
     * Re-cuts a retained face into a horizontal source-v band. The result occupies
     * {@link #band()} rather than the primary retained-face buffer.
     */
    public int band(int piece, float top, float bottom) {
        // The piece is copied out first because cut must not read and write the same array.
        System.arraycopy(vertices, starts[piece] * STRIDE, bandScratch, 0, sizes[piece] * STRIDE);
        // Keeps y >= top: with delta (-1, 0) the kept side is -(y - top) <= 0.
        int size = cut(bandScratch, sizes[piece], bandOut, 0.0F, top, -1.0F, 0.0F);
        // Keeps y <= bottom and leaves the result in bandScratch, the array band() returns.
        size = cut(bandOut, size, bandScratch, 0.0F, bottom, 1.0F, 0.0F);
        // Returns 0 when the band misses the piece or leaves only a sliver.
        return size < 3 || Math.abs(area(bandScratch, size)) < MIN_AREA ? 0 : size;
    }

    public float[] band() {
        return bandScratch;
    }

    public int start(int piece) {
        return starts[piece];
    }

    public int size(int piece) {
        return sizes[piece];
    }

    private void add(float[] source, int size, CapeOutline outline) {
        int count;
        // The four cuts keep x >= 0, x <= 10, y >= 0 and y <= 16 in turn; for example origin (10,
        // 0) with delta (0, -1) gives the side value x - 10, kept when <= 0.
        count = cut(source, size, scratchA, 0.0F, 0.0F, 0.0F, 1.0F);
        count = cut(scratchA, count, scratchB, 10.0F, 0.0F, 0.0F, -1.0F);
        count = cut(scratchB, count, scratchA, 0.0F, 0.0F, -1.0F, 0.0F);
        count = cut(scratchA, count, face, 0.0F, 16.0F, 1.0F, 0.0F);
        if (count < 3) {
            return;
        }

        // The x span and largest y of the clipped face drive both the hem test and the choice of
        // hem segments below.
        float minimum = Float.MAX_VALUE;
        float maximum = -Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        for (int vertex = 0; vertex < count; vertex++) {
            minimum = Math.min(minimum, face[vertex * STRIDE]);
            maximum = Math.max(maximum, face[vertex * STRIDE]);
            top = Math.max(top, face[vertex * STRIDE + 1]);
        }
        if (outline == null || top <= shallowestHem(outline, minimum, maximum)) {
            // The face lies entirely above the hem and needs no further cutting.
            keep(face, count);
            return;
        }

        // Each hem segment overlapping the face's x span yields at most one piece: the face
        // trimmed to the segment's x range, then to the side of the segment line where y is no
        // greater than the line.
        for (int side = 0; side + 1 < outline.hemPoints(); side++) {
            float left = outline.hemPointX(side);
            float right = outline.hemPointX(side + 1);
            // Segments that touch the span only at an endpoint are skipped.
            if (right <= minimum || left >= maximum) {
                continue;
            }

            float[] readable = face;
            int readableSize = count;
            // The x trims run only when the segment ends strictly inside the span; otherwise the
            // face already lies within that bound.
            if (left > minimum) {
                readableSize = cut(readable, readableSize, scratchA, left, 0.0F, 0.0F, 1.0F);
                readable = scratchA;
            }
            if (right < maximum) {
                // Writes into whichever scratch array is not being read.
                float[] writable = readable == scratchA ? scratchB : scratchA;
                readableSize = cut(readable, readableSize, writable, right, 0.0F, 0.0F, -1.0F);
                readable = writable;
            }
            float[] writable = readable == scratchA ? scratchB : scratchA;
            // Keeps dx * (y - y0) - dy * (x - x0) <= 0. Example: segment (2, 14) to (6, 12) gives
            // dx 4, dy -2; point (4, 12.5) gives 4 * -1.5 + 2 * 2 = -2, so it is kept, as it lies
            // above the line's y of 13 there.
            readableSize = cut(readable, readableSize, writable, left, outline.hemPointY(side),
                    right - left, outline.hemPointY(side + 1) - outline.hemPointY(side));
            keep(writable, readableSize);
        }
    }

    private static float shallowestHem(CapeOutline outline, float minimum, float maximum) {
        // Takes the smallest hem y over the span from the hem at both span ends and from every hem
        // point strictly inside it.
        float shallowest = Math.min(outline.hemAt(minimum), outline.hemAt(maximum));
        for (int point = 0; point < outline.hemPoints(); point++) {
            float x = outline.hemPointX(point);
            if (x > minimum && x < maximum) {
                shallowest = Math.min(shallowest, outline.hemPointY(point));
            }
        }
        return shallowest;
    }

    private void keep(float[] source, int size) {
        // Pieces under three vertices, with near-zero area, or past MAX_PIECES are dropped without
        // any report.
        if (size < 3 || pieces == MAX_PIECES || Math.abs(area(source, size)) < MIN_AREA) {
            return;
        }
        System.arraycopy(source, 0, vertices, used * STRIDE, size * STRIDE);
        starts[pieces] = used;
        sizes[pieces] = size;
        pieces++;
        used += size;
    }

    /** Keeps the side satisfying {@code dx * (y - originY) - dy * (x - originX) <= 0}. */
    private static int cut(float[] source, int size, float[] destination, float originX, float originY,
            float deltaX, float deltaY) {
        // One pass of half-plane polygon clipping: each kept vertex is copied, and each edge whose
        // ends lie strictly on opposite sides adds its crossing point. A vertex exactly on the
        // line is kept with no extra crossing.
        int destinationVertex = 0;
        for (int vertex = 0; vertex < size; vertex++) {
            int current = vertex * STRIDE;
            int next = (vertex + 1 < size ? vertex + 1 : 0) * STRIDE;
            float currentSide = deltaX * (source[current + 1] - originY) - deltaY * (source[current] - originX);
            float nextSide = deltaX * (source[next + 1] - originY) - deltaY * (source[next] - originX);
            if (currentSide <= 0.0F && destinationVertex < MAX_VERTICES) {
                System.arraycopy(source, current, destination, destinationVertex * STRIDE, STRIDE);
                destinationVertex++;
            }
            if ((currentSide < 0.0F && nextSide > 0.0F || currentSide > 0.0F && nextSide < 0.0F)
                    && destinationVertex < MAX_VERTICES) {
                // ratio is where the side value reaches zero along the edge; sides 2 and -2 give
                // 0.5, and all four components are interpolated by it.
                float ratio = currentSide / (currentSide - nextSide);
                int target = destinationVertex * STRIDE;
                for (int component = 0; component < STRIDE; component++) {
                    destination[target + component] = source[current + component]
                            + (source[next + component] - source[current + component]) * ratio;
                }
                // For vertical or horizontal lines the crossing's x or y is set exactly onto the
                // line, so later tests see it there despite rounding.
                if (deltaX == 0.0F) {
                    destination[target] = originX;
                } else if (deltaY == 0.0F) {
                    destination[target + 1] = originY;
                }
                destinationVertex++;
            }
        }
        return destinationVertex;
    }

    private static boolean convex(float[] quad) {
        // Records the sign of each corner's turn; corners with zero cross product count as
        // neither, so collinear corners do not make a quad concave.
        boolean hasLeftTurn = false;
        boolean hasRightTurn = false;
        for (int corner = 0; corner < 4; corner++) {
            int origin = corner * STRIDE;
            int middle = ((corner + 1) & 3) * STRIDE;
            int far = ((corner + 2) & 3) * STRIDE;
            float cross = (quad[middle] - quad[origin]) * (quad[far + 1] - quad[middle + 1])
                    - (quad[middle + 1] - quad[origin + 1]) * (quad[far] - quad[middle]);
            hasLeftTurn |= cross > 0.0F;
            hasRightTurn |= cross < 0.0F;
        }
        return !hasLeftTurn || !hasRightTurn;
    }

    /** Signed side of the given quad vertex relative to the line from vertex 0 to vertex 2. */
    private static float side(float[] quad, int vertex) {
        // Cross product of (v2 - v0) and (vertex - v0): its sign tells the side, and it is zero on
        // the line.
        return (quad[2 * STRIDE] - quad[0]) * (quad[vertex * STRIDE + 1] - quad[1])
                - (quad[2 * STRIDE + 1] - quad[1]) * (quad[vertex * STRIDE] - quad[0]);
    }

    private static float area(float[] source, int size) {
        // Shoelace sum over the fan of triangles from vertex 0; the sign follows winding, so
        // callers compare the absolute value.
        float sum = 0.0F;
        for (int vertex = 1; vertex + 1 < size; vertex++) {
            int left = vertex * STRIDE;
            int right = left + STRIDE;
            sum += (source[left] - source[0]) * (source[right + 1] - source[1])
                    - (source[right] - source[0]) * (source[left + 1] - source[1]);
        }
        return 0.5F * sum;
    }
}
