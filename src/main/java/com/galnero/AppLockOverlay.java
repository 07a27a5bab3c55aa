/*
 * Shows a full-screen window over other apps while a locked package is in front, built entirely
 * from code-made views: a dark backdrop and a rounded card with an avatar, title, subtitle and two
 * buttons. show() removes any earlier overlay, adds the new window, arms a three-minute
 * auto-dismiss on the main looper and starts avatar loading. dismiss() cancels that timer, removes
 * the window and clears the state fields. The avatar starts as an initial-letter placeholder and
 * is swapped for a cached or freshly downloaded image. Timer and avatar callbacks run on the main
 * looper, and the instance fields are not synchronized.
 */
package com.galnero;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 「有人锁了它」全屏遮罩的生成与显示。
 *
 * 视觉只用代码画：全屏深色 + 一张圆角卡片 + 两个按钮。
 * 头像可选：有头像 URL 才拉；拉不到就拿名字首字母画个占位圆，
 * 不影响遮罩出现。
 *
 * 头像下载另起线程，回调写视图前回主线程。
 */
public final class AppLockOverlay {

    /** 保底自动退场：3 分钟后自己撤掉。 */
    public static final long AUTO_DISMISS_MS = 3 * 60 * 1000L;

    /** 头像按 URL 缓存，超过 16 个就清空。 */
    public static final Map<String, Bitmap> avatarCache = new HashMap<>();

    public final Context context;
    /**
     * May be null if the service lookup returns nothing; show() and dismiss() both check it.
     */
    public final WindowManager windowManager;
    /**
     * Bound to the main looper, so the auto-dismiss timer and avatar updates run on the UI thread
     * whichever thread scheduled them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Root view currently attached to the window manager, or null; setAvatarBitmap() also compares
     * against it to drop stale avatar results.
     */
    public View overlayView;
    /** 当前盖着的是哪个被锁包——同包前台的重复触发直接忽略。 */
    public String lockedPackage;
    /**
     * Run by goHome() after the home screen is launched and before dismiss(); its exceptions are
     * swallowed.
     */
    public Runnable afterHomeAction;
    /**
     * Holds the exact Runnable instance that was posted, because removeCallbacks only cancels that
     * same instance; each show() creates a new one.
     */
    public Runnable dismissTask;

