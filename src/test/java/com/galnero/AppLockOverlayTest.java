/*
 * Exercises the lock overlay under Robolectric: showing, replacing and dismissing its single
 * overlay window, the buttons, back key and auto-dismiss timer, and the avatar download path. The
 * avatar tests serve a real PNG from a loopback HTTP server and count its requests. A download
 * thread fills the static avatar cache, and its result reaches the view only when the main looper
 * runs the posted update, so those tests poll the cache and then idle the looper.
 */
package com.galnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AppLockOverlayTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppLockOverlay overlay = new AppLockOverlay(app);
    /**
     * The agent name is padded with spaces and the avatar URL is empty, so the overlay falls back
     * to its placeholder icon.
     */
    private final AppLockStore.LockEntry game =
            new AppLockStore.LockEntry("com.game", "Game", "a1", " mia ", "");
    private HttpServer server;
    private final AtomicInteger downloads = new AtomicInteger();

    @Before
    public void clearCache() {
        // avatarCache is static and outlives each overlay, so it is cleared before every test.
        // Otherwise a bitmap cached by one test would skip the download in the next and break its
        // request count and cache-size checks.
        AppLockOverlay.avatarCache.clear();
    }

    @After
    public void stopServer() {
        // Only the avatar tests create a server. stop(0) closes it without waiting for open
        // exchanges.
        if (server != null) server.stop(0);
    }

    private List<View> windows() {
        // The shadow window manager records every view added through the window service, which
        // lets tests count overlay windows.
        ShadowWindowManagerImpl shadow = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return shadow.getViews();
    }

    private View card(int index) {
        // The card is the overlay root's first child, and tests reach its rows by position: 1 is
        // the title, 2 the message, 3 the ask button and 5 the home button.
        return ((ViewGroup) ((ViewGroup) overlay.overlayView).getChildAt(0)).getChildAt(index);
    }

    private static Bitmap icon(View root) {
        ImageView view = root.findViewById(AppLockOverlay.LOCK_ICON_ID);
        // This cast throws ClassCastException if the icon's drawable is not a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private void assertWentHome() {
        // getNextStartedActivity consumes the intent, so this helper can be used only once per
        // started activity.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertFalse(overlay.isShowing());
        assertTrue(windows().isEmpty());
    }

    /** Serves /a.png (a small PNG) on loopback; any other path is a 404. */
    private String avatarUrl(String path) throws Exception {
        // A 40×30 source that is not square shows the overlay crops and scales it to its own
        // square size.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the OS choose a free port, which is read back when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits until the download thread has cached the avatar and posted it, then runs the post. */
    private void awaitDownload(String url) throws InterruptedException {
        // This polls for up to 500 × 20 ms = 10 s. The extra 100 ms covers the gap between the
        // cache write and the post reaching the main looper, which idle() then drains.
        for (int i = 0; i < 500 && !AppLockOverlay.avatarCache.containsKey(url); i++) Thread.sleep(20);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppLockStore.LockEntry withAvatar(String packageName, String url) {
        return new AppLockStore.LockEntry(packageName, "Game", "a1", "Mia", url);
    }

    @Test
    public void showAddsOneOverlayWindowWithPlaceholderTextsAndButtons() {
        overlay.show(game, () -> { });

        // Comparing against a one-element list checks that exactly one window exists and that it
        // is the overlay's view.
        assertEquals(List.of(overlay.overlayView), windows());
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) overlay.overlayView.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        assertTrue(overlay.isShowing());
        assertEquals("com.game", overlay.getLockedPackage());

        assertEquals(overlay.dp(72), icon(overlay.overlayView).getWidth());
        assertEquals("Game 被锁上了", ((TextView) card(1)).getText().toString());
        assertTrue(((TextView) card(2)).getText().toString().contains("mia"));
        assertEquals("去求 ta", ((TextView) card(3)).getText().toString());
        assertEquals("回桌面", ((TextView) card(5)).getText().toString());
    }

    @Test
    public void samePackageKeepsOverlayAndAnotherPackageReplacesIt() {
        overlay.show(game, () -> { });
        View first = overlay.overlayView;
        // Showing the same package again must keep the existing view rather than add a second
        // window.
        overlay.show(game, () -> { });
        assertSame(first, overlay.overlayView);

        overlay.show(new AppLockStore.LockEntry("com.chat", "Chat", "a1", "Mia", ""), () -> { });
        assertNotSame(first, overlay.overlayView);
        // Still one window after a different package, so the old view was removed when the new one
        // was added.
        assertEquals(List.of(overlay.overlayView), windows());
        assertEquals("com.chat", overlay.getLockedPackage());
    }

    @Test
    public void failingAddViewLeavesOverlayNotShowing() {
        // Every WindowManager call throws here, so addView fails. The test passes only if show()
        // absorbs the exception and leaves no locked package behind.
        WindowManager failing = (WindowManager) Proxy.newProxyInstance(
                WindowManager.class.getClassLoader(), new Class<?>[] {WindowManager.class},
                (proxy, method, args) -> {
                    throw new IllegalStateException("no overlay permission");
                });
        AppLockOverlay broken = new AppLockOverlay(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.WINDOW_SERVICE.equals(name) ? failing : super.getSystemService(name);
            }
        });

        broken.show(game, () -> { });

        assertFalse(broken.isShowing());
        assertNull(broken.getLockedPackage());
    }

    @Test
    public void askButtonDismissesThenRunsOnResume() {
        List<Boolean> showingDuringResume = new ArrayList<>();
        // The callback records isShowing at the moment it runs. A result of [false] proves the
        // overlay was dismissed first and that the callback ran exactly once.
        overlay.show(game, () -> showingDuringResume.add(overlay.isShowing()));

        card(3).performClick();

        assertEquals(List.of(false), showingDuringResume);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void homeButtonStartsHomeRunsAfterHomeActionAndDismisses() {
        AtomicInteger afterHome = new AtomicInteger();
        overlay.setAfterHomeAction(afterHome::incrementAndGet);
        overlay.show(game, () -> { });

        card(5).performClick();

        assertWentHome();
        assertEquals(1, afterHome.get());
    }

    @Test
    public void backKeyGoesHomeOnlyOnKeyUpAndOtherKeysPassOn() {
        overlay.show(game, () -> { });
        View root = overlay.overlayView;

        // A key that is not back and a back key-down must both pass through without starting an
        // activity.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(overlay.isShowing());
        assertNull(shadowOf(app).peekNextStartedActivity());

        // A back key-up must return true, meaning the overlay consumed it.
        assertTrue(root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertWentHome();
    }

    @Test
    public void dismissRemovesWindowAndCancelsTimerAndOverlayDismissesItselfAfterAutoDismissTime() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        overlay.show(game, () -> { });
        looper.idleFor(Duration.ofMinutes(2));

        // A second dismiss on an overlay that is already gone must leave no window and throw
        // nothing.
        overlay.dismiss();
        overlay.dismiss();
        assertFalse(overlay.isShowing());
        assertTrue(windows().isEmpty());

        // A timer left from the first show would take this overlay down one minute in.
        overlay.show(game, () -> { });
        // Advancing one millisecond short of AUTO_DISMISS_MS keeps the overlay up. One more
        // millisecond removes it, which pins the timeout exactly.
        looper.idleFor(Duration.ofMillis(AppLockOverlay.AUTO_DISMISS_MS - 1));
        assertTrue(overlay.isShowing());
        looper.idleFor(Duration.ofMillis(1));
        assertFalse(overlay.isShowing());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void avatarIsDownloadedCircleCroppedShownAndCached() throws Exception {
        String url = avatarUrl("/a.png");
        overlay.show(withAvatar("com.game", url), () -> { });
        awaitDownload(url);

        Bitmap avatar = icon(overlay.overlayView);
        // assertSame checks that the view shows the cached instance itself, not a decoded copy.
        assertSame(AppLockOverlay.avatarCache.get(url), avatar);
        // The 40×30 PNG becomes a square of dp(72) on each side.
        assertEquals(overlay.dp(72), avatar.getWidth());
        assertEquals(overlay.dp(72), avatar.getHeight());

        overlay.show(withAvatar("com.chat", url), () -> { });
        // This is checked right after show with no waiting, so a cached URL must be applied
        // synchronously. The download count of 1 confirms no second request.
        assertSame(avatar, icon(overlay.overlayView));
        assertEquals(1, downloads.get());
    }

    @Test
    public void failedDownloadKeepsPlaceholder() throws Exception {
        // /missing.png gets a 404, so nothing is cached that could be polled. A fixed 500 ms wait
        // stands in for awaitDownload.
        overlay.show(withAvatar("com.game", avatarUrl("/missing.png")), () -> { });
        Bitmap placeholder = icon(overlay.overlayView);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(placeholder, icon(overlay.overlayView));
        assertTrue(AppLockOverlay.avatarCache.isEmpty());
    }

    @Test
    public void avatarLandingAfterDismissIsDropped() throws Exception {
        String url = avatarUrl("/a.png");
        overlay.show(withAvatar("com.game", url), () -> { });
        View dismissed = overlay.overlayView;
        Bitmap placeholder = icon(dismissed);
        overlay.dismiss();
        awaitDownload(url);

        // The download still completes into the cache after dismiss, but the view that was already
        // removed keeps its placeholder.
        assertEquals(1, AppLockOverlay.avatarCache.size());
        assertSame(placeholder, icon(dismissed));
    }
}
