package de.selnodor.shared.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.lang.reflect.Method;

public class FilePathResolver {

    @SuppressLint("NewApi")
    public static String getFilePath(Context context, Uri contentUri) {
        if (contentUri != null && contentUri.toString().startsWith("file://")) {
            return contentUri.getPath();
        }

        String filePath = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Method m = Class.forName("android.provider.DocumentsContract").getMethod("getDocumentId", Uri.class);
                String wholeID = (String) m.invoke(null, contentUri);
                // Split at colon, use second item in the array
                String id = wholeID.split(":")[1];
                String[] column = {MediaStore.Images.Media.DATA};
                // where id is equal to
                String sel = MediaStore.Images.Media._ID + "=?";
                Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{id}, null);
                int columnIndex = cursor.getColumnIndex(column[0]);
                // An empty result leaves filePath null, which triggers the fallback below.
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            } catch (Exception e) {
                Log.e("SelnoDorLibrary", "Error getting img path", e);
            }
        }

        // Blank text counts as no result, so " " also leads to the direct query of contentUri.
        if (filePath == null || filePath.trim().length() == 0) {
            try {
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(column_index);
                }
                cursor.close();
            } catch (Exception e) {
                Log.e("SelnoDorLibrary", "Error loading img", e);
            }
        }

        return filePath;
    }

}
