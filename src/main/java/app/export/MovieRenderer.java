/*
 * Runs the movie export pipeline. It mixes the project's audio to a WAV file, encodes that to AAC
 * in audio.m4a, has renderVideo write the video, and then muxes audio and video into the final mp4
 * with TrackMuxer. All intermediate files live in the project's render folder and are overwritten
 * on each render. Between stages a cancellation check ends the task with null. Subclasses supply
 * renderVideo, can turn off the separate mux step through shouldMuxAudio, and can use
 * selectBitrate and adjustResolution for encoder settings.
 */
package app.export;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.audio.AacEncoder;
import app.audio.AudioMuxer;
import app.media.AppLogger;
import app.media.CodedException;
import app.media.DeviceInfo;
import app.media.Localizer;
import app.media.MathUtils;
import app.media.MediaFileManager;
import app.media.ResolutionPresets;
import app.media.Size2;
import com.welvilin.stopmotionstudio.store.StoreManager;
import stopmotion.project.Project;

public class MovieRenderer extends BaseRenderer
{	
	@Override	
	protected String doInBackground(RenderTask... params)	
	{	
		// Set before each stage, so the CodedException built in the catch records the last stage
		// that was entered.
		int         errorLocation   = 37;
		
		try
		{
			RenderTask                    	renderTask           	= params[0];
			Project                 		project                 = renderTask.getProject();
			ExportFormat                	expportFomat       		= renderTask.getOption();
			
			// create the output file name
			String outputFileName   = String.format("%s.%s",
					MediaFileManager.getInstance().sanitizeFileName(project.getName()),
					expportFomat.getExtension());			
			
			File outputMovieFile    = new File(getRenderFolder(project), outputFileName);
			
			// render is already done? The file holds the size renderVideo writes, the one the
			// aspect mask adjusts.
			if (isOutputValid(adjustResolution(expportFomat, project), outputMovieFile.getPath(), project))
			{
				return outputMovieFile.getPath();
			}
			
			if(isCancelled())
			{
				return null;
			}
			
			// prepare audio...
			errorLocation           = 62;
			File    muxedAudioFile          = new File(getRenderFolder(project), "audio_render.wav");
			
			// The audio is mixed again on every render that gets past the reuse check; no existing
			// WAV file is looked for.
			AppLogger.logError("Muxed audio file not found. Create one.");
			AudioMuxer audioMuxer = new AudioMuxer();
			audioMuxer.trimmed = true;			
			audioMuxer.setProject(renderTask.getProject());
			audioMuxer.setOutputFile(muxedAudioFile);
			audioMuxer.mixToFile();
						
            // The first tenth of the progress bar covers the audio mix.
            publishProgress(0.1f);
			
			if(isCancelled())
			{
				return null;
			}
			
			errorLocation           = 79;
			AppLogger.logError("Start creating acc audio file.");
			// encode to acc audio file.
			AacEncoder aacEncoder = new AacEncoder();
			
			File aacAudioRenderFile = new File(getRenderFolder(project), "audio.m4a");
			aacEncoder.encode(muxedAudioFile, aacAudioRenderFile);
			AppLogger.logError("Finished creating acc audio file.");
			
            if(isCancelled())
			{
				return null;
            }
			
            errorLocation   = 92;
			
			File videoOnlyFile     = new File(getRenderFolder(project), "video.mp4");
			
			AppLogger.logError("Start rendering file.");
			// When muxing, the video goes to video.mp4 and the output file appears only after
			// TrackMuxer runs, so a cancel in between leaves no output file. Either way
			// renderVideo receives the AAC file.
			if(shouldMuxAudio())
			{
				renderVideo(project, expportFomat, videoOnlyFile, aacAudioRenderFile);
			}
			else
			{
				renderVideo(project, expportFomat, outputMovieFile, aacAudioRenderFile);
			}

			// The boolean from renderVideo is not read; a failure is detected only through error.
			if(error != null)
			{
				AppLogger.logError("Error during rendering.");
				return null;
			}
			
			AppLogger.logError("Finished rendering file.");
			
            if(isCancelled())
			{
				return null;
			}
			
			errorLocation		= 112;
			if(shouldMuxAudio())
			{
				AppLogger.logError("Start muxing audio into mp4 file.");
				TrackMuxer trackMuxer = new TrackMuxer();				
				// Arguments are the video-only file, the AAC file and the destination, in that
				// order.
				trackMuxer.mux(videoOnlyFile.getPath(),
				aacAudioRenderFile.getPath(),
				outputMovieFile.getPath());
				AppLogger.logError("Finished muxing audio into mp4 file.");					
			}
				
			if(isCancelled())
			{
				return null;
			}
							
			errorLocation	= 129;
			AppLogger.logError("All done.");
			return outputMovieFile.getPath();
		}
		catch (Exception ex)
		{
			AppLogger.logException(ex);
			error = new CodedException(ex.getMessage(), "CAMovieRenderer",
			errorLocation, ex);
		    return null;
		}
	}