    public AppLockOverlay(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** 显示遮罩。已经盖着同一个包 → 不重复盖。显示失败只记日志。 */
    public void show(AppLockStore.LockEntry entry, Runnable onResume) {
        // Without a window service nothing can be added, so the call is a no-op.
        if (windowManager == null) return;
        // Skips only when a view is attached and the package matches; a different package falls
        // through and replaces the current overlay.
        if (overlayView != null && entry.packageName.equals(lockedPackage)) return;
        // Removes the previous overlay and cancels its timer first; for example, an overlay for A
        // followed by show() for B removes A, then adds B.
        dismiss();

        try {
            View view = buildOverlayView(entry, onResume);
            // Full-screen window using TYPE_APPLICATION_OVERLAY on API 26 and later and TYPE_PHONE
            // below that. Without FLAG_NOT_FOCUSABLE the window can take focus, which lets the
            // root receive the back key. addView throws without draw-over-apps permission, and the
            // catch below handles that.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER;
            windowManager.addView(view, params);
            // State is set only after addView succeeds, so isShowing() never reports a window that
            // failed to attach.
            overlayView = view;
            lockedPackage = entry.packageName;
            dismissTask = this::dismiss;
            mainHandler.postDelayed(dismissTask, AUTO_DISMISS_MS);
            // Started after overlayView is set, so the identity check in setAvatarBitmap() matches
            // this view.
            loadAvatar(entry.agentAvatar, view);
        } catch (Exception error) {
            // dismiss() has already run, so nothing is left attached; only the fields need
            // resetting.
            overlayView = null;
            lockedPackage = null;
            Log.w("SimAppLock", "遮罩加不上去: pkg=" + entry.packageName, error);
        }
    }

    /** 回桌面后额外执行的动作（可为 null）。 */
    public void setAfterHomeAction(Runnable action) {
        afterHomeAction = action;
    }

    /**
     * Can be called repeatedly; when nothing is shown it only clears the fields.
     */
    public void dismiss() {
        if (dismissTask != null) {
            // Cancels the pending auto-dismiss so a stale timer cannot later remove a newer
            // overlay.
            mainHandler.removeCallbacks(dismissTask);
            dismissTask = null;
        }
        if (overlayView != null && windowManager != null) {
            try {
                // removeView throws if the view is already detached; that case is ignored.
                windowManager.removeView(overlayView);
            } catch (Exception ignored) {
                // 已经不在窗口树里了。
            }
        }
        overlayView = null;
        lockedPackage = null;
    }

    public boolean isShowing() {
        return overlayView != null;
    }

    public String getLockedPackage() {
        return lockedPackage;
    }

    @SuppressLint("SetTextI18n")
    public View buildOverlayView(AppLockStore.LockEntry entry, Runnable onResume) {
        // 拦 back 键：抬起时回桌面并吞掉事件。
        FrameLayout root = new FrameLayout(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Only the key-up of back triggers goHome(); the key-down still goes to default
                // dispatch.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    // 收本次 back：别让它穿到下层被锁的前台里。
                    goHome();
                    return true;
                }
                // 其它键照常分发。
                return super.dispatchKeyEvent(event);
            }
        };
        root.setBackgroundColor(0xFF141018);
        // Setting a listener makes the root clickable, so taps outside the card are consumed here.
        root.setOnClickListener(v -> { /* 吞点击：不让触摸穿到下面的应用 */ });

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(28), dp(32), dp(28), dp(24));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFF211C29);
        cardBg.setCornerRadius(dp(24));
        card.setBackground(cardBg);
        // The card is a fixed 300 dp wide and centered; its height follows its content.
        card.setLayoutParams(new FrameLayout.LayoutParams(
                dp(300), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ImageView avatar = new ImageView(context);
        // The id lets setAvatarBitmap() find this view later to replace the placeholder.
        avatar.setId(LOCK_ICON_ID);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(72), dp(72));
        avatarParams.bottomMargin = dp(16);
        avatar.setLayoutParams(avatarParams);
        avatar.setImageBitmap(createPlaceholderAvatar(entry.agentName));
        card.addView(avatar);

        TextView title = new TextView(context);
        title.setText(entry.appName + " 被锁上了");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        TextView sub = new TextView(context);
        sub.setText("是 " + entry.agentName + " 锁的。想用的话，去问问 ta 吧。");
        sub.setTextColor(0xFFB4AEC2);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sub.setGravity(Gravity.CENTER);
        sub.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subParams.topMargin = dp(10);
        subParams.bottomMargin = dp(26);
        sub.setLayoutParams(subParams);
        card.addView(sub);

        // Removes the overlay before running onResume, so the callback sees no overlay and may
        // call show() again. onResume must be non-null, or the click throws.
        card.addView(createButton("去求 ta", 0xFFFF5D8F, 0xFFFFFFFF,
                () -> {
                    dismiss();
                    onResume.run();
                }));

        View spacer = new View(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(1, dp(10)));
        card.addView(spacer);

        card.addView(createButton("回桌面", 0x1FFFFFFF, 0xFFB4AEC2,
                () -> goHome()));

        root.addView(card);
        return root;
    }

    /**
     * A corner radius of 22 dp on a 44 dp tall button equals half its height, which gives fully
     * rounded ends.
     */
    public TextView createButton(String text, int color, int textColor, Runnable onClick) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(22));
        button.setBackground(bg);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        button.setOnClickListener(v -> onClick.run());
        return button;
    }

    /**
     * Steps run in order: launch home, run afterHomeAction, dismiss. Each step's failure is
     * isolated from the others.
     */
    public void goHome() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is required when starting an activity from a non-Activity context such as a
            // service.
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(home);
        } catch (Exception ignored) {
            // 回不了桌面就忽略。
        }
        if (afterHomeAction != null) {
            try {
                afterHomeAction.run();
            } catch (Exception ignored) {
            }
        }
        // Dismissed last, so the overlay stays up until the home launch has been requested.
        dismiss();
    }

    // ── 头像 ──

    /** 名字首字母占位圆——没网或没头像 URL 时的兜底。 */
    public Bitmap createPlaceholderAvatar(String agentName) {
        // Uses the same 72 dp as the avatar view; at density 2 this is 144 px square.
        int size = dp(72);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF3A2F45);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        // The first character of the trimmed name; a null or blank name shows "?".
        String initial = agentName != null && !agentName.trim().isEmpty()
                ? agentName.trim().substring(0, 1) : "?";
        paint.setColor(0xFFFF8FB4);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centers the glyph vertically: baseline = center − (ascent + descent) / 2, where ascent
        // is negative. For example, ascent −50 and descent 13 give 72 + 18.5 = 90.5.
        canvas.drawText(initial, radius, radius - (fm.ascent + fm.descent) / 2f, paint);
        return bitmap;
    }

    public void loadAvatar(String url, View cardView) {
        // With no URL the placeholder stays.
        if (url == null || url.trim().isEmpty()) return;
        Bitmap cached;
        // Locked because download threads write to the same static map.
        synchronized (avatarCache) {
            cached = avatarCache.get(url);
        }
        if (cached != null) {
            setAvatarBitmap(cardView, cached);
            return;
        }
        // One thread per cache miss; concurrent misses for the same URL each download separately.
        new Thread(() -> {
            Bitmap bitmap = downloadBitmap(url.trim());
            if (bitmap == null) return;
            synchronized (avatarCache) {
                // The size check runs before put, so the map can reach 17 entries; the next miss
                // then clears it and leaves 1.
                if (avatarCache.size() > 16) avatarCache.clear();
                avatarCache.put(url, bitmap);
            }
            // View changes must happen on the UI thread, so the result is posted to the main
            // looper.
            mainHandler.post(() -> setAvatarBitmap(cardView, bitmap));
        }).start();
    }

    public void setAvatarBitmap(View cardView, Bitmap bitmap) {
        // Identity check: if the overlay was dismissed or replaced while downloading, the bitmap
        // is dropped.
        if (overlayView != cardView) return; // 遮罩已关/已换，头像过期了
        View avatarView = cardView.findViewById(LOCK_ICON_ID);
        if (avatarView instanceof ImageView) {
            ((ImageView) avatarView).setImageBitmap(bitmap);
        }
    }

    /** 下载并裁圆；按 2 倍采样降低内存。 */
    public Bitmap downloadBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Six seconds each for connect and for read; a timeout throws and yields null.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            try (InputStream in = conn.getInputStream()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves each dimension, so a 400×400 image decodes to 200×200,
                // a quarter of the pixels.
                options.inSampleSize = 2;
                Bitmap raw = BitmapFactory.decodeStream(in, null, options);
                if (raw == null) return null;
                return circleCrop(raw, dp(72));
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            // Runs on success, on null and on exception alike.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Stretches the source to size×size without keeping the aspect ratio. Drawing a circle with
     * the clamped shader leaves the corners transparent.
     */
    public Bitmap circleCrop(Bitmap source, int size) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, size, size, true);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return output;
    }

    public int dp(int value) {
        // Converts dp to px with rounding; at density 2.75, 72 dp becomes 198 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static final int LOCK_ICON_ID = R.id.sim_app_lock_overlay_icon;
}
