/*
 * Robolectric tests for the launcher activity that hosts the bundled web page in a WebView and
 * exposes a JavaScript bridge named "AtlasNative". Each test starts from an activity that is
 * already created, started and resumed, and reaches the WebView through its shadow. Bridge methods
 * are called by reflection through call(), just as the page would call them. The tests check the
 * page setup, device identity values, the clipboard, the player hand-off and its result, remote
 * keys, back handling and lifecycle forwarding.
 */
package com.qualevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void start() {
        // setup() drives create, start and resume, so the page has already been loaded and the
        // bridge registered before each test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(webOf(activity));
    }

    private static WebView webOf(Activity a) {
        // Assumes the WebView is the first child of the content frame; any wrapper layout inserted
        // around it breaks every test.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Matches by name only, so the first public method with that name wins and overloads are not
     * told apart. It throws NoSuchMethodException when nothing matches.
     */
    private Object call(String name, Object... args) throws Exception {
        Object bridge = web.getJavascriptInterface("AtlasNative");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // Lets invoke succeed even if the bridge object's own class is not public.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void launcherStartsTheWebApp() throws Exception {
        // Resolves whichever activity the manifest marks as launcher in this package, so the test
        // does not assume which class that is.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Activity a = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class))
                .setup().get();
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        // Masking keeps only the two flags under test, so any other window flags set by the
        // activity don't affect the check.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                lp.flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode);
        WebView w = webOf(a);
        assertEquals("file:///android_asset/www/index.html", shadowOf(w).getLastLoadedUrl());
        assertNotNull(shadowOf(w).getJavascriptInterface("AtlasNative"));
        assertTrue(w.getSettings().getJavaScriptEnabled() && w.getSettings().getDomStorageEnabled());
        assertTrue(w.getSettings().getUserAgentString().endsWith(" AtlasPlayer/2.0.0"));
        try (InputStream in = a.getAssets().open("www/index.html")) {
            // Fails if the asset is empty or its first byte is zero.
            assertTrue(in.read() > 0);
        }
        assertEquals("2.0.0", call("getVersion"));
    }

    @Test
    public void recreationRestoresThePage() {
        // The history entry is what must survive recreate() through saved state; a fresh load
        // would not be needed for the assertions to pass.
        web.pushEntryToHistory("file:///android_asset/www/index.html");
        controller.recreate();
        WebView restored = webOf(controller.get());
        assertEquals("file:///android_asset/www/index.html", restored.getUrl());
        assertEquals(1, restored.copyBackForwardList().getSize());
    }

    @Test
    public void platformIsTvOnlyOnATv() throws Exception {
        assertEquals("android", call("getPlatform"));
        // Turning on the leanback feature is the only change between the two calls.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals("android-tv", call("getPlatform"));
    }

    @Test
    public void macAndKeyAreStablePerDevice() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-one");
        String mac = (String) call("getMac"), key = (String) call("getKey");
        // The MAC keeps a fixed three-byte prefix followed by three upper-case hex bytes, and the
        // key is exactly six digits.
        assertTrue(mac, mac.matches("00:1A:79(:[0-9A-F]{2}){3}"));
        assertTrue(key, key.matches("\\d{6}"));
        assertEquals(mac, call("getMac"));
        assertEquals(key, call("getKey"));
        // A different ANDROID_ID must change both values, which shows they are derived from it
        // rather than stored once.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-two");
        assertNotEquals(mac, call("getMac"));
        assertNotEquals(key, call("getKey"));
    }

    @Test
    public void copyReachesTheClipboard() throws Exception {
        call("copy", "00:1A:79:01:02:03");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("00:1A:79:01:02:03", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void playOpensThePlayerAndHandsItsResultToThePage() throws Exception {
        call("play", "{\"items\":[]}");
        Intent it = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("{\"items\":[]}", it.getStringExtra(PlayerActivity.EXTRA_JSON));
        // The player's result string is embedded in the script as a quoted literal, so {"pos":5}
        // arrives with its inner quotes escaped.
        shadowOf(activity).receiveResult(it, Activity.RESULT_OK,
                new Intent().putExtra(PlayerActivity.EXTRA_RESULT, "{\"pos\":5}"));
        assertEquals("window.atlasNativeClosed && window.atlasNativeClosed(\"{\\\"pos\\\":5}\")",
                web.getLastEvaluatedJavascript());
        // A cancelled result with no data still calls the page, passing an empty object.
        shadowOf(activity).receiveResult(it, Activity.RESULT_CANCELED, null);
        assertEquals("window.atlasNativeClosed && window.atlasNativeClosed(\"{}\")",
                web.getLastEvaluatedJavascript());
    }

    @Test
    public void openExternalOffersAChooserOrToasts() throws Exception {
        call("openExternal", "http://127.0.0.1/a.ts", "A");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", view.getType());
        assertEquals("http://127.0.0.1/a.ts", view.getData().toString());

        // Makes startActivity fail when no activity can handle the intent, which sends the bridge
        // down its toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        call("openExternal", "http://127.0.0.1/a.ts", "A");
        assertEquals("No other video player installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAppFinishes() throws Exception {
        call("exitApp");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteKeysGoToThePageAsWebCodes() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // A plain letter key is not forwarded, so no script has been evaluated.
        assertNull(web.getLastEvaluatedJavascript());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        // Channel up reaches the page as code 427.
        assertEquals("window.atlasKey && window.atlasKey(427)", web.getLastEvaluatedJavascript());
    }

    @Test
    public void backAsksThePageThenExitsOnASecondBack() {
        activity.onBackPressed();
        // "true" from the page's callback means the page handled back itself, so there is neither
        // a toast nor a finish.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // The first unhandled back only warns; only the second unhandled back finishes the
        // activity.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewFollowsTheActivity() {
        controller.pause();
        // The activity must forward pause and destroy to the WebView.
        assertTrue(web.wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(web.wasDestroyCalled());
    }
}
