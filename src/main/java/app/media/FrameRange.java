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
    public int getLocation() { return start; }
    public int getLength() { return length; }
    /** The index just past the range. */
    public int getEnd() { return start + length; }
    public boolean contains(int index) { return index >= start && index < start + length; }

    @Override
    public boolean equals(Object o) {
        return o instanceof FrameRange && ((FrameRange) o).start == start && ((FrameRange) o).length == length;
    }

    @Override
    public int hashCode() { return start * 31 + length; }

    @Override
    public String toString() { return "FrameRange(" + start + ", " + length + ")"; }
}
