/*
 * Opens the feedback form from the main screen's menu and checks what it sends. The highlighted
 * type button, the contact and the content are posted to the server, and the form then finishes.
 * Each test starts from a cleared feedback list on the shared server. It first checks that the
 * menu opens a FeedBackActivity. It then looks at the stored post, at a refusal that stores
 * nothing, or at the back button.
 */
package com.midetor.essley_zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.midetor.essley_zen.activity.FeedBackActivity;
import com.midetor.stubs.ApiServer;
import com.midetor.stubs.AppHost;
import com.midetor.stubs.ShadowConnectedAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The feedback form, reached through the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConnectedAdapter.class)
public class FeedbackTest {
    private final AppHost host = new AppHost();
    /**
     * The server is shared across tests, so what it stored before must be cleared in setup.
     */
    private final ApiServer server = AppHost.server();
    private Activity form;

    @Before
    public void openForm() throws Exception {
        server.feedback.clear();
        StartTest.startToMainScreen(host);
        shadowOf(host.screen()).clickMenuItem(R.id.menu_feedback);
        // host.next returns the activity that the menu click started.
        form = host.next();
        assertTrue(form instanceof FeedBackActivity);
    }

    private int background(int id) {
        // Reports which drawable resource a view's background was created from, so a highlight can
        // be checked.
        return shadowOf(form.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void chosenTypeContactAndContentArePostedAndTheFormCloses() throws Exception {
        form.findViewById(R.id.type2).performClick();
        // Choosing type 2 gives it the plain button shape and turns types 1 and 3 grey, so only
        // one type is highlighted.
        assertEquals(R.drawable.button_shape, background(R.id.type2));
        assertEquals(R.drawable.button_shape_grey, background(R.id.type1));
        assertEquals(R.drawable.button_shape_grey, background(R.id.type3));
        ((EditText) form.findViewById(R.id.contact)).setText("13800138000");
        ((EditText) form.findViewById(R.id.content)).setText("音量键偶尔无效");
        form.findViewById(R.id.commit).performClick();
        // Posting is asynchronous, and the form finishes once the reply arrives.
        AppHost.waitFor(form::isFinishing);

        JsonObject posted = server.feedback.get(0);
        // The chosen button's number is sent as feedType, so type2 posts 2.
        assertEquals(2, posted.get("feedType").getAsInt());
        assertEquals("13800138000", posted.get("feedContact").getAsString());
        assertEquals("音量键偶尔无效", posted.get("feedContent").getAsString());
    }

    @Test
    public void emptyContentIsRefusedByTheServerAndTheFormCloses() throws Exception {
        form.findViewById(R.id.type1).performClick();
        form.findViewById(R.id.commit).performClick();
        // With no content, the server refuses and stores nothing, yet the form still closes.
        AppHost.waitFor(form::isFinishing);
        assertTrue(server.feedback.isEmpty());
    }

    @Test
    public void backClosesTheForm() {
        form.findViewById(R.id.back).performClick();
        // Back finishes the form at once, with no wait.
        assertTrue(form.isFinishing());
    }
}
