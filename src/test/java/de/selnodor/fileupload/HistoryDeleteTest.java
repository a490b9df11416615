package de.selnodor.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.selnodor.fileupload.model.FolderEntry;
import de.selnodor.fileupload.model.Gallery;
import de.selnodor.fileupload.model.HistoryDatabase;
import de.selnodor.fileupload.network.FileUploadClient;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp") // a common phone: the action mode shows all its buttons
public class HistoryDeleteTest {

    private static List<String> onSite() throws Exception {
        List<String> names = new ArrayList<>();
        for (FolderEntry e : FileUploadClient.getInstance().listFiles(new Gallery(102, ""), "tester", "secret"))
            names.add(e.getName());
        return names;
    }

    /** The action mode's button for a menu item. */
    private static View item(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = item(((ViewGroup) view).getChildAt(i), id);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void deletingSelectedEntriesVisitsTheirDeleteLinksAndDropsTheRows() throws Exception {
        SiteSupport.fresh();
        FileUploadClient client = FileUploadClient.getInstance();
        client.login("tester", "secret");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            names.add("doc" + i + "-" + System.nanoTime() + ".txt");
            HistoryDatabase.getInstance(RuntimeEnvironment.getApplication()).insertRecord(
                    client.upload(new ByteArrayInputStream(new byte[10]), "text/plain", names.get(i), "", "102", 10, true, p -> { }));
        }
        MainActivity activity = AppStartTest.launch();
        RecyclerView list = activity.findViewById(R.id.history_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString();
            if (!name.equals(names.get(2)))
                list.getChildAt(i).performLongClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list lays out again
        }
        item(activity.getWindow().getDecorView(), R.id.action_trash).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String toast = activity.getString(R.string.toast_image_deleted, "2");
        SiteSupport.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getChildCount());
        assertEquals(names.get(2), ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        List<String> site = onSite();
        assertFalse(site.contains(names.get(0)) || site.contains(names.get(1)));
        assertTrue(site.contains(names.get(2)));
    }
}
