/*
 * Shows the images of one gallery in a single-column list, loads them with GalleryImagesTask and,
 * when an image is tapped, fetches its UploadRecord with ImageDownloadTask and opens
 * LinkListFragment for it. The gallery comes from the arguments set by newInstance, and both tasks
 * report back through the listener callbacks this fragment implements. Results are kept in two
 * companion-object maps shared by every instance, so a gallery that is opened again or an image
 * that is tapped again is served from memory without starting a task. onViewCreated has to run
 * before loadImages and the callbacks, because they use the view and the adapter.
 */
package de.selnodor.fileupload.gallery

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.selnodor.common.util.FragmentUtils
import de.selnodor.fileupload.BaseFragment
import de.selnodor.fileupload.MainActivity
import de.selnodor.fileupload.R
import de.selnodor.fileupload.Resources2
import de.selnodor.fileupload.model.FolderEntry
import de.selnodor.fileupload.model.Gallery
import de.selnodor.fileupload.model.UploadList
import de.selnodor.fileupload.model.UploadRecord
import de.selnodor.fileupload.preferences.AppPreferences
import de.selnodor.fileupload.share.LinkListFragment
import de.selnodor.fileupload.util.AnalyticsEvents
import de.selnodor.fileupload.App
import de.selnodor.shared.util.DialogUtils

