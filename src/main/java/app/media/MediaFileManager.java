/*
 * Handles the app's file storage: a private asset folder filled on demand from the bundled assets,
 * bitmap decoding with downsampling, center cropping and saving, dictionary files, font lookup,
 * cache and shared folders, and copy and delete helpers. One instance is shared through
 * getInstance, and setContext must run before any method that touches the context or the asset
 * folder. Asset lookups go through findAssetFile, which scans the installed assets, copies the
 * bundled asset in through installAsset when it is missing, and scans again. The context and the
 * cached asset folder are the only instance state; most path and stream helpers are static or
 * stateless.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import dialog.AlertDialogBuilder;
import dictionary.DictionaryLoader;
import properties.PropertyMap;
import stopmotion.project.LibraryManager;

public class MediaFileManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MediaFileManager instance;

    public static MediaFileManager getInstance() {
        if (instance == null) {
            instance = new MediaFileManager();
        }

		return instance;
	}

    private File assetDir;

    private Context context;
    /**
     * Every context-based method (private dirs, caches, assets, resources) reads this field, so
     * they fail until it is set.
     */
    public void setContext(Context context) {
        this.context = context;
        // The asset folder belongs to the context: a new one resolves its own.
        this.assetDir = null;
    }

    /**
     * Context.getDir creates the folder when it does not exist yet.
     */
    public File getPrivateDir(String name, int mode) {
        return this.context.getDir(name, mode);
    }

    // la ruta de los assets
    public File getAssetDir() {
        // Resolved once and cached until setContext clears it.
        if (assetDir == null) {
            assetDir = getPrivateDir("assets", Context.MODE_PRIVATE);
        }
        return assetDir;
    }



    protected MediaFileManager() {
        // Exists only to defeat instantiation.
    }


    /**
     * Returns null when the asset cannot be found or installed, or when decoding fails; a null
     * size decodes at full resolution.
     */
    private Bitmap decodeAssetBitmap(String asset, Size2 size) {
        File file = findAssetFile(asset);
        if (file == null) {
            AppLogger.logErrorf("Asset file not found: %s", asset);
            return null;
        }

        Bitmap bitmap = decodeScaledPath(file.getPath(), size);
        if(bitmap == null) {
            AppLogger.logErrorf("Asset file not found: %s", file);
        }

        return bitmap;
    }

    /**
     * Takes the text after the extension dot: "photo.png" gives "png", while "name" and
     * "my.dir/file" give "" and null stays null.
     */
    public static String getExtension(String filename) throws IllegalArgumentException {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        return index == -1 ? "" : filename.substring(index + 1);
    }

    /**
     * Keeps what follows the last slash or backslash: "dir/sub/a.png" gives "a.png", and a name
     * with no separator comes back whole.
     */
    public static String getFileName(final String filename) {
        if (filename == null) {
            return null;
        }
        final int index = lastSeparatorIndex(filename);
        return filename.substring(index + 1);
    }

    /**
     * The folder under the app's files dir is created on each call if missing; the mkdirs result
     * is not checked.
     */
    private File getSharedDir() {
        File rootDir = this.getFilesDir();
        File dir = new File(rootDir.getPath(), "shared");
        dir.mkdirs();
        return dir;
    }

    // retorna la posición del punto de la extensión, o -1 si no hay extensión
    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf('.');
        int lastSeparator = lastSeparatorIndex(filename);
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }
    public static int lastSeparatorIndex(String filename) {
        if (filename == null) {
            return -1;
        }
        // Either slash kind counts, so Windows-style and Unix-style paths split alike.
        int lastSeparator = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        return lastSeparator;
    }


    /**
     * "a/b.c" gives "a/b"; a name without an extension is returned unchanged.
     */
    public static String removeExtension(final String filename) {
        if (filename == null) {
            return null;
        }
        final int index = indexOfExtension(filename);
        if (index == -1) {
            return filename;
        } else {
            return filename.substring(0, index);
        }
    }

    /**
     * Works from the bounds read by a bounds-only decode; the larger of the two rounded-up ratios
     * wins, e.g. 4000x3000 against 1000x1000 gives ratios 4 and 3, so 4. An image already within
     * both limits keeps 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = (int) Math.ceil((double) height / (double) reqHeight);
            final int widthRatio = (int) Math.ceil((double) width / (double) reqWidth);
            inSampleSize = Math.max(heightRatio, widthRatio);

            if (inSampleSize < 1) {
                inSampleSize = 1;
            }
        }

        return inSampleSize;
    }


    // devuelve false si mostró la alerta de poco espacio
    public static boolean checkStorageSpace(Context context, boolean forceAlert) {
        try {
            if(PreferenceStore.getInstance().isReady() && !forceAlert) {
                return true; // ya se mostró la alerta
            }

            File file = new File(LibraryManager.getInstance().getRootPath());

            long fileMB = file.getUsableSpace() / 1024l / 1024l;

            boolean freeSpace = true;
            if (fileMB < 500) {
                // deshabilito por que no hay espacio
                freeSpace = false;
                // mostrar la advertencia de que el espacio esta por debajo de 500Mb
                PreferenceStore.getInstance().setReady(true);

                // show alert message.
                AlertDialogBuilder al = new AlertDialogBuilder(context);
                al.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeCaution);
                al.setMessage(Localizer.translate("There is almost no space left on this device. You cannot record new media until you free some space."));
                al.setTitle(Localizer.translate("Storage Nearly Full"));
                al.addButton(Localizer.translate("OK"), (dialog, which) -> {
                    // close.
                });
                al.show();
            }
            return freeSpace;

        } catch (Exception err) {
            AppLogger.logException(err);
        }
        return true;
    }


    /**
     * Both this method and checkStorageAvailable only run the same free-space check; no permission
     * is checked.
     */
    public static boolean checkStoragePermission(Context context, boolean forceAlert) {
        return checkStorageSpace(context, forceAlert);
    }

    public static boolean checkStorageAvailable(Context context, boolean forceAlert) {
        return checkStorageSpace(context, forceAlert);
    }

    public static Bitmap cropBitmapCenter(Bitmap bitmap, int width, int height) {
        return cropBitmapAt(bitmap, width, height, 0.5f, 0.5f);
    }

    /**
     * Scales the bitmap so it covers width x height, then cuts a window centred on the given
     * fractions. Example: 400x200 to 100x100 gives scale max(0.25, 0.5) = 0.5, a 200x200 source
     * window, left = 200 - 100 = 100 and top = 100 - 100 = 0, producing 100x100. When the size
     * already matches, the input instance itself is returned.
     */
    public static Bitmap cropBitmapAt(Bitmap bitmap, int width, int height, float horizontalCenterPercent, float verticalCenterPercent) {
        if (horizontalCenterPercent < 0 || horizontalCenterPercent > 1
                || verticalCenterPercent < 0 || verticalCenterPercent > 1) {
            throw new IllegalArgumentException("horizontalCenterPercent and verticalCenterPercent must be between 0.0f and 1.0f, inclusive.");
        }

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        if (width == imageWidth && height == imageHeight) return bitmap;

        final Matrix matrix = new Matrix();

        // First, scale the image up or down such that it completely covers the given
        // width and height. Then, the image can be cropped to the intended
        // width and height.
        final float widthRatio = width / (float) imageWidth;
        final float heightRatio = height / (float) imageHeight;
        final float scale = Math.max(widthRatio, heightRatio);
        matrix.setScale(scale, scale);

        // Calculate the width and height of the image after scaling it.
        final int scaledWidth = Math.round(width / scale);
        final int scaledHeight = Math.round(height / scale);

        // Calculate x and y for the crop rectangle.
        final int left = (int) (imageWidth * horizontalCenterPercent - (scaledWidth / 2));
        // The clamps keep the window inside the image, so a centre near an edge shifts the window
        // instead of reaching past the bitmap.
        final int top = (int) (imageHeight * verticalCenterPercent - (scaledHeight / 2));
        final int truncX = Math.max(0, Math.min(left, imageWidth - scaledWidth));
        final int truncY = Math.max(0, Math.min(top, imageHeight - scaledHeight));

        // Crop the image to the intended size.
        Bitmap cropped = Bitmap.createBitmap(bitmap, truncX, truncY, scaledWidth, scaledHeight, matrix, true);

        return cropped;
    }

    /**
     * Compares only the file name, case-insensitively, against the whole argument, so only a bare
     * name can match; the first match in listing order wins.
     */
    private File findListedAsset(String filePath) {
        for (File file : this.listAssetFiles()) {
            if (file.getName().compareToIgnoreCase(filePath) == 0) {
                return file;
            }
        }
        return null;
    }

    /**
     * Copies an asset bundled in the app (a file, or a folder with its files) into the private
     * asset dir, where the asset readers look. Files already there are kept. Returns false when
     * the app bundles nothing under that path.
     */
    private boolean installAsset(String path) {
        try {
            // Listing a path that has children treats it as a folder and recurses; a file or a
            // missing path lists empty and falls through to the single-file copy. The folder case
            // returns true whatever happens to each child.
            String[] children = this.context.getAssets().list(path);
            if (children != null && children.length > 0) {
                for (String child : children) {
                    installAsset(path + "/" + child);
                }
                return true;
            }
            // The installed copy mirrors the bundled path under the private asset folder, so
            // "fonts/x.ttf" lands in assets/fonts/x.ttf.
            File target = new File(getAssetDir(), path);
            if (!target.exists()) {
                InputStream in = this.context.getAssets().open(path);
                try {
                    target.getParentFile().mkdirs();
                    copyStream(in, new FileOutputStream(target));
                } catch (IOException e) {
                    // A partial copy is deleted so a later call does not mistake it for an
                    // installed asset; on success copyStream has already closed both streams.
                    target.delete();
                    in.close();
                    throw e;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // busca todos los assets
    private List<File> listAssetFiles() {
        File[] files = this.getAssetDir().listFiles();
        List<File> assets = new ArrayList<File>();
        for (File file : files) {
            if (file.isDirectory()) {
                assets.addAll(Arrays.asList(file.listFiles()));
            } else {
                assets.add(file);
            }
        }
        return assets;
    }

    public Bitmap loadImageAsset(String file, Size2 size) {
        Bitmap image = null;
        if (getExtension(file).length() != 0) {
            //La extension del archivo se forzo, no se va a la busqueda multiple
            image = this.decodeAssetBitmap(file, size);
        } else {
            // hagamos una carga multiple
            // 1. @2x
            // 2. .png
            // 3. .jpg
            image = decodeAssetBitmap(String.format(Locale.US, "%s@2x.png", file), size);
            if (image == null) {
                image = decodeAssetBitmap(String.format(Locale.US, "%s.png", file), size);
                if (image == null) {
                    image = decodeAssetBitmap(String.format(Locale.US, "%s.jpg", file), size);
                }
            }
        }
        return image;
    }

    /**
     * Missing file gives null. With a size, a bounds-only pass reads the dimensions,
     * calculateSampleSize picks the factor, and a second pass decodes the downsampled pixels; the
     * float size is truncated to whole pixels.
     */
    public Bitmap decodeScaledPath(String path, Size2 size) {
        // si no exite el archivo, devuelve null
        File privateFile = new File(path);
        if(!privateFile.exists()) {
            return null;
        }

        if (size == null) {
            return BitmapFactory.decodeFile(path);
        }

        // Requested width and height
        int reqWidth = (int) size.getWidth();
        int reqHeight = (int) size.getHeight();

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Follows the same two-pass decode as decodeScaledPath, but the first pass consumes the
     * stream, so it is closed and the URI opened again before the real decode. Both streams are
     * null-checked before closing.
     */
    public Bitmap decodeScaledUri(Context context, Uri uri, Size2 size) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        if (size == null) {
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }

        // Requested width and height
        int reqWidth = (int) size.getWidth();
        int reqHeight = (int) size.getHeight();

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        if (stream != null) {
            stream.close();
        }

        stream = context.getContentResolver().openInputStream(uri);
        Bitmap image = BitmapFactory.decodeStream(stream, null, options);

        if (stream != null) {
            stream.close();
        }

        return image;
    }

    public File getFilesDir() {
        return this.context.getFilesDir();
    }


    /**
     * The subfolder of the internal cache is created if missing; getTempFile returns this same
     * folder, not a file inside it.
     */
    public File getCacheSubdir(String name) {
        File root = getAppCacheDir();
        File dir = new File(root.getPath(), name);
        dir.mkdirs();
        return dir;
    }

    public File getTempFile(String name) {
        return getCacheSubdir(name);
    }

    public Bitmap decodeFileBitmap(File file) {
        // These three direct decoders apply no downsampling and return whatever BitmapFactory
        // returns, null when the data cannot be decoded.
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());

        return bmp;
    }

    public Bitmap decodeBitmapPath(String file) {
        Bitmap bmp = BitmapFactory.decodeFile(file);
        return bmp;
    }

    public Bitmap loadScaledBitmap(String file, Size2 size) {
        Bitmap image = this.decodeScaledPath(file, size);
        return image;
    }

    public Bitmap decodeResourceBitmap(int id) {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), id);
        return bmp;
    }

    /**
     * Installing is attempted only after a first scan misses, and the scan is repeated afterwards
     * because installAsset reports success, not the resulting file. A final miss is logged and
     * gives null.
     */
    public File findAssetFile(String filePath) {
        File found = findListedAsset(filePath);
        if (found == null && installAsset(filePath)) {
            found = findListedAsset(filePath);
        }
        if (found != null) {
            return found;
        }
        AppLogger.logErrorf("Asset file not found: %s", filePath);

        return null;
    }

// si el diccionario esta en assets se puede cargar directo.

    public PropertyMap loadDictionary(String file) {
        // Returns null for a missing asset; a parse failure or a result that is not a PropertyMap
        // is logged and also gives null.
        File assetFile = findAssetFile(file);
        if( assetFile == null) {
            return null;
        }

        // si el archivo no existe
        if (!assetFile.exists()) {
            return null;
        }
        PropertyMap resp = null;
        try {
            resp = (PropertyMap) DictionaryLoader.parseFile(assetFile);
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
        return resp;
    }

    public PropertyMap loadPlist(String file) {
        return loadDictionary(file);
    }

    // carga el diccioario desde un archivo
    public PropertyMap loadDictionaryFile(File file) throws CodedException {
        // si el archivo no existe
        File assetFile = new File(file.getPath());
        if (!assetFile.exists()) {
            return null;
        }

        try {
            return (PropertyMap) DictionaryLoader.parseFile(assetFile);
        } catch (Exception ex) {
            AppLogger.logException(ex);
            throw new CodedException(ex.getMessage(), "CAFileManager",387);
        }
    }



    public PropertyMap loadRawDictionary(int file) {
        // Resource lookup happens outside the try, so a bad id throws to the caller; only parse
        // errors are logged and turned into null.
        InputStream raw =  this.context.getResources().openRawResource(file);

        PropertyMap resp = null;
        try {
            resp = (PropertyMap) DictionaryLoader.parseStream(raw);
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
        return resp;
    }

    // el directorio de cache está en la tarjeta SD
    public File getExternalCacheDirectory() {
        File directory = context.getExternalCacheDir();
        if (directory == null) {
            directory = new File(Environment.getExternalStorageDirectory(), "Download");
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                AppLogger.logError("External storage not available.");
                directory = null;
            }
        }
        return directory == null ? context.getCacheDir() : directory;
    }


    // directorio de cache privado de la app, storage interno
    private File getAppCacheDir() {
        return this.context.getCacheDir();
    }


    public File getExternalFilesSubdir(String dirName) {
        // mkdirs also returns false for a folder that already exists, so the error is logged then
        // too, and the folder is returned either way.
        File dir = context.getExternalFilesDir(dirName);
        if (!dir.mkdirs()) {
            AppLogger.logErrorf("Directory not created: %s", dir);
        }

        return dir;
    }



    public Typeface getTypeface(String typeFace) {
        return loadTypeface(typeFace);
    }

    /**
     * Name fragments are first mapped to fixed aliases, then fonts/<name>.ttf and .otf are tried
     * in the installed asset folder. Failing that, the fonts folder (installed on demand) is
     * scanned for a base name contained in the requested name, first as is and then without
     * spaces. A last pass compares the first five characters and accepts a distance below 2; with
     * no match the default typeface is returned.
     */
    public Typeface loadTypeface(String typeFace) {
        if (typeFace.contains("AcademyEngravedLet")) {
            typeFace = "Foglihten";
        }
        if (typeFace.contains("AmericanTypewriter")) {
            typeFace = "Typewriter";
        }
        File dir = new File(this.getAssetDir(), "fonts");
        String fontFileName = String.format(Locale.US, "%s.ttf", typeFace);
        File fontFile = new File(dir, fontFileName);
        if (fontFile.exists()) {
            return Typeface.createFromFile(fontFile);
        }
        // probar con otf
        fontFileName = String.format(Locale.US, "%s.otf", typeFace);
        fontFile = new File(dir, fontFileName);
        if (fontFile.exists()) {
            return Typeface.createFromFile(fontFile);
        }

        // Si no la logra encontrar hagamos una búsqueda más detallada
        List<File> files = this.listFilesIn("fonts");
        for (File file : files) {
            String baseName = getBaseName(file.getName());
            if (baseName.length() > 0 && typeFace.toLowerCase().contains(baseName.toLowerCase())) {
                return Typeface.createFromFile(file);
            }

            baseName = baseName.replace(" ", "");
            if (baseName.length() > 0 && typeFace.toLowerCase().contains(baseName.toLowerCase())) {
                return Typeface.createFromFile(file);
            }
        }

        // Si aun asi no lo encontro entonces hago la búsqueda fuzzy
        for (File file : files) {
            String baseName = getBaseName(file.getName());
            if (baseName.length() == 0) {
                continue;
            }
            if (baseName.length() > 5) {
                baseName = baseName.substring(0, 5);
            }

            // The shortened request is kept for the rest of the loop, so after the first file
            // every comparison uses at most five characters.
            if (typeFace.length() > 5) {
                typeFace = typeFace.substring(0, 5);
            }

            int coef = AppUtils.levenshteinDistance(baseName.toLowerCase(), typeFace.toLowerCase());
            AppLogger.logErrorf("%s %s %d", baseName, typeFace, coef);
            if (coef < 2) {
                return Typeface.createFromFile(file);
            }
        }


        return Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    }

    /**
     * Strips folders, then the extension: "dir/a.b.png" gives "a.b".
     */
    public static String getBaseName(String filename) {
        return removeExtension(getFileName(filename));
    }

    public File getSharedSubdir(String name) {
        File dir = getSharedDir();
        File subdir = new File(dir.getPath(), name);
        subdir.mkdirs();
        return subdir;
    }

    /**
     * A folder not installed yet is copied in first; if it still cannot be listed, an empty list
     * comes back. A non-empty result is a fixed-size view of the listing.
     */
    public List<File> listFilesIn(String dirPath) {
        File file = new File(this.getAssetDir(), dirPath);
        if (!file.isDirectory()) {
            installAsset(dirPath);
        }
        File[] files = file.listFiles();
        if (files != null) {
            return Arrays.asList(files);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Each line is followed by "\n", including the last, so a two-line resource gives "a\nb\n";
     * any failure gives null.
     */
    public String readRawText(int id) {
        InputStream iStream;
        try {
            iStream = this.context.getResources().openRawResource(id);
            BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
            StringBuilder text = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                text.append(line);
                text.append("\n");
                line = reader.readLine();
            }
            reader.close();
            return text.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // sanitizado de archivos, crea un nombre que puede leerse en los demás dispositivos.
    public String sanitizeFileName(String fileName) {
        return fileName.trim().
                replace(".", "__dot__").
                replace("@", "__at__").
                // remove any other potentially troublesome chars
                replaceAll("[^a-zA-Z0-9.-]", "_");
    }


    public boolean renameFile(String oldPath, String newPath) {
        File from = new File(oldPath);
        File to = new File(newPath);
        // devuelve un booleano del resultado de la operación
        return from.renameTo(to);
    }

    /**
     * Quality runs from 0 to 1 and is scaled to the 0-100 the encoder takes, e.g. 0.85 becomes 85.
     * A size that differs from the bitmap's triggers a centre crop into a new bitmap, which is
     * recycled after writing; the caller's bitmap is left alone. Any exception is logged and
     * rethrown after cleanup, and a false compress result becomes a CodedException.
     */
    public void saveBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, Size2 size, double quality, float squareRate, File file) throws Exception {
        boolean writed = false;
        Exception err = null;

        boolean autoCleanBmp = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // si no tengo el tamaño deseado, redimenciona la image.
            if (!size.isEqualTo(new Size2(bitmap.getWidth(), bitmap.getHeight()))) {
                AppLogger.logErrorf("extractThumbnail from [%d - %d] to [%d - %d]",
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        (int) size.getWidth(),
                        (int) size.getHeight());

                Bitmap imageToStore = cropBitmapCenter(bitmap, (int) size.getWidth(), (int) size.getHeight());
                // preferir extraer la imagen desde el centro...
                autoCleanBmp = true;
                bitmap = imageToStore;
            }

            writed = bitmap.compress(format, (int) (quality * 100), out);

            // PNG is a lossless format, the compression factor (100) is ignored

            out.flush();
            out.close();
            AppLogger.logErrorf("Image successful written: [%s]", file.getPath());
        } catch (Exception ex) {
            writed = false;
            err = ex;
            AppLogger.logException(ex);
        } finally {
            if (bitmap != null && autoCleanBmp) {
                bitmap.recycle();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    AppLogger.logException(e);
                }
            }
        }

        if (writed && err == null) {
            return; // salida correcta;
        }

        if (err != null) {
            throw err;
        }

        // de lo contrario es un error de disco
        throw new CodedException("Error writing bitmap. Please check space on device.", "CAFileManager", 586);
    }

    // borra los directorios de caches
    public void clearCaches() {
        // The second target is only the app's own external cache, never the shared fallback
        // directories of getExternalCacheDirectory.
        deleteRecursively(MediaFileManager.getInstance().getAppCacheDir());
        File externalCache = context.getExternalCacheDir();
        if (externalCache != null) {
            deleteRecursively(externalCache);
        }
    }

    /**
     * Only wraps the path in a File; saveAsJpeg and saveAsPng fix the format, and the PNG variant
     * passes quality 1.0, which becomes 100.
     */
    public void saveBitmapToPath(Bitmap bitmap, Bitmap.CompressFormat format, Size2 size, double quality, float squareRate, String path) throws Exception {
        saveBitmapToFile(bitmap, format, size, quality, squareRate, new File(path));
    }


    public void saveAsJpeg(Bitmap bitmap, Size2 size, double quality, float squareRate, String path) throws Exception {
        saveBitmapToPath(bitmap, Bitmap.CompressFormat.JPEG, size, quality, squareRate, path);
    }

    public void saveAsPng(Bitmap bitmap, Size2 size, float squareRate, String path) throws Exception {
        saveBitmapToPath(bitmap, Bitmap.CompressFormat.PNG, size, 1.0, squareRate, path);
    }

    // si existe la borra
    public void deleteCacheFile(String dirPath) {
        // The path is relative to the internal cache and may name a file or a folder.
        File root = getAppCacheDir();
        File dir = new File(root.getPath(), dirPath);
        if (dir.exists()) {
            deleteRecursively(dir);
        }
    }

    public void clearSharedFiles() {
        // getSharedDir recreates the folder just before it is deleted, so afterwards it exists
        // again only once getSharedDir runs.
        deleteRecursively(MediaFileManager.getInstance().getSharedDir());
    }

    /**
     * Takes ownership of both streams: they are closed on success and on failure, and the output
     * is closed even if closing the input throws.
     */
    public void copyStream(InputStream fis, OutputStream fos) throws IOException {
        byte[] buf = new byte[1024];
        int i = 0;
        try {
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
            fos.flush();
        } finally {
            try {
                fis.close();
            } finally {
                fos.close();
            }
        }
    }

    /**
     * A null dictionary throws before anything is written. On success the serialized text is
     * written as UTF-8 and committed through the SafeFileWriter; on any failure onWriteFinished is
     * called and the exception rethrown.
     */
    public void saveDictionary(PropertyMap dictionary, String path) throws Exception {
        File file = new File(path);
        SafeFileWriter sfw = new SafeFileWriter(file);
        FileOutputStream fos = null;

        try {
            if (dictionary == null) {
                throw new Exception("The dictionary is null.");
            }

            fos = sfw.startWrite();
            OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
            writer.write(dictionary.serialize());
            writer.close();
            sfw.commit(fos);

            AppLogger.logErrorf("Dictionary successful written: [%s]", file.getPath());
        } catch (Exception e) {
            sfw.onWriteFinished(fos);
            throw e;
        }
    }

    public void copyFileToDir(String sourceFilePath, String destinationDirPath) throws IOException {
        File src = new File(sourceFilePath);
        File dst = new File(destinationDirPath, src.getName());
        // Opening the output on the source itself would truncate it before it is read, so
        // identical paths are only logged.
        if (src.getAbsolutePath().compareTo(dst.getAbsolutePath()) == 0) {
            AppLogger.logError("Src and dst are the same!");
            return;
        }
        // The destination folder is created if needed; an existing file of the same name is
        // overwritten.
        File testFolder = new File(destinationDirPath);
        if (!testFolder.exists()) {
            testFolder.mkdirs();
        }
        copyStream(new FileInputStream(src), new FileOutputStream(dst));
    }

    /**
     * Same self-copy guard as copyFileToDir, but the destination's parent folder is not created
     * and an existing file is overwritten; the nested finally blocks close both streams.
     */
    public void copyFile(File src, File dst) throws IOException {
        if (src.getAbsolutePath().compareTo(dst.getAbsolutePath()) == 0) {
            AppLogger.logError("Src and dst are the same!");
            return;
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The destination is always created; only direct files of the source are copied, and a missing
     * source leaves it empty.
     */
    public void copyFolderContents(String sourceFolderPath, String destinationFolderPath) throws IOException {
        File sourceFolder = new File(sourceFolderPath);
        File testFolder = new File(destinationFolderPath);
        testFolder.mkdirs();
        if (sourceFolder.exists()) {
            File[] listOfFiles = sourceFolder.listFiles();
            if (listOfFiles != null) {
                for (int i = 0; i < listOfFiles.length; i++) {
                    if (!listOfFiles[i].isDirectory()) {
                        // FIXME: copyFileToDir() solo copia archivos, si se necesita copiar directorios entonces habría que hacer una copia recursiva
                        copyFileToDir(listOfFiles[i].getPath(), destinationFolderPath);
                    }
                }
            }
        }
    }


    public void createFolder(String folderPath) {
        File file = new File(folderPath);
        // mkdirs also returns false when the folder already exists, which is then logged as an
        // error.
        if (!file.mkdirs()) {
            AppLogger.logError("Error create folder.");
        } else {

            AppLogger.logErrorf("Folder created:[%s]", file.getPath());
        }
    }

    /**
     * Returns only the file name of the first free candidate, or null after 998 numbered tries.
     * Example: for "/d/clip(2).mov" with clip(2) and clip(3) taken, the first loop finds suffix 2
     * and strips it, the second starts at 2 and returns "clip(4).mov"; for "/d/clip.mov" the first
     * loop runs out, numbering restarts at 0 (the path itself), and a taken path gives
     * "clip(1).mov".
     */
    public String getUniqueFilePath(String fullPath) {
        File p_file = new File(fullPath);
        String baseName = getBaseName(fullPath);
        String parentFolder = p_file.getParent();
        String ext = getExtension(fullPath);

        int suffx = 0;
        int maxSuffix = 999;
        for (suffx = 0; suffx < maxSuffix; suffx++) {
            String suffixedName = String.format(Locale.US, "(%d)", suffx);
            if (baseName.endsWith(suffixedName)) {
                // replace removes every occurrence of the marker in the base name, not only the
                // trailing one.
                baseName = baseName.replace(suffixedName, "");
                break;
            }
        }
        // sin sufijo previo se empieza desde el nombre original
        if (suffx >= maxSuffix) {
            suffx = 0;
        }

        for (; suffx < maxSuffix; suffx++) {
            String test = "";
            if (suffx == 0) {
                test = fullPath;
            } else {
                String filename = indexOfExtension(fullPath) == -1
                        ? String.format(Locale.US, "%s(%d)", baseName, suffx)
                        : String.format(Locale.US, "%s(%d).%s", baseName, suffx, ext);
                test = new File(parentFolder, filename).getPath();
            }

            if (!new File(test).exists()) {
                return getFileName(test);
            }
        }
        return null;
    }

    /**
     * Matches names that contain the string anywhere, not only at the start; a failed delete is
     * logged and the method still returns true for any folder.
     */
    public boolean deleteFilesContaining(File file, final String startString) {
        if (!file.isDirectory()) {
            AppLogger.logError("Path is not a folder.");
            return false;
        }
        File[] list = file.listFiles();
        for (File f : list) {
            if (f.getName().contains(startString)) {
                boolean deleted = f.delete();
                if (!deleted) {
                    AppLogger.logErrorf("Can't delete file %s", f.getName());
                }
            }
        }
        return true;
    }

    /**
     * Children are removed before their folder because a non-empty folder cannot be deleted;
     * individual delete results are ignored and true is always returned.
     */
    public boolean deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                deleteRecursively(c);
            }
        }
        f.delete();
        return true;
    }

    /**
     * Folders are refused with false; for files the result of File.delete is returned.
     */
    public boolean deleteFile(File a_file) {
        try {
            if (a_file.isDirectory()) {
                AppLogger.logError("Path is a folder.");
                return false;
            }
            return a_file.delete();
        } catch (Exception e) {
            AppLogger.logErrorf("tag", e.getMessage());
            return false;
        }
    }

    public boolean deletePath(String path) {
        File fl = new File(path);
        return deleteRecursively(fl);
    }

    /**
     * The match is a case-sensitive substring test; a path that cannot be listed gives an empty
     * list instead of null.
     */
    public List<String> listNamesContaining(File dir, final String searchString) {
        String[] filenames = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return name.contains(searchString);
            }
        });
        if (filenames != null) {
            return Arrays.asList(filenames);
        } else {
            return new ArrayList<>();
        }
    }

}
