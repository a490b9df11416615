/*
 * Downloads one gallery file off the main thread and passes the resulting UploadRecord, together
 * with the entry it came from, to a listener on the main thread. doInBackground calls
 * downloadImage, and onPostExecute calls onImageDownloaded with its result. Unlike the list tasks,
 * failure is signalled by a null record, and the error field supplies the kind reported through
 * onError.
 */
package de.selnodor.fileupload.gallery;

import android.os.AsyncTask;

import de.selnodor.errors.AbortedException;
import de.selnodor.errors.DataException;
import de.selnodor.fileupload.model.FolderEntry;
import de.selnodor.fileupload.model.UploadRecord;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.network.LoginException;
import de.selnodor.fileupload.network.ResponseParseException;

public final class ImageDownloadTask extends AsyncTask<Void, Void, UploadRecord>
{
    public interface ImageDownloadListener
    {
        void onImageLoaded(UploadRecord image, FolderEntry galleryImage);
        void onError(FetchError error);
    }

    private final FolderEntry galleryImage;
    private final String username;
    private final String password;
    private final ImageDownloadListener listener;
    /**
     * Defaults to NetworkError, so if downloadFile returns null without throwing, the listener
     * still receives a concrete error kind.
     */
    private FetchError error = FetchError.NetworkError;


    public ImageDownloadTask(FolderEntry galleryImage, String username, String password, ImageDownloadListener listener)
    {
        this.galleryImage = galleryImage;
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    /**
     * Each caught failure is mapped to a FetchError, reported once on the main thread, and null is
     * returned in its place.
     */
    protected UploadRecord downloadImage(Void... voids)
    {
        try
        {
            return FileUploadClient.getInstance().downloadFile(galleryImage, username, password);
        }
        catch (AbortedException e)
        {
            error = FetchError.Aborted;
        }
        catch(DataException | ResponseParseException e)
        {
            error = FetchError.NetworkError;
        }
        catch(LoginException e)
        {
            error = FetchError.LoginFailed;
        }
        return null;
    }


    protected void onImageDownloaded(UploadRecord result)
    {
        // A null result is reported to the listener with the failure's FetchError.
        if (result != null)
        {
            // The original entry is handed back with the record so the listener knows which file
            // was downloaded.
            listener.onImageLoaded(result, galleryImage);
        }
        else
        {
            listener.onError(error);
        }
    }

    @Override
    public UploadRecord doInBackground(Void... voids)
    {
        return downloadImage(voids);
    }

    @Override
    public void onPostExecute(UploadRecord result)
    {
        onImageDownloaded(result);
    }

}
