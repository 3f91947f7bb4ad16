package com.almebex.app.lib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image helpers for uploads and previews: the EXIF rotation of a file, the upright JPEG bytes of
 * an image Uri, and a file path for an image Uri.
 */
public class StoreFrontImageUtils {

    private static final String TAG = StoreFrontImageUtils.class.getSimpleName();

    /**
     * JPEG quality on the 0–100 scale.
     */
    private static final int JPEG_QUALITY = 90;

    private StoreFrontImageUtils() {
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that the file's EXIF orientation asks
     * for; 0 when the path is null or the file has no readable EXIF data.
     */
    public static int getRotation(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // A missing tag reads as NORMAL and so gives 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only pure rotations are mapped. Flipped, transposed and transversed orientations
            // give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.e(TAG, "Exif read failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * The image at uri as JPEG bytes, turned upright by the rotation read from path. When the
     * content cannot be decoded as a bitmap, its raw bytes are returned instead (null if it cannot
     * be read at all).
     */
    public static byte[] getImageDataFromURI(Context context, Uri uri, String path) {
        // Decoded at full size, with no sampling.
        Bitmap bitmap = decodeBitmap(context, uri);
        if (bitmap == null) {
            // The raw bytes are returned as they are, neither rotated nor re-encoded, so they need
            // not be JPEG.
            return StoreFrontFileUtils.getBytes(context, uri);
        }

        // The rotation comes from path, not uri. A null or empty path leaves the image as decoded.
        int degrees = getRotation(path);
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // createBitmap can return the same instance, so the source is recycled only when a new
            // bitmap was made.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Always encoded as JPEG, which has no alpha channel, so transparency is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
        bitmap.recycle();
        return outputStream.toByteArray();
    }

    /**
     * A file path for the image at uri: the media store's path when it gives one, the Uri's own
     * path for a file Uri, and otherwise a copy of the content in the app's cache folder. Null when
     * none of these works.
     */
    public static String getRealPathFromURI(Uri uri, Context context) {
        // A file Uri already carries its path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }

        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index != -1) {
                    String path = cursor.getString(index);
                    // A path that exists but cannot be read falls through to the cache copy.
                    if (path != null && new File(path).canRead()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Media path query failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return copyToCache(context, uri);
    }

    private static String copyToCache(Context context, Uri uri) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return null;
            }
            // A uniquely named file in the app's cache folder. Nothing here deletes it.
            File file = File.createTempFile("upload_", ".img", context.getCacheDir());
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Image copy failed: " + e.getMessage());
            return null;
        } finally {
            // Both streams are closed even when the copy fails. A partly written file is left
            // behind, but its path is not returned.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    private static Bitmap decodeBitmap(Context context, Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return null;
            }
            // Null when the content is not a decodable image.
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Image decode failed: " + e.getMessage());
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
