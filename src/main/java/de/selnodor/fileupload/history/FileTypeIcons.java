/*
 * Maps a file name to a drawable resource id by its extension, using a static lookup table that is
 * filled once when the class loads and only read afterwards. getFileIcon is the single entry
 * point: it takes the text after the last dot, lowercases it and looks it up. Any name without a
 * known extension falls back to the generic file icon, so callers always get a usable drawable.
 */
package de.selnodor.fileupload.history;

import android.text.TextUtils;

import de.selnodor.fileupload.R;

import java.util.HashMap;
import java.util.Map;

class FileTypeIcons
{
    /**
     * Keys are lowercase extensions without the dot; getFileIcon lowercases its input before
     * lookup, so a key added with uppercase letters would never match.
     */
    private static final Map<String, Integer> extensionIcons = new HashMap<String, Integer>();

    static
    {
        extensionIcons.put("pdf", R.drawable.type_pdf);
        extensionIcons.put("3gp", R.drawable.type_movie);
        extensionIcons.put("3g2", R.drawable.type_movie);
        extensionIcons.put("asf", R.drawable.type_movie);
        extensionIcons.put("avi", R.drawable.type_movie);
        extensionIcons.put("flv", R.drawable.type_movie);
        extensionIcons.put("m4v", R.drawable.type_movie);
        extensionIcons.put("mpg", R.drawable.type_movie);
        extensionIcons.put("mpeg", R.drawable.type_movie);
        extensionIcons.put("mov", R.drawable.type_movie);
        extensionIcons.put("mp4", R.drawable.type_movie);
        extensionIcons.put("rm", R.drawable.type_movie);
        extensionIcons.put("swf", R.drawable.type_movie);
        extensionIcons.put("vob", R.drawable.type_movie);
        extensionIcons.put("wmv", R.drawable.type_movie);
        extensionIcons.put("bmp", R.drawable.type_image);
        extensionIcons.put("gif", R.drawable.type_image);
        extensionIcons.put("jpg", R.drawable.type_image);
        extensionIcons.put("jpeg", R.drawable.type_image);
        extensionIcons.put("png", R.drawable.type_image);
        extensionIcons.put("psd", R.drawable.type_image);
        extensionIcons.put("tif", R.drawable.type_image);
        extensionIcons.put("tiff", R.drawable.type_image);
        extensionIcons.put("zip", R.drawable.type_compressed);
        extensionIcons.put("zipx", R.drawable.type_compressed);
        extensionIcons.put("rar", R.drawable.type_compressed);
        extensionIcons.put("tar", R.drawable.type_compressed);
        extensionIcons.put("7z", R.drawable.type_compressed);
        extensionIcons.put("gz", R.drawable.type_compressed);
        extensionIcons.put("mp3", R.drawable.type_music);
        extensionIcons.put("aif", R.drawable.type_music);
        extensionIcons.put("aiff", R.drawable.type_music);
        extensionIcons.put("m4a", R.drawable.type_music);
        extensionIcons.put("mid", R.drawable.type_music);
        extensionIcons.put("mpa", R.drawable.type_music);
        extensionIcons.put("wav", R.drawable.type_music);
        extensionIcons.put("wma", R.drawable.type_music);
    }

    /**
     * Examples: "Holiday.JPG" gives "jpg", which maps to the image icon; "backup.tar.gz" gives
     * "gz", because only the last dot counts; "README" has no dot, so pos is -1 and the generic
     * icon is returned; "photo." gives an empty extension, which is not a key, so it also falls
     * back.
     */
    static int getFileIcon(String fileName)
    {
        if (!TextUtils.isEmpty(fileName))
        {
            int pos = fileName.lastIndexOf(".");
            if (pos > -1)
            {
                String ext = fileName.substring(pos + 1).toLowerCase();
                // The key check comes before get because a missing key would return null, and
                // unboxing that into the int return value would throw a NullPointerException.
                if (extensionIcons.containsKey(ext))
                {
                    return extensionIcons.get(ext);
                }
            }
        }
        return R.drawable.type_file;
    }
}
