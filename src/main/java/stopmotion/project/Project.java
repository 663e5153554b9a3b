/*
 * Wraps one project folder on disk: meta data from stopmotion.meta held as a PropertyMap, and the
 * frame list from frames.meta, loaded on demand. The constructor loads only the meta data; reload
 * also loads the frame list. Typed getters read meta keys with fallbacks, and setters write into
 * the same map in memory. save writes the frame list and then the meta data, using identifier
 * hashes of both maps to decide whether the modification date moves. A null path describes a
 * project not yet on disk; create makes its folder, fresh meta data and a frame list, then saves.
 */
package stopmotion.project;

import android.graphics.Bitmap;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.media.AppUtils;
import app.media.AppLogger;
import app.media.CodedException;
import app.media.DeviceInfo;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.PreferenceStore;
import app.media.ResolutionPresets;
import app.media.Size2;

import properties.CanvasValue;
import properties.PropertyMap;

import stopmotion.project.Frame.FrameType;

/**
 * A stop motion project.
 * The class uses a path to identify a project on disk.
 * The project class loads the meta data, frame list and provides the methods to handle project data.
 */
public class Project
{
    /**
     * Identifier of meta as last loaded or saved. A null value marks the meta data as changed,
     * which makes saveMeta refresh the modification date.
     */
    @SuppressWarnings("unused")
	private String metaHash;
    
    /**
     * Identifier of the frame list map as last loaded or saved. saveFrames sets it to null while
     * saving changed frames, so that saveMeta sees the change.
     */
    @SuppressWarnings("unused")
	private String framesHash;

    private String projectPath;
    
    private PropertyMap meta;

    /**
     * Counts the saveMeta calls in this instance that reached the write to disk.
     */
    public int revision;

    private FrameList frameList;
    
    //--- Public methods
    public Project(String path) {
        this.projectPath = path;

        try {
            // A load failure is only logged and leaves meta as it was. Getters then return their
            // defaults, and setters guarded by a null check do nothing.
            loadMeta();
        } catch (CodedException e) {
            AppLogger.logException(e);
        }
    }
    
    //--- Load and Save Methods
    private int getIntOr(String key, int def) {
        // A missing meta map or key gives def; a present value must be a CanvasValue.
        if (this.meta != null && this.meta.hasKey(key)) {
                CanvasValue obj = (CanvasValue)this.meta.get(key);
                return obj.intValue();

        } else {
            return def;
        }        
    }
    
    private void loadFrameList() throws CodedException {
        // Loads only when no list is held, so reload rereads the file only after unload or
        // clearFrameList.
        if (this.frameList == null) {
            if (this.projectPath == null) {
                // For new projects. You have no frame list, create one.
                this.frameList = new FrameList();
            } else {
                File file = new File(this.projectPath, "frames.meta");

                PropertyMap data = MediaFileManager.getInstance().loadDictionaryFile(file);
                if (data != null) {
                    this.frameList = new FrameList(data);

                    this.framesHash = AppUtils.objectIdentifier(data);
                }

                if (this.meta != null) {
                    // Setup playhead with its index.
                    if (this.meta.hasKey(KEY_CURRENT_FRAME_INDEX)) {
                        // Restores the playhead index written by saveMeta. An index past the list
                        // makes getFrame return null, so the playhead stays on the first frame, as
                        // set by FrameList's loading constructor.
                        int index = this.getInt(KEY_CURRENT_FRAME_INDEX);
                        Frame f = this.frameList.getFrame(index);
                        if(f != null)
                            this.frameList.setPlayhead(f);
                    }
                }
            }
        }
    }

    private void loadMeta() throws CodedException {
        File file = new File(this.projectPath, PROJECT_META_DATA_FILE_NAME);
        this.meta = MediaFileManager.getInstance().loadDictionaryFile(file);
        // Missing meta data is an error only for a project with a path; with a null path, a null
        // result is accepted.
        if (this.meta == null && this.projectPath != null)
            throw new CodedException("Could not load project. No metadata found.", "CAProject", 388);

        // Baseline for the change check in saveMeta.
        this.metaHash = AppUtils.objectIdentifier(this.meta);
    }
    
