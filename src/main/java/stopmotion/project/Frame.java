/*
 * Models one entry of a stop-motion frame list: its type, two identifiers, a duration in movie
 * frames, an optional audio clip, and pause and modified flags. toDictionary and the PropertyMap
 * constructor are inverse steps, so a frame survives saving and loading as a property map.
 * duplicate runs that round trip with fresh identifiers. A new frame starts with duration 1, not
 * paused, and with frameId equal to uid.
 */
package stopmotion.project;

import app.audio.AudioClip;
import app.media.AppUtils;

import properties.CanvasValue;
import properties.PropertyMap;

public class Frame {

	/**
	 * Types are saved by ordinal, so inserting or reordering constants changes the type that older
	 * saved frames load as; for example, FrameTypeCard is stored as 4.
	 */
	public enum FrameType {
		FrameTypeImage,
		FrameTypeCapture,
		FrameTypeCardTitle,
		FrameTypeCardCredits,
		FrameTypeCard,
		FrameTypePlaceholder,
		FrameTypeEmpty
	};

	//--- Frame data keys.
	private static final String KEY_IS_FRAME_PAUSED_FOR_AUDIO	= "IS_FRAME_PAUSED_FOR_AUDIO";

	private Boolean pausedForAudio;
	private FrameType type;
	private String uid;
	private String frameId;
	private int duration;
	private AudioClip audio;
	/**
	 * Stays null unless it is set or loaded; while it is null, toDictionary writes no MODIFIED
	 * key.
	 */
	private Boolean modified;

	//--- Public methods
	public Frame(FrameType type) {
		pausedForAudio = false;
		duration =  1;
		uid 		= AppUtils.generateUuid();
		frameId 	= uid;
		this.type 	= type;
	}

	/**
	 * Duplicate a frame without the media it represents.
	 *
	 * @return A frame that has all properties of origin, but no assigned media.
	 */
	public Frame duplicate() {
		// Serializes this frame, replaces both identifiers with one new UUID and rebuilds a frame
		// from the map. Type, duration, pause flag, audio (through its bundle) and modified flag
		// carry over, while the copy shares no id with the original.
		PropertyMap dic = this.toDictionary();
		String newGuid = AppUtils.generateUuid();

		dic.putValue(KEY_UID, newGuid);
		dic.putValue(KEY_FRAME_ID, newGuid);

		Frame f = new Frame(dic);

		return f;
	}

	/**
	 * Test: whether this represents a non-capture frame.
	 *
	 * @return true if the frame is NOT the capture frame.
	 */
	public boolean isNotCapture() {

		return (this.type != FrameType.FrameTypeCapture);
	}

	/**
	 * Tests: Is the frame a non-capture frame?
	 *
	 * @return Boolean true if non-capture frame.
	 */
	public boolean isNonCaptureFrame() {
		return (type != FrameType.FrameTypeCapture);
	}

	public boolean isNotCaptureType() {
		return (type != FrameType.FrameTypeCapture);
	}

	public PropertyMap toDictionary() {
		PropertyMap dic = new PropertyMap();
		dic.putValue(KEY_FRAME_ID, this.frameId);
		dic.putValue(KEY_UID, this.uid );
		dic.putValue(KEY_FRAME_TYPE,  this.type.ordinal() );
		dic.putValue(kFrameDuration, this.duration );
		dic.put(KEY_IS_FRAME_PAUSED_FOR_AUDIO,  new CanvasValue( this.pausedForAudio));

		if ( this.audio != null ) {
			dic.put( kFrameAudio, this.audio.toBundle() );
		}

		// Any non-null value, false included, is written as TRUE.
		if ( this.modified != null) {
			dic.putValue( kFrameModified,  Boolean.TRUE );
		}

		return dic;
	}

	/**
	 * Each missing key falls back: uid and frameId each get their own fresh UUID, so a map with
	 * neither key yields two different ids. The type falls back to FrameTypeImage, the duration to
	 * 1 and the pause flag to false. Audio and modified stay null when absent.
	 */
	public Frame(PropertyMap dict) {
		this.pausedForAudio = false;
		this.duration       = 1;

		if ( dict.hasKey(KEY_UID) ) {
			this.uid = dict.get( KEY_UID ).toString();
		} else {
			this.uid = AppUtils.generateUuid();
		}

		if ( dict.hasKey(KEY_FRAME_ID) ) {
			this.frameId = dict.get( KEY_FRAME_ID ).toString();
		} else {
			this.frameId = AppUtils.generateUuid();
		}

		if ( dict.hasKey(KEY_FRAME_TYPE) ) {
			// An ordinal outside FrameType's range throws ArrayIndexOutOfBoundsException.
			this.type = FrameType.values()[((CanvasValue) dict.get(KEY_FRAME_TYPE)).intValue()];
		} else {
			this.type = FrameType.FrameTypeImage;
		}

		if ( dict.hasKey(kFrameDuration) ) {
			this.duration = ((CanvasValue) dict.get(kFrameDuration)).intValue();
		} else {
			this.duration = 1;
		}

		if ( dict.hasKey(KEY_IS_FRAME_PAUSED_FOR_AUDIO) ) {
			this.pausedForAudio = ((CanvasValue) dict.get(KEY_IS_FRAME_PAUSED_FOR_AUDIO)).boolValue();
		} else {
			this.pausedForAudio = false;
		}

		if ( dict.hasKey( kFrameAudio ) ) {
			PropertyMap gDic = (PropertyMap) dict.get( kFrameAudio );
			this.audio = new AudioClip( gDic );
		}

		if ( dict.hasKey( kFrameModified ) ) {
			this.modified = ((CanvasValue) dict.get(kFrameModified)).boolValue();
		}
	}

	//--- Getters/Setters
	public AudioClip getAudio() {
		return audio;
	}
	public int getDuration() {
		return duration;
	}
	public String getFrameId() {
		return frameId;
	}
	public Boolean getPausedForAudio() {
		return pausedForAudio;
	}
	/**
	 * Unboxes the field, so after setPausedForAudio(null) this throws NullPointerException, while
	 * getPausedForAudio returns null.
	 */
	public boolean isPausedForAudio() {
		return pausedForAudio;
	}

	public FrameType getType() {
		return type;
	}

	public void setAudio(AudioClip audio) {
		this.audio = audio;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	public void setPausedForAudio(Boolean pausedForAudio) {
		this.pausedForAudio = pausedForAudio;
	}
	public void setModified(Boolean modified) {
		this.modified = modified;
	}

	// Keys.
	private static final String KEY_FRAME_ID 			    = "FRAME_ID";
	private static final String KEY_UID		 			    = "UID";
	private static final String KEY_FRAME_TYPE 				= "FRAME_TYPE";

	// Frame properties.
	private static final String kFrameDuration              = "DURATION" ;
	private static final String kFrameAudio                 = "AUDIO" ;
	private static final String kFrameModified              = "MODIFIED" ;
}
