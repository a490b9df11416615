/*
 * Shows the user's galleries as a pull-to-refresh list and opens a gallery's images when one is
 * tapped. Loading starts from onResume or a swipe and goes through loadGalleries, which either
 * runs a GalleriesTask with the stored credentials or replays the cache kept in the companion
 * object. The fragment is the task's listener, so results come back through onGalleriesLoaded or
 * onError. Each load stores the list with an extra "all" entry in front, so later resumes show it
 * without a network call.
 */
package de.selnodor.fileupload.gallery

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import de.selnodor.fileupload.App
import de.selnodor.fileupload.BaseFragment
import de.selnodor.fileupload.MainActivity
import de.selnodor.fileupload.MainSection
import de.selnodor.fileupload.R
import de.selnodor.fileupload.model.Gallery
import de.selnodor.fileupload.preferences.AppPreferences
import de.selnodor.fileupload.util.AnalyticsEvents
import de.selnodor.shared.util.DialogUtils
import kotlinx.android.synthetic.main.fragment_galleries.*

class GalleriesFragment : BaseFragment(), GalleryAdapter.GalleryClickListener, GalleriesTask.GalleriesListener {

    // Lazy, so the context is first read when it is used, after the fragment is attached (the
    // first use is from onResume).
    private val duSettings: AppPreferences by lazy { App.fromContext(context).settings }
    private lateinit var galleriesAdapter: GalleryAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_galleries, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val item: MenuItem = menu.findItem(R.id.action_donate)
        // The cast assumes the host activity is always MainActivity.
        item.isVisible = (activity as MainActivity).shouldShowAds()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_link_list, menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        galleries_recycler.setHasFixedSize(true)
        // A span count of 1 lays the grid out as a single column.
        val layoutManager = GridLayoutManager(activity, 1)
        galleries_recycler.layoutManager = layoutManager
        galleriesAdapter = GalleryAdapter(this)
        galleries_recycler.adapter = galleriesAdapter

        // A swipe forces a reload and ignores the cache.
        galleries_swipe_refresh.setOnRefreshListener { loadGalleries(true) }
        galleries_swipe_refresh.setColorSchemeResources(R.color.accent)
    }

    // Switches to the UI thread because the caller may be on a background thread. For Aborted only
    // the general error text stays and the spinner stops. The other cases replace that text with
    // the no-account message and show a dialog.
    override fun onError(error: FetchError) {
        if (isActivityReady()) {
            activity?.runOnUiThread {
                galleries_recycler.visibility = View.GONE
                galleries_empty_msg.visibility = View.VISIBLE
                galleries_empty_msg.setText(R.string.general_error)
                galleries_swipe_refresh.isRefreshing = false
                when (error) {
                    FetchError.NetworkError -> showNoAccount(R.string.error_network, true)
                    FetchError.LoginFailed -> showNoAccount(R.string.pref_check_login_msg_error, true)
                    FetchError.Aborted -> {}
                }
            }
        }
    }

    override fun onGalleryClick(gallery: Gallery, position: Int) {
        AnalyticsEvents.logGalleryClicked()

        // Adds the replace to the back stack so Back returns here, using the two reverse
        // animations.
        activity?.supportFragmentManager?.beginTransaction()
                ?.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                ?.replace(R.id.container, GalleryImagesFragment.newInstance(gallery), "GalleryImagesFragment")
                ?.addToBackStack("GalleryImagesFragment")?.commit()
    }

    override fun onGalleryLongClick(gallery: Gallery, position: Int) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.title_general)
        setSubtitleRes(R.string.my_galleries_title)
        setHomeEnabled(false)
        selectSection(MainSection.GALLERIES)
        DialogUtils.hideKeyboard(activity)

        // Passing false reuses a non-empty cache instead of fetching.
        loadGalleries(false)
    }

    override fun onGalleriesLoaded(galleries: List<Gallery>) {
        // The id-0 entry stands for all folders. contains depends on Gallery equality: a fresh
        // result [A, B] becomes [all, A, B], and replaying that cache finds the entry so it is not
        // added twice.
        val all = Gallery(0L, getString(R.string.folder_all))
        val tmp = galleries.toMutableList()
        if (!tmp.contains(all)) tmp.add(0, all)
        cachedGalleries = tmp

        if (isActivityReady()) {
            galleries_swipe_refresh.isRefreshing = false
            // Visibility follows the incoming list, not tmp. An empty fetch therefore shows the
            // empty message even though the cache holds the "all" entry.
            galleries_recycler.visibility = if (galleries.isEmpty()) View.GONE else View.VISIBLE
            galleries_empty_msg.visibility = if (galleries.isEmpty()) View.VISIBLE else View.GONE
            galleries_empty_msg.setText(R.string.my_galleries_empty_msg)
            galleriesAdapter.setGalleries(cachedGalleries)
        }
    }

    // resId only picks the dialog text; the inline message is always the no-account one.
    private fun showNoAccount(resId: Int, showDialog: Boolean) {
        galleries_recycler.visibility = View.GONE
        galleries_empty_msg.visibility = View.VISIBLE
        galleries_empty_msg.setText(R.string.my_galleries_no_account)
        if (showDialog) DialogUtils.showErrorDialog(activity, resId)
    }

    private fun loadGalleries(forceReload: Boolean) {
        // After any successful load the cache holds at least the "all" entry. From then on only a
        // forced reload fetches again.
        if (forceReload || cachedGalleries.isEmpty()) {
            if (duSettings.hasCredentials()) {
                galleries_swipe_refresh.isRefreshing = true
                val username = duSettings.username
                val password = duSettings.password
                GalleriesTask(username, password, this@GalleriesFragment).execute()
            } else {
                galleries_swipe_refresh.isRefreshing = false
                showNoAccount(R.string.my_galleries_no_account, false)
            }
        } else {
            onGalleriesLoaded(cachedGalleries)
        }
    }

    companion object {

        // Shared across instances so a recreated fragment can show the last result without reloading
        private var cachedGalleries: List<Gallery> = emptyList()
    }
}