class GalleryImagesFragment: BaseFragment(), GalleryImageAdapter.GalleryImageClickListener,
        ImageDownloadTask.ImageDownloadListener,
        GalleryImagesTask.GalleryImagesListener {

    companion object {

        /**
         * Maps a gallery id to its last loaded image list. It lives in the companion, so it
         * outlives fragment instances for the rest of the process and gains one entry per distinct
         * gallery opened.
         */
        private val imageCache = java.util.LinkedHashMap<Long, List<FolderEntry>>()
        /**
         * Keyed by FolderEntry.linkInfoUrl. A hit lets onImageClick skip the download and go
         * straight to onImageLoaded.
         */
        private val uploadedImages = java.util.LinkedHashMap<String, UploadRecord>()

        /**
         * Stores the gallery under "KEY_GALLERY", the key the gallery delegate reads back. A
         * fragment built without these arguments throws the first time gallery is read.
         */
        fun newInstance(gallery: Gallery): GalleryImagesFragment {
            return GalleryImagesFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("KEY_GALLERY", gallery)
                }
            }
        }
    }

    private val duSettings: AppPreferences by lazy {
        App.fromContext(context).settings
    }

    /**
     * Resolved once. Missing arguments, or a value that is not a Gallery (as? then yields null),
     * end in IllegalArgumentException.
     */
    private val gallery: Gallery by lazy {
        arguments?.let {
            it.getSerializable("KEY_GALLERY") as? Gallery
        } ?: throw IllegalArgumentException("KEY_GALLERY must not be null")
    }

    /**
     * Assigned in onViewCreated. Any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var imagesAdapter: GalleryImageAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gallery_images, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(Resources2.Id.gallery_images_recycler).setHasFixedSize(true)

        // A span count of 1 lays the grid out as one column.
        val l = GridLayoutManager(activity, 1)
        view.findViewById<RecyclerView>(Resources2.Id.gallery_images_recycler).layoutManager = l

        imagesAdapter = GalleryImageAdapter(this)
        view.findViewById<RecyclerView>(Resources2.Id.gallery_images_recycler).adapter = imagesAdapter

        // Pull-to-refresh always passes true, so it bypasses the cache.
        view.findViewById<SwipeRefreshLayout>(Resources2.Id.gallery_images_swipe_refresh).setOnRefreshListener {
            loadImages(true)
        }
        view.findViewById<SwipeRefreshLayout>(Resources2.Id.gallery_images_swipe_refresh).setColorSchemeResources(R.color.accent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val item = menu.findItem(R.id.action_donate)
        // The donate item is visible only when the host MainActivity reports that ads should be
        // shown. The cast assumes the host is a MainActivity.
        item.isVisible = (activity as MainActivity).shouldShowAds()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_link_list, menu)
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.my_galleries_title)
        setSubtitle(gallery.name)
        setHomeEnabled(true)
        DialogUtils.hideKeyboard(activity)
        // Runs on every resume, so returning from the link list redisplays the cached list instead
        // of fetching again.
        loadImages(false)
    }

    private fun loadImages(forceReload: Boolean) {
        // Fetches when forced or when this gallery id has no entry. A cached empty list still
        // counts as a hit, because only null triggers a fetch.
        if (forceReload || imageCache[gallery.id] == null) {
            if (duSettings.hasCredentials()) {
                // Uses view!!, which relies on the view existing; onResume and refresh come after
                // onViewCreated.
                view!!.findViewById<SwipeRefreshLayout>(Resources2.Id.gallery_images_swipe_refresh).isRefreshing = true
                GalleryImagesTask(gallery, duSettings.username, duSettings.password, this).execute()
            } else {
                showEmptyMessage(R.string.my_galleries_no_account, true)
            }
        } else {
            // The elvis fallback only matters if the entry disappeared between the check and this
            // read.
            val cachedImages = imageCache[gallery.id] ?: emptyList()
            onImagesLoaded(cachedImages)
        }
    }

//region callbacks from image adapter
    override fun onImageClick(image: FolderEntry, position: Int) {
        AnalyticsEvents.logGalleryImageClicked()
        // On a miss, the record is downloaded and onImageLoaded opens it. On a hit, the stored
        // UploadRecord is passed to onImageLoaded directly.
        if (uploadedImages[image.linkInfoUrl] == null) {
            if (duSettings.hasCredentials()) {
                showProgress(true)
                ImageDownloadTask(image, duSettings.username, duSettings.password, this).execute()
            } else {
                showEmptyMessage(R.string.my_galleries_no_account, true)
            }
        } else {
            uploadedImages[image.linkInfoUrl]?.let { onImageLoaded(it, image) }
        }
    }

    override fun onImageLongClick(image: FolderEntry, position: Int) {
    }
//endregion

//region callbacks from download task
    override fun onImageLoaded(uploadedImage: UploadRecord, galleryImage: FolderEntry) {
        // Cached before the readiness check, so a result that arrives while the fragment is not
        // ready still spares the next tap a download.
        uploadedImages[galleryImage.linkInfoUrl] = uploadedImage
        if (isActivityReady) {
            showProgress(false)
            val activity = activity as MainActivity
            val linkListFrag = activity.getFragment(LinkListFragment::class.java)
            val args = Bundle()
            // Wraps the single record in an UploadList under the key the link list reads for its
            // details.
            args.putSerializable("EXTRA_KEY_SHOW_DETAILS", UploadList(listOf(uploadedImage)))
            linkListFrag.arguments = args
            this.activity?.let {
                FragmentUtils.replaceFragment(it, linkListFrag, R.id.container, "LinkList")
            }
        }
    }
//endregion

//region callbacks from images task
    override fun onImagesLoaded(images: List<FolderEntry>) {
        // Cached before the readiness check for the same reason as uploadedImages, so a late
        // result still fills the cache.
        imageCache[gallery.id] = images
        if (isActivityReady) {
            view!!.findViewById<SwipeRefreshLayout>(Resources2.Id.gallery_images_swipe_refresh).isRefreshing = false
            // An empty result hides the list and shows the "no images" message in its place. A
            // non-empty one does the reverse.
            view!!.findViewById<RecyclerView>(Resources2.Id.gallery_images_recycler).visibility = if (images.isEmpty())
                View.GONE
            else
                View.VISIBLE
            view!!.findViewById<TextView>(Resources2.Id.gallery_images_msg).visibility = if (images.isEmpty())
                View.VISIBLE
            else
                View.GONE
            view!!.findViewById<TextView>(Resources2.Id.gallery_images_msg).setText(R.string.my_galleries_no_images)

            imagesAdapter.setImages(images)
        }
    }
//endregion

//region callbacks shared from tasks
    override fun onError(error: FetchError) {
        if (isActivityReady) {
            // runOnUiThread makes these view updates run on the main thread, whichever thread
            // reported the error.
            activity?.runOnUiThread {
                view!!.findViewById<SwipeRefreshLayout>(Resources2.Id.gallery_images_swipe_refresh).isRefreshing = false
                showProgress(false)
                // Passes false so no dialog appears here; showErrorMessage shows its own dialog
                // for the error kinds it knows.
                showEmptyMessage(R.string.general_error, false)
                showErrorMessage(error)
            }
        }
    }
//endregion

//region helpers
    private fun showEmptyMessage(msgRes: Int, showDialog: Boolean) {
        view!!.findViewById<RecyclerView>(Resources2.Id.gallery_images_recycler).visibility = View.GONE
        view!!.findViewById<TextView>(Resources2.Id.gallery_images_msg).visibility = View.VISIBLE
        view!!.findViewById<TextView>(Resources2.Id.gallery_images_msg).setText(msgRes)
        if (showDialog) {
            DialogUtils.showErrorDialog(activity, msgRes)
        }
    }

    private fun showErrorMessage(error: FetchError) {
        // Only NetworkError and LoginFailed map to a dialog message. Any other FetchError returns
        // from the function early, which leaves only the general empty message on screen.
        val errorMsg = when (error) {
            FetchError.NetworkError -> R.string.error_network
            FetchError.LoginFailed -> R.string.pref_check_login_msg_error
            else -> return
        }
        DialogUtils.showErrorDialog(activity, errorMsg)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
//endregion
}
