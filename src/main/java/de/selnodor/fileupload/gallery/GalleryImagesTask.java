/*
 * Loads the file entries of one gallery off the main thread with the supplied credentials and
 * delivers them to a listener on the main thread. doInBackground calls loadImages, and AsyncTask
 * forwards its return value through onPostExecute to deliverImages. Failure travels in the error
 * field, not in the return value: the worker sets it in a catch block, and the main thread tests
 * it to pick onError or onImagesLoaded.
 */
package de.selnodor.fileupload.gallery;

import android.os.AsyncTask;

import de.selnodor.errors.AbortedException;
import de.selnodor.errors.DataException;
import de.selnodor.fileupload.model.FolderEntry;
import de.selnodor.fileupload.model.Gallery;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.network.LoginException;

import java.util.Collections;
import java.util.List;

public final class GalleryImagesTask extends AsyncTask<Void, Void, List<FolderEntry>>
{
    public interface GalleryImagesListener
    {
        void onImagesLoaded(List<FolderEntry> images);

        void onError(FetchError error);
    }

    private final Gallery gallery;
    private final String username;
    private final String password;
    private final GalleryImagesListener listener;
    /**
     * Stays null on success; it is set on the worker thread and read after AsyncTask switches back
     * to the main thread.
     */
    private FetchError error;


    public GalleryImagesTask(Gallery gallery, String username, String password, GalleryImagesListener listener)
    {
        this.gallery = gallery;
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    /**
     * Each caught failure is mapped to a FetchError, kept for the main thread, and an empty list
     * is returned instead.
     */
    protected List<FolderEntry> loadImages(Void... voids)
    {
        try
        {
            return FileUploadClient.getInstance().listFiles(gallery, username, password);
        }
        catch (AbortedException e)
        {
            error = FetchError.Aborted;
        }
        catch(DataException e)
        {
            error = FetchError.NetworkError;
        }
        catch(LoginException e)
        {
            error = FetchError.LoginFailed;
        }

        return Collections.emptyList();
    }


    /**
     * Runs on the main thread: reports the failure, or else hands on the images.
     */
    protected void deliverImages(List<FolderEntry> images) {
        // A set error takes precedence and the empty fallback list is dropped, while an empty
        // gallery with no error still goes to onImagesLoaded.
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onImagesLoaded(images);
        }
    }

    @Override
    public List<FolderEntry> doInBackground(Void... voids)
    {
        return loadImages(voids);
    }

    @Override
    public void onPostExecute(List<FolderEntry> result)
    {
        deliverImages(result);
    }
}
