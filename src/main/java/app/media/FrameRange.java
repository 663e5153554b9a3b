/*
 * Holds a run of frames as a start index and a length, with a half-open membership test.
 */
package app.media;

/** A run of frames: a start index and a length. */
public class FrameRange {

    private final int start;
    private final int length;

    public FrameRange(int start, int length) {
        this.start = start;
        this.length = length;
    }

    public int getStart() { return start; }
    /**
     * Same value as getStart.
     */
    public int getLocation() { return start; }
    public int getLength() { return length; }
    /**
     * Half-open: start 3, length 2 contains 3 and 4 but not 5.
     */
    public boolean contains(int index) { return index >= start && index < start + length; }

    @Override
    public String toString() { return "FrameRange(" + start + ", " + length + ")"; }
}
