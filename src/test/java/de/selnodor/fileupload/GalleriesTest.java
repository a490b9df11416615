package de.selnodor.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.selnodor.fileupload.model.UploadRecord;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.share.LinkListFragment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleriesTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        SiteSupport.fresh();
    }

    private void openGalleries() {
        activity = AppStartTest.launch();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_galleries);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of a list's rows, by the row view that holds the text. */
    private List<String> rows(int listId, int textId) {
        RecyclerView list = activity.findViewById(listId);
        List<String> ret = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++)
            ret.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return ret;
    }

    private void tapRow(int listId, int textId, String text, int overlayId) {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(text))
                list.getChildAt(i).findViewById(overlayId).performClick();
    }

    private void pullToRefresh() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.galleries_swipe_refresh))).onRefresh();
    }

    @Test
    public void galleriesOfTheAccountFollowAllAfterNoAccountAndLoginErrors() throws Exception {
        openGalleries();
        TextView message = activity.findViewById(R.id.galleries_empty_msg);
        assertEquals(activity.getString(R.string.my_galleries_no_account), message.getText().toString());

        SiteSupport.pref(R.string.pref_username_key, "tester");
        SiteSupport.pref(R.string.pref_password_key, "wrong");
        pullToRefresh();
        SiteSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.pref_check_login_msg_error),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

        SiteSupport.pref(R.string.pref_password_key, "secret");
        pullToRefresh();
        SiteSupport.await(() -> rows(R.id.galleries_recycler, Resources2.Id.gallery_name).size() == 4);
        assertEquals(List.of("All", "Urlaub", "Arbeit & Schule", "Screenshots"), rows(R.id.galleries_recycler, Resources2.Id.gallery_name));
    }

    @Test
    public void aGalleryListsItsFilesAndAFileShowsItsLinks() throws Exception {
        String name = "shot" + System.nanoTime() + ".png";
        FileUploadClient client = FileUploadClient.getInstance();
        client.login("tester", "secret");
        UploadRecord uploaded = client.upload(new ByteArrayInputStream(new byte[3000]), "image/png", name, "", "103", 3000, true, p -> { });
        SiteSupport.pref(R.string.pref_username_key, "tester");
        SiteSupport.pref(R.string.pref_password_key, "secret");

        openGalleries();
        SiteSupport.await(() -> rows(R.id.galleries_recycler, Resources2.Id.gallery_name).contains("Screenshots"));
        tapRow(R.id.galleries_recycler, Resources2.Id.gallery_name, "Screenshots", Resources2.Id.gallery_click_overlay);
        SiteSupport.await(() -> rows(Resources2.Id.gallery_images_recycler, Resources2.Id.gallery_image_info).contains(name));
        assertTrue(rows(Resources2.Id.gallery_images_recycler, Resources2.Id.gallery_image_timestamp_size_hits).get(0)
                .matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d  \\|  0\\.00 MB  \\|  0 Hits"));

        tapRow(Resources2.Id.gallery_images_recycler, Resources2.Id.gallery_image_info, name, Resources2.Id.gallery_image_click_overlay);
        SiteSupport.await(() -> activity.getCurrentFragment() instanceof LinkListFragment);
        assertEquals(uploaded.getMainUrl(true), ((TextView) activity.findViewById(R.id.result_main)).getText().toString());
        assertEquals(uploaded.getBbcode(true), ((TextView) activity.findViewById(R.id.result_bbcode)).getText().toString());
        assertEquals(uploaded.getHtml(true), ((TextView) activity.findViewById(R.id.result_html)).getText().toString());
    }
}