    private void putDouble(String key, double value) {
        if (this.meta != null) {
            this.meta.putValue(key, value);
        }
    }    
    private void saveFrames() throws Exception {
        if (this.projectPath == null)
            return;

        // When the saved frame map's identifier differs from framesHash, the field is set to null
        // so saveMeta updates the modification date. After saveMeta, the field takes the saved
        // identifier, so the next save compares against this one. For example, unchanged frames
        // and unchanged meta leave both hashes set, and the date is kept.
        String savedFramesHash = null;
        if (this.frameList != null) {

            PropertyMap framelistDictionary = this.frameList.toDictionary();

            MediaFileManager.getInstance().saveDictionary(framelistDictionary, new File(this.projectPath, PROJECT_FRAMES_FILE_NAME).getPath());

            savedFramesHash = AppUtils.objectIdentifier(framelistDictionary);
            if (this.framesHash != null && this.framesHash.equals(savedFramesHash))
                AppLogger.logError("No changes in framelist.");
            else
                this.framesHash = null;
        }
        // Runs even when no frame list is loaded, so changes to the meta data alone still reach
        // disk.
        this.saveMeta();
        if (savedFramesHash != null)
            this.framesHash = savedFramesHash;
    }
    
    private void saveMeta() throws Exception {
        if (this.projectPath == null)
            return;

        // This comparison runs before the keys written below (date, thumbnail id, playhead index,
        // frame count, app version, device). Changing only those therefore does not count as a
        // change in this call.
        if (this.metaHash != null) {
            String hash = AppUtils.objectIdentifier( this.meta);
            if (this.metaHash.equals(hash))
                AppLogger.logError("No changes in meta data.");
            else
                this.metaHash = null;
        }

        // Update the modification date only when meta data or frame list changed.
        if ((this.metaHash == null || this.framesHash == null)) {
            // Stored as whole seconds, matching the dateFromSeconds reads in getDateModified and
            // getDateCreated.
            meta.putValue(PROJECT_META_DATA_DATE_MODIFIED, AppUtils.dateToMillis(new Date()) / 1000l);
        }

        if (this.frameList != null) {
            this.updateThumbFrame();

            // Saves the current frame index in the project.
            int currentFrameIndex = this.frameList.getPlayheadIndex();
            meta.putValue(KEY_CURRENT_FRAME_INDEX, currentFrameIndex);
            // Counts each frame once per unit of its duration, the capture frame included; frames
            // of duration 3 and 1 plus the capture frame store 5. getFrameCount reads this value
            // back.
            meta.putValue(PROJECT_META_DATA_NUMBER_OF_FRAMES, frameList.getExpandedFrames().size());
        }

        this.meta.putValue(KEY_APP_VERSION, DeviceInfo.getAppVersion());
        this.meta.putValue(KEY_DEVICE_NAME, DeviceInfo.getDeviceName());
        MediaFileManager.getInstance().saveDictionary(this.meta, new File(this.projectPath, PROJECT_META_DATA_FILE_NAME).getPath());
        // The hash is taken after all writes, so the next save compares against exactly what was
        // written.
        this.metaHash = AppUtils.objectIdentifier(this.meta);

        this.revision += 1;
    }
    
    private void updateThumbFrame() {
        if (this.meta != null) {
            Frame f = this.frameList.getPlayhead();

            // When the playhead is the capture frame, the thumbnail comes from the frame just
            // before it, or from the last frame when the capture frame comes first. So [A, B,
            // capture] and [capture, A, B] both pick B. A list holding only the capture frame
            // leaves the stored thumbnail id unchanged.
            if (f.getType() == FrameType.FrameTypeCapture) {
                if (this.frameList.getFrameCount() == 1)
                    return;

                int index = this.frameList.indexOf(f) - 1;
                if (index >= 0)
                    f = this.frameList.getFrame(index);
                else
                    f = this.frameList.getFrame(this.frameList.getFrameCount() - 1);

            }
            meta.putValue(PROJECT_META_DATA_THUMB_FRAME_ID, f.getFrameId());
        }
    }
    
