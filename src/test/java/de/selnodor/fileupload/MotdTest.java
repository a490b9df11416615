package de.selnodor.fileupload;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MotdTest {
    private final File motd = new File(SiteStandIn.MOTD_DIR, "de.selnodor.fileupload/motd.json");

    @Before
    public void setUp() throws Exception {
        SiteSupport.fresh();
    }

    @After
    public void tearDown() {
        motd.delete();
    }

    private void serve(long id, long latest, long minimum) throws Exception {
        motd.getParentFile().mkdirs();
        Files.write(motd.toPath(), ("{\"id\":" + id + ",\"message\":\"Hallo\",\"localizedMessages\":{\"us\":\"Hello\"},"
                + "\"latestVersionCode\":" + latest + ",\"minimumVersionCode\":" + minimum + ",\"date\":\""
                + new SimpleDateFormat("yyyy-MM-dd_HH:mm").format(new Date()) + "\",\"validityDays\":7}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newMessageShowsOnceInTheCountrysTextAndUpdatesArePrompted() throws Exception {
        serve(7, 400, 401);
        MainActivity activity = AppStartTest.launch();
        SiteSupport.await(() -> ShadowAlertDialog.getShownDialogs().size() == 2);
        assertEquals(activity.getString(R.string.motd_check_update_mandatory_msg),
                message((AlertDialog) ShadowAlertDialog.getShownDialogs().get(0)));
        assertEquals("Hello", message(ShadowAlertDialog.getLatestAlertDialog()));

        serve(7, 401, 400);
        MainActivity again = AppStartTest.launch();
        String text = again.getString(R.string.motd_check_update_optional);
        SiteSupport.await(() -> find(again.getWindow().getDecorView(), text) != null);
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
