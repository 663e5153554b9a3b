package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.media.AppLogger;

import app.audio.AudioFileUtils;

/**
 * Create a reresentation of an audio
 */
public class CAWaveformView extends SurfaceView  {
    // Audio samples.
    private short[] samples;
    // Maximum amplitude used for scaling.
    private float maxAmplitude = Short.MAX_VALUE;
    private Paint paint;

    /**
     * Create a view
     * @param context context
     * @param attrs attributes.
     */
    public CAWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draw the graphics if the audio.
     * @param canvas visualization context.
     */
    private void drawWaveform(Canvas canvas) {
        // The background is painted even when no samples are loaded.
        canvas.drawColor(Color.parseColor("#68a8d0")); // Clear canvas
        if (samples == null) {
            return;
        }


        // Create the paint.
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE); // Set strock color
            paint.setStrokeWidth(0);   // Hairline strock (fastest rendering)
            paint.setAntiAlias(true);
        }

        float width = getWidth();
        float mid = getHeight() / 2.0f;

        // Draw graphics
        float lastx = -1;
        float lasty = -1;
        paint.setColor(Color.parseColor("#256192"));
        // Each pixel column reads the sample at the same fraction of the array. For example, x 500
        // of 1000 px with 1000 samples reads sample 500.
        for (float x=0; x<width; x++){
            float y = samples[ (int)(x/(width)*samples.length) ];
            // Samples scale against maxAmplitude, which is 1.25 times the largest value, leaving
            // headroom above the peak.
            float yScale = (1.0f ) * (y) / maxAmplitude;
            float y1 = (mid + mid * yScale); // Get best y position
            float y2 = (mid + mid * (-1.0f) * yScale);

            if( lastx != -1) {
                // Both lines start at the previous upper point, reaching the upper and the
                // mirrored lower point.
                canvas.drawLine(lastx, lasty, x, y1, paint);
                canvas.drawLine(lastx, lasty, x, y2, paint);
            }
            lasty = y1;
            lastx = x;
        }

    }

    /**
     * Load the cached waveform of an audio, if one exists.
     * @param file audio file.
     * @return true if the waveform was loaded from the cache.
     */
    private boolean loadWaveformCache(File file) {
        String cachePath = getAudioCacheFolder();
        // The cache is keyed by the audio file name only.
        String filename = String.format("%s.waveform", file.getName());
        File cacheFile = new File(cachePath, filename);

        if (cacheFile.exists() == false) {
            return false;
        } else {
            try {
                FileInputStream fis = new FileInputStream(cacheFile);
                byte[] bytes = new byte[(int)cacheFile.length()];
                samples = new short[ bytes.length / 2 ];

                // Read data to buffer.
                fis.read(bytes);

                // Read data to sample buffer.
                for (int i=0; i<bytes.length; i+=2) {
                    // Values are little-endian 16-bit, low byte first; bytes 0x34, 0x12 give
                    // 0x1234.
                    short low = (short) (bytes[i] & 0xff);
                    short high = (short) ((bytes[i+1] & 0xff ) << 8);
                    short value = (short) (low | high);
                    samples[i/2] = value;
                }

                // Calculate new MaxAmplitude * scalefactor
                float maxValue = 0;
                for (int i = 0; i < samples.length; i++) {
                    float current = samples[i];
                    if (maxValue <= current) {
                        maxValue = current;
                    }
                }
                // Using the same 1.25 headroom as a fresh computation makes cached and computed
                // waveforms scale alike, since maxAmplitude is not stored in the cache.
                float scaleFactor = 1.25f;
                maxAmplitude = maxValue * scaleFactor;

                fis.close();
            } catch (Exception e) {
                AppLogger.logException(e);
                return false;
            }
        }
        // Success
        return true;
    }

    /**
     * Save waveform data for an audio for later use.
     * @param file audio file.
     * @param samples audio data.
     */
    private void saveWaveformCache(File file, short[] samples, float maxAmplitude) {
        String cachePath = getAudioCacheFolder();
        String filename = String.format("%s.waveform", file.getName());
        try {
            File cacheFile = new File(cachePath, filename);
            FileOutputStream fos = new FileOutputStream(cacheFile);

            // A sample are two bytes.
            byte[] bytes = new byte[samples.length * 2];
            for (int i=0; i<bytes.length; i+=2) {
                short value = samples[i/2];
                bytes[i] = (byte) (value & 0xff);
                bytes[i+1] = (byte) ((value >> 8) & 0xff);
            }

            // Write waveform data.
            fos.write(bytes);
            fos.close();
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Load the waveform of an audio.
     * @param file audio fiel to analize.
     */
    public void loadWaveform(File file) {
        // Load from cache if it possible.
        if (loadWaveformCache(file)) {
            AppLogger.logError("Load wavecache from file.");
            return;
        }

        FileInputStream fis = null;
        try {
            // The audio is reduced to 1000 averaged values. spacing is the count of 16-bit values
            // per bucket, so a 2,000,000-byte file averages 1000 values per bucket.
            int nBuckets = 1000 * 2;
            int spacing = (int)((file.length() / 2) / 1000);

            samples = new short[nBuckets / 2];

            float sum=0;
            int count=0;
            int nBucket = 0;
            float maxValue = 0;
            float scaleFactor = 1.25f;

            fis = new FileInputStream(file);
            byte[] buffer = new byte[22050];
            while (true) {
                int sz = fis.read(buffer);
                if (sz == -1) {
                    break;
                } else {
                    for (int i=0; i<sz; i+=2) {
                        // The file is treated as little-endian 16-bit values from its first byte.
                        short low = (short) (buffer[i] & 0xff);
                        short high = (short) ((buffer[i+1] & 0xff ) << 8);
                        short value = (short) (low | high);
                        sum += Math.abs(value);
                        count++;

                        if(count == spacing){
                            int avg = (int) (sum / spacing);
                            samples[nBucket] = (short) avg;
                            if (maxValue <= avg) {
                                maxValue = avg;
                            }

                            nBucket++;
                            sum = 0;
                            count = 0;
                        }

                        // This leaves the inner loop once every bucket holds a value.
                        if(nBucket >= samples.length)
                            break;
                    }
                }
            }
            maxAmplitude = maxValue * scaleFactor;
            // The cache is written after computing, so the next load reads it instead of the
            // audio.
            saveWaveformCache(file, samples, maxAmplitude);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawing after the children puts the waveform on top.
        drawWaveform(canvas);
    }

    /**
     * Get the cache folder.
     * @return path of the cache folder.
     */
    private String getAudioCacheFolder(){
        AudioFileUtils util = new AudioFileUtils();
        return util.getCacheDirectory();
    }
}