    /**
     * Builds defaults for a new project: product version 5.0, creation time in seconds, the
     * creating app version and device, and fps and quality taken from preferences.
     */
    private PropertyMap newMetadata() {
        PropertyMap dic = new PropertyMap();

        dic.putValue(PROJECT_META_DATA_PRODUCT_VERSION, (double) 5);
        dic.putValue(PROJECT_META_DATA_DATE_CREATED, AppUtils.dateToMillis(new Date()) / 1000l);
        dic.putValue(PROJECT_META_DATA_THUMB_SYSTEM, "Android");
        dic.putValue(KEY_CREATED_APP_VERSION, DeviceInfo.getAppVersion());
        dic.putValue(KEY_CREATED_DEVICE_NAME, DeviceInfo.getDeviceName());
        dic.putValue(PROJECT_META_DATA_FPS, PreferenceStore.getInstance().readInt("defaultProjectFPS", 5));

        String aspectRationSetting = PreferenceStore.getInstance().readString("defaultProjectAspectRatio", "0");
        // The preference string selects one mask format value, and "1" to "5" also switch the mask
        // on. Any other string, including the default "0", switches it off and stores
        // 1.7777777777777777, the value getAspectRatioMaskFormat returns when the key is missing.
        switch (aspectRationSetting) {
            case "1":
                dic.putValue(PROJECT_META_DATA_ASPECT_RATION, Boolean.TRUE);
                dic.putValue(PROJECT_META_DATA_ASPECT_RATION_FORMAT, 2.35);
                break;
            case "2":
                dic.putValue(PROJECT_META_DATA_ASPECT_RATION, Boolean.TRUE);
                dic.putValue(PROJECT_META_DATA_ASPECT_RATION_FORMAT, 1.0);
                break;
            case "3":
                dic.putValue(PROJECT_META_DATA_ASPECT_RATION, Boolean.TRUE);
                dic.putValue(PROJECT_META_DATA_ASPECT_RATION_FORMAT, 0.5625);
                break;
            case "4":
                dic.putValue(PROJECT_META_DATA_ASPECT_RATION, Boolean.TRUE);
                dic.putValue(PROJECT_META_DATA_ASPECT_RATION_FORMAT, 1.3333333333333333);
                break;
            case "5":
                dic.putValue(PROJECT_META_DATA_ASPECT_RATION, Boolean.TRUE);
                dic.putValue(PROJECT_META_DATA_ASPECT_RATION_FORMAT, 1.85);
                break;
            default:
                dic.putValue(PROJECT_META_DATA_ASPECT_RATION, Boolean.FALSE);
                dic.putValue(PROJECT_META_DATA_ASPECT_RATION_FORMAT, 1.7777777777777777);
        }

        // Integer.parseInt throws NumberFormatException if the stored preference is not a whole
        // number.
        int quality = Integer.parseInt(PreferenceStore.getInstance().readString("defaultProjectQuality", "1"));
        dic.putValue(PROJECT_META_DATA_STORE_IMAGE_QUALITY, quality);

        return dic;
    }
    
    /**
     * Create a unique project folder.
     * Create a folder in the library path based on the given or default name and a unique extension.
     *
     * @param defaultName The name of the project to create.
     * @return Path to project created on local disk.
     */
    public static String createProjectFolder(String defaultName) {
        // A null name takes the defaultProjectName preference, which falls back to the localized
        // default title.
        if (defaultName == null)
            defaultName = getDefaultProjectName();


        String folderName = String.format("%s.%s", defaultName, PROJECT_FILE_EXTENSION);
        File dir = new File(LibraryManager.getInstance().getLibraryPath(), folderName);
        // MediaFileManager supplies a path that does not clash with an existing one; the folder is
        // created there, and create uses the returned path as the project path.
        String pathUnique = MediaFileManager.getInstance().getUniqueFilePath(dir.getPath());
        dir = new File(LibraryManager.getInstance().getLibraryPath(), pathUnique);
        MediaFileManager.getInstance().createFolder(dir.getPath());
        AppLogger.logErrorf("Create project folder at path [%s]", dir.getPath());
        return dir.getPath();
    }