	/**
	 * The file must exist, be newer than the project's last change, carry video width and height
	 * metadata, and match the format's size exactly. Otherwise it is rendered again.
	 */
	@Override	
	protected boolean isOutputValid(ExportFormat option, String path, Project project)	
	{	
		// check first if the file exists and is newer than the project.
		if (! super.isOutputValid(option, path, project))
		{
			return false;
		}

		MediaMetadataRetriever metaDataRetriever	= new MediaMetadataRetriever();
		try
		{
			metaDataRetriever.setDataSource(path);
			String heightFile = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);            
			String widthFile = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

			// Missing width or height metadata, as in a file with no video track, forces a new
			// render.
			if (heightFile == null || widthFile == null) 
			{
				return false;
			}

			int height = Integer.parseInt(heightFile);
			int width = Integer.parseInt(widthFile);

			Size2 targetSize = new Size2(width, height);
			// The option here is the one doInBackground adjusted, so a project with an aspect mask
			// is compared against its mask size rather than the preset.
			if (! option.getSize().sameSizeAs(targetSize))
			{
				return false;
			}
				
			return true;
		}
		catch (Exception ex)
		{
			// Any failure to open or parse the file is logged, and the method falls through to
			// false, so the movie is rendered again.
			AppLogger.logException(ex);
		}
		finally 
		{
			try 
			{
				metaDataRetriever.release();
			} 
			catch (IOException e) 
			{
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	@Override	
	public List<ExportFormat> getOptions()	
	{
		List<ExportFormat> options              = new ArrayList<ExportFormat>();
		StoreManager		storeManager		= StoreManager.getInstance();
		
		// 4K is offered only when the purchase and the device support are both present; it then
		// comes first in the list.
		if (storeManager.isProductPurchased("stopmotion_4kuhdtv") && DeviceInfo.is4kSupported())
		{
			String          title       = Localizer.translate("UHDTV - 4K");
			Size2           size        = ResolutionPresets.uhd4k();
			String          extension   = "mp4";
			String          uti         = "public.mpeg-4";
			ExportFormat    option      = new ExportFormat(title, size, extension, uti);
			options.add(option);			
		}

		// Exactly one of 1080p or 720p is always added, so the list has one or two entries and is
		// never empty.
		if(DeviceInfo.is1080pSupported())
		{
			String title						= Localizer.translate("HD - 1080p");
			Size2 size							= ResolutionPresets.fullHd();
			String extension					= "mp4";
			String uti							= "public.mpeg-4";
			ExportFormat option					= new ExportFormat(title, size, extension, uti);
			options.add(option);
		}
		else
		{
			String title						= Localizer.translate("HD - 720p");
			Size2 size							= ResolutionPresets.hd720();
			String extension					= "mp4";
			String uti							= "public.mpeg-4";
			ExportFormat option					= new ExportFormat(title, size, extension, uti);
			options.add(option);	
		}

		return options;
	}

	@Override	
	public ExportFormat getDefaultOption()	
	{	
		// get(0) cannot fail because getOptions always returns at least one entry. The default
		// takes the largest offered size, 4K when available, under the title "Movie".
		ExportFormat baseExportFormat   = getOptions().get(0);
		String title                    = Localizer.translate("Movie");
		String extension                = "mp4";
		String uti                      = "public.mpeg-4";
		return new ExportFormat(title,baseExportFormat.getSize(), extension,uti);
	}

	@Override
	protected void onPostExecute(String result)
	{
		// Logs a failure that was not caused by cancelling; the base method then notifies the
		// listener.
		if (result == null && !isCancelled())
		{
			AppLogger.logError("Return value from rendere is null.");
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Here the video and the AAC audio are always muxed in a separate step. An override returning
	 * false makes renderVideo write straight to the output file.
	 */
	protected boolean shouldMuxAudio()
	{
		return true;
	}
	
	/**
	 * Picks a tier from the longer side of the format: it is compared against preset widths from
	 * largest to smallest, and below the VGA width the 1,000,000 default stays. Example: a longer
	 * side at least the full HD width but below the QHD width gives 8,000,000 before clamping.
	 */
	protected int selectBitrate(ExportFormat expportFomat, Project project, MediaCodec encoder)
	{
        int bitRate = 1000000;

        int maxWidthHeight = (int)Math.max(expportFomat.getSize().getWidth(), expportFomat.getSize().getHeight());

        if (maxWidthHeight >= ResolutionPresets.uhd4k().getWidth())
        {
            bitRate = 35000000;
        }
        else if (maxWidthHeight >= ResolutionPresets.qhd().getWidth())
        {
            bitRate = 10000000;
        }
        else if (maxWidthHeight >= ResolutionPresets.fullHd().getWidth())
        {
            bitRate = 8000000;
        }
        else if (maxWidthHeight >= ResolutionPresets.hd720().getWidth())
        {
            bitRate = 5000000;
        }
        else if (maxWidthHeight >= ResolutionPresets.vga().getWidth())
        {
            bitRate = 2000000;
        }
		
		// Clamping moves the tier into the bitrate range the encoder supports for AVC, raising or
		// lowering it as needed.
		MediaCodecInfo.VideoCapabilities vc = encoder.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
		bitRate = vc.getBitrateRange().clamp(bitRate);
		
		return bitRate;
	}

	/**
	 * Without an aspect mask the format comes back with its requested size. With a mask, the ratio
	 * picks a 720-class preset; a ratio matching none of the five keeps the requested size, and
	 * the scale steps below still apply to it.
	 */
	protected ExportFormat adjustResolution(ExportFormat expportFomat, Project project)
	{
		boolean useMask = project.isAspectRatioMask();
        double maskRatio = project.getAspectRatioMaskFormat();
        Size2 outSize = expportFomat.getSize();
        Size2 requestedSize = expportFomat.getSize();

        if (useMask && MathUtils.nearlyEqual(maskRatio, 2.35)) {
            outSize = ResolutionPresets.ultraWide544();
        }				
        if (useMask && MathUtils.nearlyEqual(maskRatio, 1.0)) {
            outSize = ResolutionPresets.square640();
        }				
        if (useMask && MathUtils.nearlyEqual(maskRatio, 0.5625)) {
            outSize = ResolutionPresets.portrait720();
        }				
        if (useMask && MathUtils.nearlyEqual(maskRatio, 4.0/3.0)) {
            outSize = ResolutionPresets.fourThree720();
        }				
        if (useMask && MathUtils.nearlyEqual(maskRatio, 1.85)) {
            outSize = ResolutionPresets.cinemaScope720();
        }				

        // Full HD requests scale the chosen preset by 1.5. Example: a 2.35 mask gives ultraWide544
        // at 1.5 times.
        if(useMask && requestedSize.sameSizeAs(ResolutionPresets.fullHd())) {
			outSize = new Size2(outSize.getWidth() * 1.5, outSize.getHeight() * 1.5);
		}

        // Square and 1.85 masks then replace the scaled size with their own full HD presets.
        if(useMask && MathUtils.nearlyEqual(maskRatio, 1.0) && requestedSize.sameSizeAs(ResolutionPresets.fullHd())) {
            outSize = ResolutionPresets.square1280();
		}				


        if(useMask && MathUtils.nearlyEqual(maskRatio, 1.85) && requestedSize.sameSizeAs(ResolutionPresets.fullHd())) {
            outSize = ResolutionPresets.cinemaScope1080();
		}

        // 4K requests double the 720-class preset, e.g. square640 doubled for a square mask.
        if(useMask && requestedSize.sameSizeAs(ResolutionPresets.uhd4k())) {
			outSize = new Size2(outSize.getWidth() * 2, outSize.getHeight() * 2);
		}
		
		// Only the size changes; title, extension and uti are kept, so the registry still matches
		// the same renderer.
		return new ExportFormat(expportFomat.getTitle(), outSize, expportFomat.getExtension(), expportFomat.getUti());
	}
	
	protected boolean renderVideo(Project project, ExportFormat expportFomat, File renderFile, File audioFile)
	{
		// implemented by subclasses
		throw null;
	}

    @Override
    protected void onCancelled()
	{
        super.onCancelled();
	}
}
