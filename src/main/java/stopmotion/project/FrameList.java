package stopmotion.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import app.media.AppLogger;
import app.media.FrameRange;

import properties.CanvasArray;
import properties.CanvasValue;
import properties.PropertyMap;

import stopmotion.project.Frame.FrameType;

/**
 * Ordered frames plus a playhead. After either constructor the list holds exactly one capture
 * frame.
 */
public class FrameList implements Iterable<Frame>{
	public int getCaptureIndex() {
		int index = indexOfType(FrameType.FrameTypeCapture);
		if (index==-1)
			AppLogger.logDebugf("No capture index in frame list of length {0}", this.frames.size());
		return index;
	}

	/**
	 * Uses the duration property of frames to expand the frame list.
	 * @return ArrayList of expanded frames.
	 */
	public ArrayList<Frame> getExpandedFrames() {
		ArrayList<Frame> result = new ArrayList<Frame>();

		for (int i=0; i<this.frames.size(); i++) {
			Frame f = getFrame(i);

			// Add # of times the duration given to the list.
			for (int sub =0; sub < f.getDuration(); sub++) {
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * Return a frame at a predefined index.
	 * Do reliable checks at this point if something is totally out of bounds.
	 * @param index Index to query.
	 * @return The frame, or null if the index is out of bounds.
	 */
	public Frame getFrame(int index) {
		// Out-of-range access returns null instead of throwing. So getNextFrame on the last frame
		// gives null, and for a frame not in the list it gives the first frame (indexOf -1 + 1 =
		// 0).
		if ((this.frames.size() <= index || index < 0)) {
			AppLogger.logErrorf("Access to frame at index [0] is out of bound {1}.", index, this.frames.size());
			return null;
		}

		return this.frames.get(index);
	}

	public int getPlayheadIndex() {
		int result = this.indexOf(this.playhead);
		if (result==-1) {
			AppLogger.logError("Index not found for playhead. Change to 0 for now.");
			result = 0;
		}
		return result;
	}

	public Frame getNextFrame(Frame f) {
		int i = this.indexOf(f) + 1;
		return getFrame(i);
	}
	public Frame getPreviousFrame(Frame f) {
		int i = this.indexOf(f) - 1;
		return getFrame(i);
	}

	/**
	 * Indices are positions in the final list. They are applied in ascending order so each insert
	 * accounts for the earlier ones. For [A, B], X at 0 and Y at 2 give [X, A, Y, B]. Indices past
	 * the end append. If an index repeats, only the last frame given for it is inserted.
	 */
	public void insertFramesAt(List<Frame> frames, List<Integer> indices) {
		// Create hash map and sort the indices.
		HashMap<Integer,Frame> frameTable = new HashMap<Integer,Frame>();
		for (int i=0; i<frames.size(); i++) {
			frameTable.put(indices.get(i), frames.get(i));
		}

		// Create ordered set to insert one by one.
		TreeSet<Integer> sortedSet = new TreeSet<Integer>(indices);
		Iterator<Integer> sortIter = sortedSet.iterator();

		// Access one after the other, insert frame.
		while (sortIter.hasNext()) {
			Integer index = sortIter.next();
			Frame inserted = frameTable.get(index);

			if (index >= this.frames.size()) {
				this.frames.add(inserted);		// Append at the end.
			} else {
				this.frames.add(index, inserted); // Insert.
			}
		}

	}

	public void moveFrames(FrameRange range, Integer toIndex) {
		AppLogger.logErrorf("Move frames in range [%d:%d] to:%d", range.getStart(), range.getLength(), toIndex);

		// Get all the frames that will be moved.
		List<Frame> frames = this.getFrameRange(range);

		// Remove from original position.
		this.frames.removeAll(frames);

		// Determine offset based on index.
		if (range.getStart() < toIndex) {
			toIndex = Math.max(range.getStart(), toIndex - range.getLength());
		}

		// Add frames at offset position.
		FrameRange insertRange = new FrameRange(toIndex, range.getLength());
		this.frames.addAll(insertRange.getStart(), frames);
	}

	public void removeFrames(List<Frame> frames) {
		// Remove all frames except the capture frame.
		for(Frame f : frames) {
			// The capture frame is never removed, so the one-capture-frame rule holds.
			if ( f.isNonCaptureFrame()) {
				this.removeFrame(f);
			}
		}
	}

	public void reverseFrames(FrameRange range) {
		AppLogger.logErrorf("Reverse frames in range [%d:%d]", range.getStart(), range.getLength());

		// Get all frames for the range.
		List<Frame> frames = this.getFrameRange(range);

		// Remove and reverse frames.
		this.frames.removeAll(frames);
		Collections.reverse(frames);

		// Reinsert frames, replacing the originals.
		this.frames.addAll(range.getStart(), frames);
	}




	private static final String FRAMELIST_KEY_INFO 		= "FRAMELIST_INFO";
	private static final String FRAMELIST_KEY_VERSION 	= "FRAMELIST_VERSION";
	private static final String FRAMELIST_KEY_DATA 		= "FRAMELIST_DATA";
	// Private ivars
	private ArrayList<Frame> frames;
	private Frame playhead;

	//--- Public Methods
	public int getFrameCount() {
		return frames.size();
	}

	public Frame getPlayhead() {
		return playhead;
	}

	public Frame getSelectedFrame() {
		return playhead;
	}

	public void setSelectedFrame(Frame f) {
		setPlayhead(f);
	}

	public int size() {
		return frames.size();
	}

	public Frame getFrameAt(int index) {
		return getFrame(index);
	}

	/** The frames expanded by their durations, one entry a movie frame. */
	public List<Frame> getFrames() {
		return getExpandedFrames();
	}

	/** The frame ids in playback order, each repeated by its frame's duration. */
	public List<String> getSequence() {
		List<String> ids = new ArrayList<String>();
		for (Frame f : getExpandedFrames()) {
			ids.add(f.getFrameId());
		}
		return ids;
	}

	/** The id of the frame at index, or null past the ends. */
	public String getFrameIdAt(int index) {
		Frame f = getFrame(index);
		return f == null ? null : f.getFrameId();
	}

	public String getCurrentFrameId() {
		return playhead == null ? null : playhead.getFrameId();
	}

	public int indexOf(Frame f) {
		return frames.indexOf(f);
	}

	@Override
	public Iterator<Frame> iterator() {
		return frames.iterator();
	}

	public void setPlayhead(Frame  f) {
		this.playhead = f;
	}

	//--- Initializer Methods - Load
	FrameList() {

		// Create the onscreen capture "frame"
		Frame f = new Frame(Frame.FrameType.FrameTypeCapture);
		this.frames = new ArrayList<Frame>();
		this.frames.add(f);
		this.playhead = f;
	}
	FrameList(PropertyMap dic) {
		CanvasValue version = (CanvasValue) dic.get(FRAMELIST_KEY_VERSION);
		CanvasArray data    = (CanvasArray) dic.get(FRAMELIST_KEY_DATA);
		this.frames			= new ArrayList<Frame>();

		for (int i = 0; i < data.count(); i++) {
			PropertyMap value = (PropertyMap) data.objectAt(i);

			Frame f = new Frame(value);
			this.frames.add(f);

		}
		// Loaded lists are normalised: a capture frame is appended if none exists, and any beyond
		// the first are dropped.
		Frame captureFrame = null;
		if (this.indexOfType(FrameType.FrameTypeCapture) == -1) {
			AppLogger.logDebugf("No capture frame in frame list found. Better create one.");
			this.frames.add(new Frame(FrameType.FrameTypeCapture));
		}

		captureFrame = this.frames.get(this.indexOfType(FrameType.FrameTypeCapture));
		// Remove frames with multiple capture frames.
		List<Frame> frameDrop = new ArrayList<Frame>();
		for (Frame f : this.frames) {
			if (f.getType() == FrameType.FrameTypeCapture && f != captureFrame) {
				AppLogger.logErrorf("Multiple capture frames found. Remove frame %s", f.getFrameId());
				frameDrop.add(f);
			}
		}
		if (frameDrop.size() != 0) {
			this.frames.removeAll(frameDrop);
		}
		// Set first frame playhead
		this.playhead = this.frames.get(0);

	}

	//--- Private methods
	private int indexOfType(FrameType frameType) {
		for (int i=0; i<this.frames.size(); i++) {
			Frame f = this.frames.get(i);
			if (f.getType() == frameType)	
				return i;
		}
		return -1;
	}	
	/**
	 * The playhead moves to the next frame, or the previous one if f is last. If f is the only
	 * frame, the playhead becomes null.
	 */
	private void removeFrame(Frame f) {
		if (this.getPlayhead() == f) {
			Frame next = this.getNextFrame(f);

			if (next == null) {
				next = this.getPreviousFrame(f);
			}
			this.setPlayhead(next);
		}
		this.frames.remove(f);
	}

	//--- Save methods
	public PropertyMap toDictionary() {

		PropertyMap dic = new PropertyMap();
		dic.putValue(FRAMELIST_KEY_INFO, "Framelist, (c)2010-13 Example Company");
		dic.putValue(FRAMELIST_KEY_VERSION, 4.0);
		CanvasArray data = new CanvasArray(this.frames.size());
		for (int i = 0; i < this.frames.size(); i++) {
			Frame f = this.frames.get(i);
			data.setObjectAt(i, f.toDictionary());
		}
		dic.put(FRAMELIST_KEY_DATA, data);
		return dic;
	}
	/**
	 * Returns a copy, so callers can removeAll from this.frames while still holding the frames. A
	 * range past the end makes subList throw.
	 */
	public List<Frame> getFrameRange(FrameRange range) {
		return new ArrayList<Frame>(this.frames.subList(range.getStart(), range.getStart() + range.getLength()));
	}


}