    private boolean getBoolOr(String key, Boolean def) {
        if (this.meta != null && this.meta.hasKey(key)) {
            CanvasValue obj = (CanvasValue)this.meta.get(key);
            return obj.boolValue();
        } else
            return def;
    }
    
    private double getDoubleOr(String key, double def) {
        if (this.meta != null && this.meta.hasKey(key)) {
            CanvasValue obj = (CanvasValue) this.meta.get(key);
            return obj.doubleValue();
        } else
            return def;
    }
    
    public Date getDateModified() {
        // Falls back to the creation date, which itself falls back to the current time, so a
        // project with neither date reports now.
        Date defaultDate = this.getDateCreated();

        if(this.meta != null) {
            if (this.meta.hasKey(PROJECT_META_DATA_DATE_MODIFIED)) {
                defaultDate = AppUtils.dateFromSeconds(((CanvasValue)this.meta.get(PROJECT_META_DATA_DATE_MODIFIED)).longValue());
            }
        }
        return defaultDate;
    }
    
    public String getName() {
        // The folder's base name is used unless meta holds RecordName; rename removes that key so
        // the name follows the new folder.
        String defaultName = MediaFileManager.getBaseName(this.getPath());

        if (this.meta != null) {
            if (this.meta.hasKey(PROJECT_META_DATA_NAME)) {
                defaultName = this.meta.get(PROJECT_META_DATA_NAME).toString();
            }
        }
        return defaultName;
    }

    public ResolutionPresets.VideoQuality getImageQuality() {
        // HD applies only when the key is missing; a stored code goes through
        // VideoQuality.fromCode.
        ResolutionPresets.VideoQuality defaultQuality = ResolutionPresets.VideoQuality.HD;

        if (this.meta != null) {
            if (this.meta.hasKey(PROJECT_META_DATA_STORE_IMAGE_QUALITY)) {
                int quality = ((CanvasValue) this.meta.get(PROJECT_META_DATA_STORE_IMAGE_QUALITY)).intValue();
                return ResolutionPresets.VideoQuality.fromCode(quality);
            }
        }
        return defaultQuality;
    }
    
    public Bitmap getThumbnail(FrameImageProducer.ImageProducerType preview, Size2 sz) {
        // Tries three sources in turn. First thumb.jpg in the project folder, then the preview
        // image of the thumbnail frame id written by updateThumbFrame, scaled to sz, then the
        // bundled placeholder. For example, a stored id abc reads preview-abc.jpg.
        Bitmap img = this.loadBitmap(FILE_NAME_THUMBNAIL_IMAGE);
        if (img == null) {
            if (this.meta != null) {
                if (this.meta.hasKey(PROJECT_META_DATA_THUMB_FRAME_ID)) {
                    String frameId = this.meta.get(PROJECT_META_DATA_THUMB_FRAME_ID).toString();
                    String fileName = String.format(Locale.US, FILE_NAME_SMALL_IMAGE, frameId);
                    fileName = new File (this.getPath(), fileName).getAbsolutePath();
                    img = MediaFileManager.getInstance().loadScaledBitmap(fileName, sz);
                }
            }
        }

        if (img == null) {
            img = MediaFileManager.getInstance().decodeResourceBitmap(R.drawable.project_placeholder);
        }
        return img;
    }
    
    public void reload() throws Exception {
        // Meta data comes first so that loadFrameList can restore the playhead from
        // CurrentFrameIndex.
        this.loadMeta();

        this.loadFrameList();
    }
    
