/*
 * Checks the sign-in completion screen against a Host.Graph that answers fixed paths with fixed
 * bytes and records each request line it receives. signedInAsAnn stores the token T1 in the token
 * manager's preferences and returns the answer map, which each test then extends. Each Graph is
 * opened in try-with-resources, so it is closed even when an assertion fails. The first test walks
 * the whole screen in order: welcome text, picture download and storage, page like, a
 * configuration change onto a second display, and the done button. The second test leaves the
 * picture unanswered.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.facebook.proxylogin.data.UserInfoStorageHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class LoginCompleteActivityTest {

    /**
     * A view counts as showing the download only if its drawable is a BitmapDrawable whose bitmap
     * is 4 pixels wide, the same width the stored profile image is expected to have.
     */
    private static boolean showsDownloaded(final ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 4;
    }

    /** Stores the token T1 and answers /me with the user Ann, id 42. */
    private static Map<String, byte[]> signedInAsAnn() {
        // commit writes synchronously, so the token is in place before the activity first reads
        // it.
        app().getSharedPreferences(FacebookTokenManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(FacebookTokenManager.PREF_TOKEN, "T1").commit();
        final Map<String, byte[]> answers = new HashMap<String, byte[]>();
        // Only /me is answered here, so any path a test does not add stays unanswered.
        answers.put("/me", "{\"name\":\"Ann\",\"id\":\"42\"}".getBytes());
        return answers;
    }

    @Test
    public void welcomesTheUserAndLikesThePage() throws Exception {
        final Map<String, byte[]> answers = signedInAsAnn();
        // The user's picture path uses the id 42 from the /me answer; the page's picture gets its
        // own answer.
        answers.put("/42/picture", Host.png());
        answers.put("/35313373389/picture", Host.png());
        answers.put("/me/likes", "true".getBytes());
        try (Host.Graph graph = new Host.Graph(answers)) {
            // Host.resolves pairs the COMPLETE intent with LoginCompleteActivity, and setup drives
            // the activity through create, start and resume.
            final LoginCompleteActivity activity = Robolectric.buildActivity(LoginCompleteActivity.class,
                    Host.resolves(new Intent("com.sonyericsson.facebook.proxylogin.action.COMPLETE"),
                            LoginCompleteActivity.class)).setup().get();
            final TextView title = activity.findViewById(R.id.login_complete_title);
            // The title reads "Welcome, Ann" only after the /me answer has been used, so the
            // request checks below come after that point.
            Host.until(() -> title.getText().toString().equals("Welcome, Ann"));
            // Each recorded request line ends in a space, so the expected strings carry that
            // trailing space too.
            assertTrue(graph.requests.contains("GET /me?access_token=T1 "));
            assertTrue(graph.requests.contains("GET /42/picture?type=square&access_token=T1 "));
            assertEquals(4, UserInfoStorageHelper.getUserProfileImage(app()).getWidth());
            // The default layout has no profile_image view; only the split layout built for the
            // second display has one.
            assertNull(activity.findViewById(R.id.profile_image));
            Host.until(() -> showsDownloaded(activity.findViewById(R.id.sony_mobile_profile_image)));

            final ImageView like = activity.findViewById(R.id.sony_mobile_page_like_button);
            like.performClick();
            // The button stops being clickable once the like is sent; the POST records a null
            // query and carries the page URL form-encoded, along with the token.
            Host.until(() -> !like.isClickable());
            assertTrue(graph.requests.contains("POST /me/likes?null "
                    + "url=http%3A%2F%2Fwww.facebook.com%2F35313373389&access_token=T1"));
            // After the like, the button shows the "on" drawable, identified by the resource it
            // was created from.
            assertEquals(R.drawable.but_like_normal_on, shadowOf(like.getDrawable()).getCreatedFromResId());

            // A second display: the split layout, with the user's picture, is built again.
            ShadowDisplayManager.addDisplay("w400dp-h300dp");
            activity.onConfigurationChanged(new Configuration());
            Host.until(() -> showsDownloaded(activity.findViewById(R.id.profile_image)));
            Host.until(() -> showsDownloaded(activity.findViewById(R.id.sony_mobile_profile_image)));
            // The liked state survives the rebuild: the new like button is still not clickable.
            assertFalse(activity.findViewById(R.id.sony_mobile_page_like_button).isClickable());
            // The page picture is requested exactly once across both layouts, so the rebuild does
            // not fetch it from the host again.
            assertEquals(1, graph.requests.stream().filter(r -> r.startsWith("GET /35313373389/")).count());

            activity.findViewById(R.id.login_complete_done_button).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void welcomesTheUserWhenThePictureCannotBeHad() throws Exception {
        // No picture paths are answered here, yet the welcome title is still expected and the
        // picture request is still recorded.
        final Map<String, byte[]> answers = signedInAsAnn();
        try (Host.Graph graph = new Host.Graph(answers)) {
            final LoginCompleteActivity activity = Robolectric.buildActivity(LoginCompleteActivity.class).setup().get();
            final TextView title = activity.findViewById(R.id.login_complete_title);
            Host.until(() -> title.getText().toString().equals("Welcome, Ann"));
            assertTrue(graph.requests.contains("GET /42/picture?type=square&access_token=T1 "));
        }
    }
}
