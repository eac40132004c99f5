/*
 * Robolectric tests for the in-game web page, which shows either as the MyWebView dialog (opened
 * by AndroidApi.OpenWebView or the "open_charge_web" SDK command) or as the WebViewPortrait
 * activity (opened by AndroidApi.OpenPortraitWeb). Each test drives the page through shadows of
 * its WebView: the script object registered as "wst", the WebViewClient and the download listener.
 * It then checks the replies from unity() and whether the dialog is still showing or the activity
 * is finishing. The helpers end with idle(), so work the app posts has run before the next assert.
 */
package com.ixlanor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlanor.sdk.SdkLogic;
import com.juncheng.unityandroidbase.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

public class WebViewTest extends LaunchedApp {

    @Before
    public void start() {
        launch();
        expectReply();
    }

    /**
     * Idles so a posted show has run, then fails unless the newest dialog Robolectric recorded is
     * a showing MyWebView.
     */
    private static Dialog shownWebView() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MyWebView);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void touch(View view) {
        // A down and an up at the same instant and point make one tap, so the view's click
        // listener runs.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Calls the page's script object as a page does: only methods marked @JavascriptInterface. */
    private static void script(WebView web, String name) throws Exception {
        // getMethod with no parameter types finds only a public no-argument method, and the
        // annotation check fails any method a page could not call.
        Method method = shadowOf(web).getJavascriptInterface("wst").getClass().getMethod(name);
        assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
        method.invoke(shadowOf(web).getJavascriptInterface("wst"));
        idle();
    }

    /** The person follows a link in the page. */
    private static void follow(WebView web, String url) {
        // Fires the successful-load callbacks first, then hands the link to the app's own
        // WebViewClient, as WebView does when a link is followed.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle();
    }

    /** A download that no app on the phone opens. */
    private void downloadWithNoApp(WebView web) {
        // With checkActivities(true), startActivity throws ActivityNotFoundException when no
        // activity matches the intent. It is switched off again so that later starts in the test
        // are not checked.
        shadowOf(app).checkActivities(true);
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/f.bin", "", "", "application/x-unknown", 1);
        shadowOf(app).checkActivities(false);
    }

    private static void back(android.view.Window.Callback window) {
        // Dialog and Activity both implement Window.Callback, so this presses Back on either.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void webViewShowsThePageAndRepliesFromItsScript() {
        AndroidApi.OpenWebView("0", "Title", "https://example.com/a");
        Dialog dialog = shownWebView();
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        WebView web = dialog.findViewById(R.id.webView);
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
        // the keyboard workaround sizes the page to the window below the title bar
        assertNotEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);

        // The script object the page sees is the MyWebView dialog itself.
        MyWebView page = (MyWebView) shadowOf(web).getJavascriptInterface("wst");
        // This gives two replies in order, webparam carrying "abc" and then webclose, and closes
        // the dialog.
        page.CallbackByJS("abc", "true");
        idle();
        assertEquals(Arrays.asList("Obj.Fn: webparam|abc", "Obj.Fn: webclose|null"), unity());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeButtonBackKeyAndPageScriptCloseTheWebView() throws Exception {
        SdkLogic.sdkCommand("open_charge_web", "0", "Charge", "https://example.com/pay", "");
        Dialog dialog = shownWebView();
        assertEquals("https://example.com/pay", shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
        // Here btnForward acts as the close button.
        touch(dialog.findViewById(R.id.btnForward));
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("Obj.Fn: webclose|null"), unity());

        // expectReply() is called again before each new page, and each close is then expected to
        // give exactly one webclose reply.
        expectReply();
        AndroidApi.OpenWebView("0", "Again", "https://example.com/b");
        dialog = shownWebView();
        back(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("Obj.Fn: webclose|null"), unity());

        expectReply();
        AndroidApi.OpenWebView("0", "Third", "https://example.com/c");
        dialog = shownWebView();
        // A download that no app can open must not stop the page's script: startFunction still
        // closes the dialog.
        downloadWithNoApp(dialog.findViewById(R.id.webView));
        script(dialog.findViewById(R.id.webView), "startFunction");
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("Obj.Fn: webclose|null"), unity());
    }

    @Test
    public void onlyPagesOfTheGivenHostReachTheScriptObject() {
        AndroidApi.OpenWebView("0", "Title", "https://example.com/a");
        Dialog dialog = shownWebView();
        WebView web = dialog.findViewById(R.id.webView);
        MyWebView page = (MyWebView) shadowOf(web).getJavascriptInterface("wst");
        // A link to another host still loads, but after it the script object ignores calls: there
        // is no reply and the dialog stays.
        follow(web, "https://other.example/x");
        assertEquals("https://other.example/x", shadowOf(web).getLastLoadedUrl());
        page.CallbackByJS("stolen", "true");
        idle();
        assertEquals(Collections.emptyList(), unity());
        assertTrue(dialog.isShowing());
        // The host match ignores case, so calls work again here.
        follow(web, "https://EXAMPLE.com/b");
        page.CallbackByJS("abc", "true");
        idle();
        assertEquals(Arrays.asList("Obj.Fn: webparam|abc", "Obj.Fn: webclose|null"), unity());

        // The portrait activity keeps the same host rule, here for a plain http link.
        WebViewPortrait portrait = openPortrait("Title2", "https://example.com/p").get();
        WebView portraitWeb = portrait.findViewById(R.id.webView);
        follow(portraitWeb, "http://other.example/x");
        ((WebViewPortrait) shadowOf(portraitWeb).getJavascriptInterface("wst")).CallbackByJS("", "true");
        idle();
        assertFalse(portrait.isFinishing());
    }

    @Test
    public void landscapePageFromPortraitOpensOnceTheScreenHasTurned() throws Exception {
        // With "1" and a portrait activity, only the orientation request is made before the screen
        // turns.
        AndroidApi.OpenWebView("1", "Land", "https://example.org/land");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Real time passes and the configuration turns to landscape. The loop then waits up to 20
        // rounds of 100 ms, idling each round, and shownWebView fails if no dialog came.
        Thread.sleep(200);
        RuntimeEnvironment.setQualifiers("+land");
        for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog() instanceof MyWebView); i++) {
            Thread.sleep(100);
            idle();
        }
        Dialog dialog = shownWebView();
        assertEquals("Land", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        touch(dialog.findViewById(R.id.btnForward));
        assertEquals(Collections.singletonList("Obj.Fn: webclose|null"), unity());
        // Closing the page requests portrait again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /**
     * A started intent is only recorded, so the activity is built from it with setup() (create,
     * start and resume) after checking that it names WebViewPortrait.
     */
    private ActivityController<WebViewPortrait> openPortrait(String title, String url) {
        AndroidApi.OpenPortraitWeb(title, url);
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewPortrait.class.getName(), intent.getComponent().getClassName());
        ActivityController<WebViewPortrait> portrait = Robolectric.buildActivity(WebViewPortrait.class, intent).setup();
        assertEquals(title, ((TextView) portrait.get().findViewById(R.id.title)).getText().toString());
        assertEquals(url, shadowOf((WebView) portrait.get().findViewById(R.id.webView)).getLastLoadedUrl());
        return portrait;
    }

    @Test
    public void portraitPageOpensAndClosesFromScriptBackKeyAndButton() throws Exception {
        // These are the dialog's four ways of closing, with finishing in place of hiding.
        WebViewPortrait page = openPortrait("Title2", "https://example.com/b").get();
        WebView web = page.findViewById(R.id.webView);
        ((WebViewPortrait) shadowOf(web).getJavascriptInterface("wst")).CallbackByJS("", "true");
        idle();
        assertTrue(page.isFinishing());

        page = openPortrait("Title3", "https://example.com/c").get();
        back(page);
        assertTrue(page.isFinishing());

        page = openPortrait("Title4", "https://example.com/d").get();
        touch(page.findViewById(R.id.btnForward));
        assertTrue(page.isFinishing());

        page = openPortrait("Title5", "https://example.com/e").get();
        downloadWithNoApp(page.findViewById(R.id.webView));
        script(page.findViewById(R.id.webView), "startFunction");
        assertTrue(page.isFinishing());
    }
}
