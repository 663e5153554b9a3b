package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.ui.CAVideoPlaybackView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import properties.PropertyMap;
import app.media.MediaFileManager;
import app.media.Size2;

public class VideoGuideLayer extends PainterLayer {

	private CAVideoPlaybackView videoView;
	private final String videoFileName = "guides_ref_video.mp4";
	private Bitmap thumbnail;
	private boolean videoLoaded;
	private Size2 size;
	
	public VideoGuideLayer(Context context, Size2 size) {
		super(context, size);
		
		this.videoLoaded = false;
		
		this.size = size;
		
		// Create view of video.
		this.videoView = new CAVideoPlaybackView(context);

		// Set layout.
		RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		this.videoView.setLayoutParams(lp);
		// With autostart off, the video shows only the position set through setFramePosition.
		this.videoView.setAutostart(false);
		
		
		// Add layers.
		addView(this.videoView);
		
		setupLayer();
	}
	
	@Override
	public PainterLayerType getPainterLayerType() {
		return PainterLayer.PainterLayerType.GuideMediaVideo;
	}
	
	@Override
	public Bitmap getThumbnail() {
		return this.thumbnail;
	}
			
	@Override
	public boolean isEditable() {
		return false;
	}
	
	public void setFramePosition(int frameNumber) {
		this.videoView.seekToPosition(frameNumber);
	}
	
	/**
	 * Runs at most once per instance unless reset. The flag is set only after loading succeeds,
	 * so a later call retries loading if this one threw part way.
	 */
	private void loadVideoThumbnail() {
		if (this.videoLoaded) return;
		
		File guidesDir = MediaFileManager.getInstance().getSharedSubdir("guides");
		File videoFile = new File(guidesDir,this.videoFileName);
		
		// Load video.
		this.videoView.loadVideo(videoFile.getPath());
		this.videoView.setMuted(true);
		
		 MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		try {
			mediaMetadataRetriever.setDataSource(videoFile.getPath());

			// Snapshot
			this.thumbnail = mediaMetadataRetriever.getFrameAtTime(10000, MediaMetadataRetriever.OPTION_CLOSEST);
			this.videoLoaded = true;
		} finally {
			try { mediaMetadataRetriever.release(); } catch (Exception e) { }
		}
		
	}
	
	@Override
	public void fromMap(PropertyMap props) {
		super.fromMap(props);
		// Loads the shared guide video after the base state is restored.
		this.loadVideoThumbnail();
	}
	
	/**
	 * Copies the picked content over the single fixed file in the shared guides folder, replacing
	 * any earlier video. The view and thumbnail are then reloaded from the new file, even if this
	 * instance already loaded a video.
	 */
	public void setVideo(Uri videoUri) throws IOException {
		File guidesDir = MediaFileManager.getInstance().getSharedSubdir("guides");
		File videoFile = new File(guidesDir,this.videoFileName);
		InputStream IS = this.getContext().getContentResolver().openInputStream(videoUri);
	    FileOutputStream OS = new FileOutputStream(videoFile);
	    MediaFileManager.getInstance().copyStream(IS, OS);
	    this.videoLoaded = false;
	    
	    this.loadVideoThumbnail();
	}
}
