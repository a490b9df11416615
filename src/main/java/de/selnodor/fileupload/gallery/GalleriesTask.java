/*
 * Fetches the user's gallery list off the main thread with the given credentials and hands it to a
 * listener on the main thread. doInBackground delegates to loadGalleries, and AsyncTask passes its
 * result to onPostExecute, which calls deliverGalleries. The two halves share the error field: the
 * worker sets it when the call fails, and the main thread checks it to choose between onError and
 * onGalleriesLoaded.
 */
package de.selnodor.fileupload.gallery;

import android.os.AsyncTask;

import de.selnodor.errors.AbortedException;
import de.selnodor.errors.DataException;
import de.selnodor.fileupload.model.Gallery;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.network.LoginException;

import java.util.Collections;
import java.util.List;

public final class GalleriesTask extends AsyncTask<Void, Void, List<Gallery>>
{
    public interface GalleriesListener
    {
        void onGalleriesLoaded(List<Gallery> galleries);

        void onError(FetchError error);
    }

    private final String username;
    private final String password;
    private final GalleriesListener listener;
    /**
     * Null until a fetch fails; it is written on the worker thread and read in deliverGalleries
     * after AsyncTask hands control back to the main thread.
     */
    private FetchError error;


    public GalleriesTask(String username, String password, GalleriesListener listener)
    {
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    /**
     * Each caught failure is mapped to a FetchError, kept for the main thread, and an empty list
     * is returned instead.
     */
    protected List<Gallery> loadGalleries(Void... voids)
    {
        try
        {
            return FileUploadClient.getInstance().refreshFolders(username, password);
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
     * Runs on the main thread: reports the failure, or else hands on the galleries.
     */
    protected void deliverGalleries(List<Gallery> galleries) {
        // The error field, not an empty list, marks failure, so a fetch that succeeds but finds no
        // galleries still reaches onGalleriesLoaded.
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onGalleriesLoaded(galleries);
        }
    }

    @Override
    public List<Gallery> doInBackground(Void... voids)
    {
        return loadGalleries(voids);
    }

    @Override
    public void onPostExecute(List<Gallery> result)
    {
        deliverGalleries(result);
    }
}
