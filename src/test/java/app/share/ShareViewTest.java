/*
 * Drives ShareView through whole share runs under Robolectric. Each test builds and saves a
 * three-frame project, then either shows a ShareView and taps through its format, service and
 * option lists with pick(), or starts one straight on a target and ExportFormat. Rendering
 * finishes asynchronously, so await() pumps the main looper in bounded turns until the listener
 * sets finished or another condition holds. Codec, extractor, muxer, PDF and media scanner work
 * runs on Robolectric shadows, some swapped per test for the nested shadow classes, and results
 * are read from Downloads streams, the render cache or started intents.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.painter.CAProjectPainterActivity;
import com.welvilin.stopmotionstudio.painter.PainterViews;
import com.welvilin.stopmotionstudio.projectexplorer.CAMovieViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.audio.AudioClip;
import app.audio.AudioFileUtils;
import app.export.ExportFormat;
import app.export.RendererRegistry;
import app.media.FrameRange;
import app.media.MediaFileManager;
import app.media.ResolutionPresets;
import app.media.SyncObjectRegistry;
import app.media.ZipExtractor;
import stopmotion.project.Frame;
import stopmotion.project.LibraryManager;
import stopmotion.project.Project;

/**
 * The share flow as the explorer and the editor start it: a ShareView in the activity, the user
 * picking format, service and option, the renderer writing the file and the target taking it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareViewTest {
	/**
	 * Positions of the formats in the first grid step; position 0 is not used here.
	 */
	private static final int FORMAT_GIF = 1, FORMAT_IMAGES = 2, FORMAT_PDF = 3, FORMAT_ARCHIVE = 4;

	private Activity activity;
	private Project project;
	/**
	 * Set by the share listener; a test that shares twice resets it between shares.
	 */
	private boolean finished;

	@Before
	public void setUp() throws Exception {
		// A bare activity hosts the views; MediaFileManager takes its application context and
		// LibraryManager is initialized before any project is made.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		MediaFileManager.getInstance().setContext(activity.getApplicationContext());
		LibraryManager.initialize();
		// Three frames: red, green and blue.
		project = makeProject(3);
	}

	private Project makeProject(int frameCount) throws Exception {
		Project p = new Project(null);
		p.create();
		FrameImageProducer producer = new FrameImageProducer(p);
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		for (int i = 0; i < frameCount; i++) {
			// Frames are 320x180, and the GIF check below finds 640x360, twice that size.
			Bitmap image = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
			image.eraseColor(colors[i % colors.length]);
			Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
			producer.renderAllTypes(image, 0, frame);
			// Inserting at the capture index each time puts each new frame after the ones before
			// it and ahead of the capture frame, keeping red, green, blue.
			p.getFrameList().insertFramesAt(Collections.singletonList(frame),
					Collections.singletonList(p.getFrameList().getCaptureIndex()));
		}
		// Saved and reloaded, so the share starts from the project as it is stored.
		p.save();
		p.reload();
		return p;
	}

	private ShareView startShare() {
		ShareView view = new ShareView(activity, null, null, project);
		view.setShareViewListener(() -> finished = true);
		activity.setContentView(view);
		return view;
	}

	/** Picks the item at position in the step's grid or list, as a tap does. */
	private static void pick(ShareView view, int id, int position) {
		// Runs pending work first, so the previous step's list is in place before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> list = view.findViewById(id);
		// Builds the item's view from the adapter and passes the position as both position and id,
		// which calls the list's OnItemClickListener as a tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1500 turns with a 10 ms sleep each, about 15 s besides task time; the render's own
		// threads go on during the sleeps.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			// A bounded number of tasks a turn: the codec shadows post a new input buffer for each
			// one queued, so idle() would never return while the encoder runs.
			for (int t = 0; t < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); t++) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			Thread.sleep(10);
		}
		// Fails with a message when the time runs out.
		assertTrue("share did not finish", done.getAsBoolean());
	}

	/** Runs format → "Save to Device" → first option, and returns the bytes saved to Downloads. */
	private byte[] shareAndSave(int format) throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// The resolver numbers its inserts from 1 on.
		int next = shadowOf(activity.getContentResolver()).getInsertStatements().size() + 1;
		// Registers the stream for the next insert's URI, so the saved bytes land in saved; after
		// one earlier save in the same test, next is 2.
		shadowOf(activity.getContentResolver()).registerOutputStream(
				Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + next), saved);
		ShareView view = startShare();
		// Format first, then service position 0, Save to Device, then the first option.
		pick(view, R.id.cashareservicechoose_gridView, format);
		pick(view, R.id.cashareservicechoose_gridView, 0);
		pick(view, R.id.cashareconfigurationview_exportformat, 0);
		await(() -> finished);
		return saved.toByteArray();
	}

	@Test
	public void gifSavedToDeviceLoopsEveryFrame() throws Exception {
		byte[] gif = shareAndSave(FORMAT_GIF);

		// Status 0 is the parser's OK status.
		GifHeader header = new GifHeaderParser().setData(gif).parseHeader();
		assertEquals(0, header.getStatus());
		assertEquals(3, header.getNumFrames());
		// The GIF is 640x360 although the frames are 320x180.
		assertEquals(640, header.getWidth());
		assertEquals(360, header.getHeight());
	}

	@Test
	public void gifSharedAgainAfterADeleteHasTheNewFrames() throws Exception {
		shareAndSave(FORMAT_GIF);
		// The editor's Delete removes the frame and saves the project.
		project.getFrameList().removeFrames(List.of(project.getFrameList().getFrame(0)));
		project.save();
		// Reset so that await waits for the second share.
		finished = false;

		byte[] gif = shareAndSave(FORMAT_GIF);
		// Two frames show the second share did not reuse the first GIF.
		assertEquals(2, new GifHeaderParser().setData(gif).parseHeader().getNumFrames());
	}

	/**
	 * Native graphics mode makes drawing produce real pixels, so the painted layer can change the
	 * GIF's bytes.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gifSharedAgainAfterThePainterHasThePaintedFrame() throws Exception {
		// The first GIF is written a second after the project's last change, so it is kept until
		// the next change.
		Thread.sleep(Math.max(0, project.getDateModified().getTime() + 1000 - System.currentTimeMillis()));
		byte[] before = shareAndSave(FORMAT_GIF);
		finished = false;
		// The editor's frame menu Edit: the painter on frame 0, a text layer added, Done.
		SyncObjectRegistry.getInstance().put("CAProject", project);
		// The painter opens on frame 0 through the FRAME_INDEX extra, with the project handed over
		// through the registry above.
		CAProjectPainterActivity painter = Robolectric.buildActivity(CAProjectPainterActivity.class,
				new Intent(activity, CAProjectPainterActivity.class).putExtra("FRAME_INDEX", 0)).setup().get();
		painter.findViewById(R.id.capainter_addlayer).performClick();
		PainterViews.tapMenuItem(painter, "Text");
		painter.onBackPressed();

		// Different bytes show the GIF was rebuilt after the painter's change.
		assertFalse(Arrays.equals(before, shareAndSave(FORMAT_GIF)));
	}

	@Test
	public void archiveImportsBackAsTheSameProject() throws Exception {
		byte[] archive = shareAndSave(FORMAT_ARCHIVE);

		// The saved archive is unpacked into a fresh temporary directory and imported from there
		// as a new project.
		File dir = Files.createTempDirectory("import").toFile();
		new ZipExtractor().extract(new ByteArrayInputStream(archive), dir.getPath(), null);
		LibraryManager.getInstance().importProject("Imported", dir.getPath());
		Project imported = null;
		// Takes the project named Imported among those with a path; the last match wins.
		for (Project p : LibraryManager.getInstance().getProjects()) {
			if (p.getPath() != null && "Imported".equals(p.getName())) {
				imported = p;
			}
		}
		imported.reload();
		assertEquals(project.getFrameList().getFrameCount(), imported.getFrameList().getFrameCount());
		// The frame file in the imported folder is named after the frame id.
		assertTrue(new File(imported.getPath(), "frame-" + project.getFrameList().getFrame(0).getFrameId() + ".jpg").exists());
	}

	@Test
	public void allImagesGoToAnotherAppAsZipThroughTheFileProvider() throws Exception {
		ResolveInfo app = new ResolveInfo();
		app.nonLocalizedLabel = "Mail";
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "org.example.mail";
		app.activityInfo.name = "org.example.mail.Compose";
		app.activityInfo.applicationInfo = new ApplicationInfo();
		app.activityInfo.applicationInfo.packageName = "org.example.mail";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("application/*"), app);
		// Clears earlier scanned paths, so the await below sees only this run's file.
		ShadowMediaScannerConnection.reset();

		ShareView view = startShare();
		pick(view, R.id.cashareservicechoose_gridView, FORMAT_IMAGES);
		// Service position 1 is the other app.
		pick(view, R.id.cashareservicechoose_gridView, 1);
		pick(view, R.id.cashareconfigurationview_exportformat, 0);
		// Here the scanned path, not the listener, signals that the zip is written.
		await(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());

		String zip = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				entries.add(e.getName());
			}
		}
		// Zip entries are numbered in frame order, not named by frame id.
		assertEquals(List.of("frame-00000.jpg", "frame-00001.jpg", "frame-00002.jpg"), entries);
	}

	/**
	 * The host has no PDF writer: this shadow stands for the native document and counts the pages
	 * the renderer finishes.
	 */
	@Implements(PdfDocument.class)
	public static class PageCountingPdfDocument {
		/**
		 * Static because the test reads it after the render; each new document resets it.
		 */
		static int pages;

		@Implementation
		protected long nativeCreateDocument() {
			pages = 0;
			// A nonzero handle stands for the document.
			return 1;
		}

		@Implementation
		protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
			// A canvas of the host's own for the page to draw on.
			return ReflectionHelpers.callInstanceMethod(new Canvas(), "getNativeCanvasWrapper");
		}

		@Implementation
		protected void nativeFinishPage(long document) {
			// Each finished page adds one, so the count matches the pages rendered.
			pages++;
		}

		@Implementation
		protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
			// Only a header is written, enough for the file to exist.
			out.write("%PDF-1.4\n".getBytes("US-ASCII"));
		}

		@Implementation
		protected void nativeClose(long document) {
		}
	}

	@Test
	@Config(shadows = PageCountingPdfDocument.class)
	public void pdfFlipbookIsPrinted() throws Exception {
		ShareView view = startShare();
		pick(view, R.id.cashareservicechoose_gridView, FORMAT_PDF);
		pick(view, R.id.cashareservicechoose_gridView, 1);
		pick(view, R.id.cashareconfigurationview_exportformat, 0);
		// The PDF path has no started activity to check, so the listener's finished flag is the
		// signal.
		await(() -> finished);

		// The file sits in the render cache under rendercache/<project name>/<sanitized name>.pdf.
		File pdf = new File(MediaFileManager.getInstance().getExternalCacheDirectory(),
				"rendercache/" + project.getName() + "/"
						+ MediaFileManager.getInstance().sanitizeFileName(project.getName()) + ".pdf");
		assertTrue(pdf.exists());
		// Three pages for three frames.
		assertEquals(3, PageCountingPdfDocument.pages);
	}

	/**
	 * Renders the explorer's movie option for its Play. The host's codec shadows stand for the
	 * device's H.264 and AAC encoders (pass-through), and the muxer reads back the two tracks it
	 * is given. Returns the render folder.
	 */
	private File playRenderedMovie() throws Exception {
		renderMovie();
		await(() -> finished);
		return new File(MediaFileManager.getInstance().getExternalCacheDirectory(), "rendercache/" + project.getName());
	}

	/** Starts the movie render of playRenderedMovie and returns its view. */
	private ShareView renderMovie() throws Exception {
		// The option is found by its id, and its size sets the encoder's capabilities.
		ExportFormat format = new RendererRegistry().findOptionById("public.mpeg-4");
		int width = (int) format.getSize().getWidth(), height = (int) format.getSize().getHeight();
		// Reset so the codec list holds only the encoder added here.
		ShadowMediaCodecList.reset();
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height))
						.setIsEncoder(true)
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
						.build())
				.build());
		// YUV420 semi-planar takes one byte a pixel for luma and half that for chroma, 1.5 in all;
		// a 1280x720 frame would be 1382400 bytes.
		int frameBytes = width * height * 3 / 2;
		// Registered under the same name as the codec list entry.
		ShadowMediaCodec.addEncoder("avc.encoder", new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
		File folder = new File(MediaFileManager.getInstance().getExternalCacheDirectory(), "rendercache/" + project.getName());
		MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		// A 16-byte max input size covers the three-byte video sample.
		video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16);
		// These tracks stand for the render's intermediate video.mp4 and audio.m4a as read back
		// when the two are combined.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(folder, "video.mp4").getPath()), video, new byte[] {1, 2, 3});
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(folder, "audio.m4a").getPath()),
				MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[] {4, 5});

		// Starts on PlayMovieTarget and the format directly, skipping the picking steps.
		ShareView view = new ShareView(activity, null, project, new PlayMovieTarget(), format);
		view.setShareViewListener(() -> finished = true);
		activity.setContentView(view);
		return view;
	}

	/**
	 * A muxer that cannot finish the movie's file (not video.mp4 or audio.m4a before it), as when
	 * the device's storage fills up. The render makes its muxers one after another.
	 */
	@Implements(MediaMuxer.class)
	public static class UnfinishedMovieMuxer extends ShadowMediaMuxer {
		/**
		 * Static because nativeStop is static; since muxers are made one after another, the last
		 * constructor's flag applies.
		 */
		private static boolean writingMovie;

		@Override
		@Implementation
		protected void __constructor__(String path, int format) throws IOException {
			// For example .../video.mp4 gives false, .../<name>.mp4 true and .../audio.m4a false.
			writingMovie = path.endsWith(".mp4") && !path.endsWith("/video.mp4");
			super.__constructor__(path, format);
		}

		@Implementation
		protected static void nativeStop(long nativeObject) {
			if (writingMovie) {
				// This message is what the wait view shows.
				throw new IllegalStateException("Failed to stop the muxer");
			}
			ShadowMediaMuxer.nativeStop(nativeObject);
		}
	}

	@Test
	@Config(shadows = UnfinishedMovieMuxer.class)
	public void aMovieWhoseFileCannotBeFinishedShowsAnErrorAndIsNotPlayed() throws Exception {
		TextView info = renderMovie().findViewById(R.id.carenderwaitview_infotext);
		// Waits for the error text, which ends with the location in brackets.
		await(() -> info.getText().toString().endsWith("@112)"));
		assertEquals("Failed to stop the muxer - (CAMovieRenderer@112)", info.getText().toString());
		// No activity was started, so the unfinished movie is not played.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void movieIsRenderedAndPlayedInTheMovieView() throws Exception {
		File folder = playRenderedMovie();

		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(CAMovieViewActivity.class.getName(), play.getComponent().getClassName());
		// The movie view gets the file path as its url extra.
		String url = play.getStringExtra("url");
		assertEquals(new File(folder, MediaFileManager.getInstance().sanitizeFileName(project.getName()) + ".mp4").getPath(), url);
		assertTrue(new File(url).length() > 0);
		CAMovieViewActivity movie = Robolectric.buildActivity(CAMovieViewActivity.class, play).setup().get();
		VideoView videoView = movie.findViewById(R.id.camovieview_videoView);
		// The video view in the movie activity plays that same path.
		assertEquals(url, shadowOf(videoView).getVideoURIString());
	}

	@Test
	public void aClipSoundsInTheMovieWhileItsFrameShows() throws Exception {
		// [red, camera, green + 200 ms clip, blue] at 5 fps: the movie leaves the camera frame out,
		// so green shows at 200..400 ms of 600. The clip is in the audio cache as decoded earlier.
		ByteBuffer clip = ByteBuffer.allocate(200 * 4 * 441 / 10).order(ByteOrder.LITTLE_ENDIAN);
		while (clip.hasRemaining()) {
			clip.putShort((short) 1000);
		}
		// Written as clip.pcm in the audio cache, so the render needs no decoding for clip.m4a.
		Files.write(new File(new AudioFileUtils().getCacheDirectory(), "clip.pcm").toPath(), clip.array());
		// Frame 1 is green before the move.
		project.getFrameList().getFrame(1).setAudio(new AudioClip(null, "clip.m4a", 0L, AudioClip.ClipType.SoundEffect));
		// Moves one frame from index 3, the capture frame, to index 1, giving the order in the
		// comment above.
		project.getFrameList().moveFrames(new FrameRange(3, 1), 1);
		// At 5 fps each frame shows for 200 ms, so three shown frames last 600 ms.
		project.setFps(5);
		project.save();

		byte[] wav = Files.readAllBytes(new File(playRenderedMovie(), "audio_render.wav").toPath());
		ShortBuffer samples = ByteBuffer.wrap(wav, 44, wav.length - 44).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		// Two samples a frame, 44.1 frames a millisecond.
		assertEquals(2 * 26460, samples.limit());
		// Frame 6615 is 150 ms (red), 13230 is 300 ms (green, clip sounding) and 19845 is 450 ms
		// (blue).
		assertEquals(0, samples.get(2 * 6615));
		assertEquals(1000, samples.get(2 * 13230));
		assertEquals(0, samples.get(2 * 19845));
	}

	@Test
	public void squareMaskedMovieIsPlayedFromTheRenderCache() throws Exception {
		// A square mask makes a 720p request render at 640 x 640; a file of that size is reused,
		// so no encoder is needed.
		project.setAspectRatioMask(true);
		// A ratio of 1.0 makes the mask square.
		project.setAspectRatioMaskFormat(1.0);
		project.save();
		File folder = new File(MediaFileManager.getInstance().getExternalCacheDirectory(), "rendercache/" + project.getName());
		folder.mkdirs();
		File movie = new File(folder, MediaFileManager.getInstance().sanitizeFileName(project.getName()) + ".mp4");
		// A one-byte file stands for the cached movie; the retriever metadata below gives it its
		// 640x640 size.
		Files.write(movie.toPath(), new byte[] {1});
		// Written a second after the project's last change.
		movie.setLastModified(System.currentTimeMillis() + 1000);
		// The reported size matches what the square mask asks for, so the file is taken as a
		// render of this request.
		ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "640");

		// A 720p request, which the square mask turns into 640 x 640.
		ExportFormat format = new ExportFormat("HD - 720p", ResolutionPresets.hd720(), "mp4", "public.mpeg-4");
		ShareView view = new ShareView(activity, null, project, new PlayMovieTarget(), format);
		view.setShareViewListener(() -> finished = true);
		activity.setContentView(view);
		await(() -> finished);

		// The movie view plays the cached file itself.
		assertEquals(movie.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void duplicateAddsACopyToTheLibrary() throws Exception {
		// The duplicate option, at the project's original resolution.
		ExportFormat format = new ExportFormat("Duplicate Project", ResolutionPresets.original(),
				"stopmotionstudiomobile", "com.welvilin.stopmotion.duplicate_project");
		ShareView view = new ShareView(activity, null, project, new DuplicateShareTarget(), format);
		view.setShareViewListener(() -> finished = true);
		activity.setContentView(view);
		await(() -> finished);

		Project copy = null;
		for (Project p : LibraryManager.getInstance().getProjects()) {
			// The copy is any project whose path differs from the source's; the last match wins.
			if (p.getPath() != null && !p.getPath().equals(project.getPath())) {
				copy = p;
			}
		}
		// The copy gets a name of its own.
		assertNotEquals(project.getName(), copy.getName());
		copy.reload();
		assertEquals(project.getFrameList().getFrameCount(), copy.getFrameList().getFrameCount());
	}
}