    public void deleteFile(String fileName) {
        File dir = new File(this.getPath());
        File file = new File(dir, fileName);

        MediaFileManager.getInstance().deleteFile(file);
    }
    
    public boolean rename(String newName) throws Exception{
        //--- Update the project name
        // Rename project folder
        String folderName = String.format("%s.%s", newName, PROJECT_FILE_EXTENSION);
        // The new folder sits in the library path and is not made unique. If renaming fails, the
        // path and meta are left unchanged and false is returned.
        File dir = new File(LibraryManager.getInstance().getLibraryPath(), folderName);

        if (!MediaFileManager.getInstance().renameFile(this.projectPath, dir.getPath())) {
            AppLogger.logError("Error renaming project.");
            return false;
        }

        this.projectPath = dir.getPath();

        // Reset the RecordName
        if (this.meta != null) {
            // The key is removed so getName derives the name from the new folder; saveMeta then
            // writes meta into the new path.
            this.meta.removeKey(PROJECT_META_DATA_NAME);
        }

        // Save
        this.saveMeta();

        return true;
    }
    
    /**
     * Like the other setters, this only edits meta in memory; save writes it to disk.
     */
    public void setFps(int fps) {
        if (this.meta != null) {
            this.meta.put(PROJECT_META_DATA_FPS, new CanvasValue(fps));
        }
    }

    public void setThemeFadeIn(boolean enabled) {
        putBool(PROJECT_META_DATA_FADE_IN, enabled);
    }

    public void setThemeFadeOut(boolean enabled) {
        putBool(PROJECT_META_DATA_FADE_OUT, enabled);
    }

    public void setMovieFilter(int index) {
        putInt(PROJECT_META_DATA_MOVIE_FILTER, index);
    }
    
    public void setForeground(int foreground) {
        putInt(PROJECT_META_DATA_FOREGROUND, foreground);
    }

    public void setAspectRatioMask(boolean aspectRatioMask) {
        putBool(PROJECT_META_DATA_ASPECT_RATION, aspectRatioMask);
    }

    public void setAspectRatioMaskFormat(double aspectRatioMaskFormat) {
        putDouble(PROJECT_META_DATA_ASPECT_RATION_FORMAT, aspectRatioMaskFormat);
    }
    
    public void addFile(File src, String fileName) throws IOException {
        // A null source is ignored; the copy lands in the project folder under fileName.
        if (src == null)
            return;

        File dest = new File(this.getPath());
        dest = new File(dest, fileName);

        AppLogger.logError("Project add file: " + dest);
        MediaFileManager.getInstance().copyFile(src, dest);
    }
    
    public List<String> listFiles(String contains) {
        File projectDir = new File(this.getPath());

        return MediaFileManager.getInstance().listNamesContaining(projectDir, contains);
    }
    
    public void create() throws Exception {
        // The folder must exist before save writes both files into it; the null argument selects
        // the default project name.
        this.projectPath = createProjectFolder(null);
        this.meta = newMetadata();
        this.frameList = new FrameList();

        this.save();
    }
    
    public void removeFile(String contains) {
        File projectDir = new File(this.getPath());

        MediaFileManager.getInstance().deleteFilesContaining(projectDir, contains);
    }
    
    public void markDirty() throws Exception {
        // Clearing metaHash makes saveMeta refresh the modification date even when nothing else
        // changed.
        this.metaHash = null;
        this.save();
    }
    
    public Bitmap loadImage(String key, Size2 sz) {
        if (this.projectPath == null) 
            AppLogger.logErrorf("Access to empty project path. %s", this.getName());
        
        File p = new File (this.projectPath, key);
        return MediaFileManager.getInstance().loadScaledBitmap(p.getPath(), sz);
    }
    
	public Date getDateCreated() {
		Date defaultDate = new Date();

		if(this.meta != null) {
			if (this.meta.hasKey(PROJECT_META_DATA_DATE_CREATED)) {
				defaultDate = AppUtils.dateFromSeconds(((CanvasValue)this.meta.get(PROJECT_META_DATA_DATE_CREATED)).longValue());
			}
		}

		return defaultDate;
	}
	
