/*
 * Checks the shared helpers through the calls their users make: string checks and conversions, the
 * clipboard, assets, toasts, the two DefaultObserver classes, view inflation and visibility,
 * vibration, and installed-app lookups. Every test runs under Robolectric. After a helper has used
 * the clipboard, vibrator, toast list or package manager, the test reads the outcome back from
 * that service's shadow. The observer test gives one sequence of results and errors to both
 * observer kinds and expects identical recorded calls, so the two classes must keep the same code
 * table.
 */
package com.garvolin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;

import com.garvolin.cleerconnect.ext.IntExtKt;
import com.garvolin.cleerconnect.ext.ViewExtKt;
import com.garvolin.library.util.StringUtil;
import com.garvolin.library.util.ToastUtil;
import com.google.gson.JsonParseException;
import com.midetor.essley_zen.R;
import com.midetor.essley_zen.base.BaseResult;
import com.midetor.essley_zen.util.TipHelper;
import com.midetor.essley_zen.util.VersionUtil;
import com.midetor.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import io.reactivex.Observer;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

/** The shared helpers, as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void stringChecksHexUnicodeTrimClipboardAndAssets() {
        // Only null counts as empty here; a single space is not empty, so callers that need blank
        // checks must trim first.
        assertTrue(StringUtil.isEmpty(null));
        assertFalse(StringUtil.isEmpty(" "));
        // An 11-digit string passes and a 10-digit one fails, so length is part of the rule.
        assertTrue(StringUtil.isPhoneNumber("13800138000"));
        assertFalse(StringUtil.isPhoneNumber("1380013800"));
        // Dashes between the groups are accepted, but a leading 2 instead of 1 is rejected.
        assertTrue(StringUtil.checkContainMobile("138-0013-8000"));
        assertFalse(StringUtil.checkContainMobile("238-0013-8000"));
        // An @ with text on both sides is enough; no dot or domain part is required.
        assertTrue(StringUtil.isEmail("a@b"));
        assertFalse(StringUtil.isEmail("ab"));
        // Each byte becomes two uppercase hex digits, and a negative byte such as 0xFF gives "FF",
        // not a sign-extended value.
        assertEquals("0AFF", StringUtil.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        // Backslash-u escapes are turned into their characters, and plain text after them is kept
        // as it is.
        assertEquals("音量 up", StringUtil.unicode2String("\\u97f3\\u91cf up"));
        // Leading and trailing newlines, tabs and spaces are stripped, while the inner space
        // between a and b stays.
        assertEquals("a b", StringUtil.trimSpaceAndWrap("\n a b\t "));
        StringUtil.copyToClipboard("13800138000");
        ClipboardManager clipboard = (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must be readable through the system ClipboardManager as the first item
        // of the primary clip.
        assertEquals("13800138000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A missing asset yields an empty string rather than an exception.
        assertEquals("", StringUtil.getFromAssets(AppHost.app(), "missing.txt"));
    }

    @Test
    public void toastReplacesTheOneBefore() {
        ToastUtil.show("first");
        ToastUtil.show("second");
        // After two show calls only the later text is current.
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        // The first toast shown is cancelled, so a new toast replaces the earlier one instead of
        // queueing behind it.
        assertTrue(shadowOf(shadowOf(AppHost.app()).getShownToasts().get(0)).isCancelled());
    }

    /** Both observers, the library's and the app's, sort results and errors alike. */
    @Test
    public void observersSortSuccessServerFailureAndErrorCodes() {
        // Each supplier gets its own fresh list, so the library run and the app run never share
        // recorded calls.
        List<Supplier<List<String>>> runs = List.of(() -> run(new ArrayList<>(), true), () -> run(new ArrayList<>(), false));
        for (Supplier<List<String>> run : runs) {
            // Code 1000 counts as success, and any other code fails with the server's message. The
            // five error kinds map to codes 1 to 5. Every onNext and onError is followed by
            // onCompleted.
            assertEquals(List.of("success", "completed", "failed 1001 bad", "completed", "failed 1 HTTP异常", "completed",
                    "failed 2 连接错误", "completed", "failed 3 连接超时", "completed", "failed 4 解析错误", "completed",
                    "failed 5 other", "completed"), run.get());
        }
    }

    /**
     * Drives the observer directly through onNext and onError, with no Observable. That lets one
     * observer receive several terminal calls in a row, and each call is recorded in order.
     */
    private static List<String> run(List<String> calls, boolean library) {
        Observer<BaseResult<String>> observer = library
                ? new com.garvolin.library.network.DefaultObserver<BaseResult<String>>() {
                    @Override protected void onSuccess(BaseResult<String> t) { calls.add("success"); }
                    @Override protected void onFailed(int code, String message) { calls.add("failed " + code + " " + message); }
                    @Override protected void onCompleted() { calls.add("completed"); }
                }
                : new com.midetor.essley_zen.network.DefaultObserver<BaseResult<String>>() {
                    @Override protected void onSuccess(BaseResult<String> t) { calls.add("success"); }
                    @Override protected void onFailed(int code, String message) { calls.add("failed " + code + " " + message); }
                    @Override protected void onCompleted() { calls.add("completed"); }
                };
        observer.onNext(result(1000, "ok"));
        observer.onNext(result(1001, "bad"));
        // Response.error with status 500 and an empty plain-text body builds the HttpException
        // that must map to code 1.
        observer.onError(new HttpException(Response.error(500, ResponseBody.create(MediaType.get("text/plain"), ""))));
        observer.onError(new ConnectException());
        observer.onError(new SocketTimeoutException());
        observer.onError(new JsonParseException("json"));
        // An unrecognised IOException falls through to code 5 and carries its own message,
        // "other".
        observer.onError(new IOException("other"));
        return calls;
    }

    /**
     * Builds a result by setting the public code and message fields directly.
     */
    private static BaseResult<String> result(int code, String message) {
        BaseResult<String> result = new BaseResult<>();
        result.code = code;
        result.message = message;
        return result;
    }

    @Test
    public void layoutToViewAndVisibility() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // With attachToRoot true, toView returns the root, as inflate does, and the inflated
        // layout becomes the root's only child.
        View page = IntExtKt.toView(R.layout.fragment_advert1, activity, root, true);
        assertEquals(root, page);
        assertEquals(1, root.getChildCount());
        View child = root.getChildAt(0);
        ViewExtKt.gone(child);
        assertEquals(View.GONE, child.getVisibility());
        ViewExtKt.invisible(child);
        assertEquals(View.INVISIBLE, child.getVisibility());
        ViewExtKt.visible(child);
        assertEquals(View.VISIBLE, child.getVisibility());
    }

    @Test
    public void vibrationAndAppLookups() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // A single 200 ms pulse is what the vibrator shadow records.
        TipHelper.Vibrate(activity, 200);
        assertEquals(200, vibrator.getMilliseconds());
        // A pattern with repeat true is recorded with repeat index 1, so the pattern loops from
        // its second entry.
        TipHelper.Vibrate(activity, new long[]{100, 200, 300}, true);
        assertEquals(1, vibrator.getRepeat());
        // stop takes no context, yet it must end the vibration started through the activity above.
        TipHelper.stop();
        assertFalse(vibrator.isVibrating());

        PackageInfo market = new PackageInfo();
        market.packageName = "com.example.market";
        // Installs a package named com.example.market so the package manager can report it as
        // present.
        shadowOf(activity.getPackageManager()).installPackage(market);
        assertTrue(VersionUtil.isAvilible(activity, "com.example.market"));
        assertFalse(VersionUtil.isAvilible(activity, "com.example.none"));
        // The detail link must be a market URI for the given app id, aimed at the market package
        // and flagged NEW_TASK so it can start from any context.
        VersionUtil.launchAppDetail(activity, "com.midetor.essley_zen", "com.example.market");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.midetor.essley_zen", intent.getDataString());
        assertEquals("com.example.market", intent.getPackage());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
