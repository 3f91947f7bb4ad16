package com.almebex.app.lib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Reads what the upload screens need to know about a file chosen by Uri: its name, bytes, MIME
 * type and size. "content" Uris are asked through the ContentResolver; other Uris fall back to
 * their path.
 */
public class StoreFrontFileUtils {

    private static final String TAG = StoreFrontFileUtils.class.getSimpleName();

    private StoreFrontFileUtils() {
    }

    /**
     * The display name of the file, or the last segment of the Uri's path when the provider does
     * not give one.
     */
    public static String getFileNameFromURI(Context context, Uri uri) {
        String fileName = null;
        // Only content Uris have a provider to ask. Other schemes go straight to the path
        // fallback.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index != -1) {
                        fileName = cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                // Any provider failure is only logged, and the name falls back to the path
                // segment.
                Log.e(TAG, "File name query failed: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (fileName == null) {
            // For a file Uri this is the file's name. It is null when the Uri has no path.
            fileName = uri.getLastPathSegment();
        }
        return fileName;
    }

    /**
     * The whole content of the file, or null when it cannot be read.
     */
    public static byte[] getBytes(Context context, Uri uri) {
        InputStream inputStream = null;
        try {
            // ContentResolver also opens file Uris, so this works for non-content schemes as well.
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return null;
            }
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            // Read in 8 KB chunks. The whole file ends up in memory.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "File read failed: " + e.getMessage());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The MIME type the provider gives, or else the one of the file name's extension; null when
     * neither is known.
     */
    public static String getMIMETypeFromURI(Context context, Uri uri) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            mimeType = context.getContentResolver().getType(uri);
        }
        if (mimeType == null) {
            // Taken from the Uri string. Empty when there is no extension, and the type then stays
            // null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null && !extension.isEmpty()) {
                // Lower-cased because the extension map is keyed in lower case, so "JPG" would
                // otherwise not be found.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            }
        }
        return mimeType;
    }

    public static boolean isImage(String mimeType) {
        // Case-insensitive prefix check. A null type is never an image.
        return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("image/");
    }

    /**
     * The size of the file in KB (1 KB = 1024 bytes). The provider's size column is used when it
     * has one; otherwise the file is read to count its bytes. 0 when the file cannot be read.
     */
    public static float getFileSize(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // A missing or null size column means the size is unknown, so the code falls
                    // through to reading the file.
                    if (index != -1 && !cursor.isNull(index)) {
                        // For example, 2,560 bytes gives 2.5.
                        return cursor.getLong(index) / 1024f;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "File size query failed: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        byte[] bytes = getBytes(context, uri);
        // Reads the whole file just to count its bytes.
        return bytes == null ? 0f : bytes.length / 1024f;
    }
}