	public int getFps() {
		// Fallback chain: the stored value, then the defaultProjectFPS preference, then 5. A
		// stored 0 counts as missing.
		int result = 0;
		if (this.meta != null) {
			if (this.meta.hasKey(PROJECT_META_DATA_FPS)) {
				CanvasValue obj = (CanvasValue) this.meta.get(PROJECT_META_DATA_FPS);
				if (obj != null) {
					result = obj.intValue();
				}
			}
		}

		// If no default FPS has been set in the record, check in the user settings.
		if (result == 0)
			result = PreferenceStore.getInstance().readInt("defaultProjectFPS", 5);

		if (result == 0) {
            AppLogger.logError("The FPS is 0. Change to default value.");
            result = 5;
		}

        return result;
	}
	
	public int getFrameRate() {
		return getFps();
	}

	public File getFile(String key) {
		File dir = new File(this.getPath());
		
		File result = new File(dir, key); 
		AppLogger.logErrorf("Project get file: %s", result.getPath());
		return result;
	}

	public int getMovieFilter() {
		return getIntOr(PROJECT_META_DATA_MOVIE_FILTER, 0);
	}
	public int getForeground() {
		return getIntOr(PROJECT_META_DATA_FOREGROUND,0);
	}
	
	public boolean isThemeFadeIn() {
		return getBool(PROJECT_META_DATA_FADE_IN);
	}

	public boolean isThemeFadeOut() {
		return getBool(PROJECT_META_DATA_FADE_OUT);
	}
	
	public boolean isAspectRatioMask() {
		return getBool(PROJECT_META_DATA_ASPECT_RATION);
	}
	
	public int getFrameCount() {
		// Returns the expanded count written by the last saveMeta, not the live list, and 1 when
		// no count is stored.
		int result = 1;
		if (this.meta != null) {
			if (this.meta.hasKey(PROJECT_META_DATA_NUMBER_OF_FRAMES)) {
				result = ((CanvasValue) this.meta.get(PROJECT_META_DATA_NUMBER_OF_FRAMES)).intValue();
			}
		}
		return result;
	}
	
	public double getAspectRatioMaskFormat() {
		return this.getDoubleOr(PROJECT_META_DATA_ASPECT_RATION_FORMAT, 1.7777777777777777);
	}

	public static final String PROJECT_META_DATA_NAME = "RecordName";
	private static final String PROJECT_META_DATA_DATE_MODIFIED = "RecordDateModified";
	private static final String PROJECT_META_DATA_DATE_CREATED = "RecordDateCreated";
	private static final String PROJECT_META_DATA_FPS = "RecordFPS";



	private static final String PROJECT_META_DATA_STORE_IMAGE_QUALITY = "RecordStoreImageQuality";
	private static final String PROJECT_META_DATA_MOVIE_FILTER = "RecordMovieFilter";
	private static final String PROJECT_META_DATA_NUMBER_OF_FRAMES = "RecordNumberOfFrames";

	private static final String KEY_APP_VERSION							= "Last modified with app version";
	private static final String KEY_DEVICE_NAME							= "Last modified with device";
	private static final String KEY_CREATED_APP_VERSION					= "Created with app version";
	private static final String KEY_CREATED_DEVICE_NAME					= "Created with device";
	private static final String KEY_CURRENT_FRAME_INDEX					= "CurrentFrameIndex";
	private static final String PROJECT_META_DATA_PRODUCT_VERSION 		= "ProductVersion";
 	private static final String PROJECT_META_DATA_FOREGROUND 			= "META_RECORD_FOREGROUND";
	private static final String PROJECT_META_DATA_FADE_IN				= "META_RECORD_THEME_FADE_IN";
	private static final String PROJECT_META_DATA_FADE_OUT				= "META_RECORD_THEME_FADE_OUT";

	private static final String PROJECT_META_DATA_ASPECT_RATION			= "META_RECORD_ASPECT_RATIO_MASK";
	private static final String PROJECT_META_DATA_ASPECT_RATION_FORMAT	= "META_RECORD_ASPECT_RATIO_MASK_FORMAT";

	private static final String PROJECT_META_DATA_THUMB_FRAME_ID 	= "META_RECORD_THUMB_FRAME_ID";

	// System the project was created on.
	private static final String PROJECT_META_DATA_THUMB_SYSTEM = "META_RECORD_CREATED_ON_SYSTEM";
	/**
	 * The same name as the literal that loadFrameList reads.
	 */
	public static final String PROJECT_FRAMES_FILE_NAME 		= "frames.meta";
	public static final String PROJECT_META_DATA_FILE_NAME 		= "stopmotion.meta";
	public static final String PROJECT_FILE_EXTENSION 				= "stopmotion";
 	/**
 	 * Formatted with Locale.US and a frame id to name that frame's preview image.
 	 */
 	public static final String FILE_NAME_SMALL_IMAGE 			= "preview-%s.jpg";

	public static final String FILE_NAME_THUMBNAIL_IMAGE 			= "thumb.jpg";


	/**
	 * A missing key reads as 0, which loadFrameList resolves to the first frame.
	 */
	private int getInt(String key) {
		return getIntOr(key, 0);
	}

	/**
	 * Unlike putDouble and setFps, putInt and putBool write without checking meta for null, so
	 * meta must be loaded.
	 */
	private void putInt(String key, int value) {
		this.meta.putValue(key, value);
	}

	private void putBool(String key, boolean value) {
		this.meta.putValue(key, value);
	}

	public static String getDefaultProjectName() {
		return PreferenceStore.getInstance().readString("defaultProjectName", Localizer.lookup("My Stop Motion Movie"));
	}
	
	/**
	 * A missing key reads as false.
	 */
	private boolean getBool(String key) {
		return getBoolOr(key, false);
	}
	
	public String getPath() {
		return this.projectPath;
	}

	/** Voice-over recordings ("record-*.m4a") are added to the project folder itself. */
	public String getRecordingsPath() {
		return this.projectPath;
	}
	
	/**
	 * Frames are written first; saveFrames calls saveMeta itself.
	 */
	public void save() throws Exception {
		this.saveFrames();
	}
	

	/**
	 * Also writes without a null check, so meta must be loaded.
	 */
	public void setImageQuality(ResolutionPresets.VideoQuality imageQuality) {
		this.meta.putValue(PROJECT_META_DATA_STORE_IMAGE_QUALITY, imageQuality.getCode());
	}


	public void clearFrameList() {
		this.frameList = null;
	}

	/** Drops the loaded frame list; reload() reads it again. */
	public void unload() {
		clearFrameList();
	}
	
	/**
	 * Returns true whenever the save call returns without throwing.
	 */
	public boolean saveDictionary(PropertyMap dic, String fileName) throws Exception {
		MediaFileManager.getInstance().saveDictionary(dic, new File(this.projectPath, fileName).getPath());
        return true;
	}

	public void close() {

	}

	public void saveJpegBitmap(Bitmap img, Size2 sz, double compression, float orientation, String fileName) throws Exception {
		MediaFileManager.getInstance().saveAsJpeg(img, sz, compression, orientation, new File (this.projectPath, fileName).getPath());
	}
	
	public void saveBitmap(Bitmap img, Size2 sz, float orientation, String fileName) throws Exception {
		MediaFileManager.getInstance().saveAsPng(img, sz, orientation, new File (this.projectPath, fileName).getPath());
	}
	
	public PropertyMap readDictionary(String fileName) throws CodedException {
		return MediaFileManager.getInstance().loadDictionaryFile(new File (this.projectPath, fileName));
	}
	
	public Bitmap loadBitmap(String fileName) {
		return MediaFileManager.getInstance().decodeBitmapPath(new File (this.projectPath, fileName).getPath());
	}
	
	

	public FrameList getFrameList() {
		return this.frameList;
	}
}
