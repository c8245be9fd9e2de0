/*
 * Provides shared styling for a native chat screen: one typeface cached in a static field, dp
 * conversion, rounded-drawable factories, button setup, and three custom views. Views take the
 * font and remove the default Button styling through text() and reset(), so text and buttons share
 * one look. ActionButton can draw a drawable sized to fit its box in place of its label.
 * VoiceFeedback draws a recording overlay from a 750-unit-wide design, scaled to the view width.
 * BadgeLabel centres its text by the glyph ink box.
 */
package com.unity3d.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public final class NativeChatStyle {
    /**
     * Loaded by font() on the first call and reused by every view afterwards.
     */
    private static Typeface font;

    public static final class ActionButton extends Button {
        /**
         * When non-null, this is drawn over the background in onDraw.
         */
        private Drawable artwork;
        /**
         * Icon edge in dp; onDraw converts it and caps it at the view's smaller side.
         */
        private float iconSize = 32.0f;
        private boolean fillArtworkBounds;
        /**
         * These are fractions of the width and height, not pixels: a left inset of 0.1 on a
         * 200px-wide button starts the artwork at 20px.
         */
        private final RectF artworkInsets = new RectF();

        public ActionButton(Context context, String label) {
            super(context);
            reset(this);
            text(this, 17.0f, INK);
            setText(label);
            // The content layer is null and the white rounded shape is only the ripple mask, so
            // the button is transparent until pressed, with the ripple clipped to 24dp corners.
            setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x22FF33A6),
                    null,
                    rounded(context, 0xFFFFFFFF, 24.0f, 0)));
        }

        /**
         * A drawable clears the label, but passing null does not restore it, so callers must set
         * the text again.
         */
        public void setArtwork(Drawable drawable, float size) {
            artwork = drawable;
            iconSize = size;
            if (drawable != null) {
                setText("");
            }
            invalidate();
        }

        public void setFillArtworkBounds(boolean fill) {
            if (fillArtworkBounds == fill) {
                return;
            }
            fillArtworkBounds = fill;
            invalidate();
        }

        public void setArtworkInsets(float left, float top, float right, float bottom) {
            if (artworkInsets.left == left && artworkInsets.top == top
                    && artworkInsets.right == right && artworkInsets.bottom == bottom) {
                return;
            }
            artworkInsets.set(left, top, right, bottom);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (artwork == null) {
                return;
            }
            // For example, 32dp at density 3 is 96px, but an 80x120 view caps it at 80.
            int reliableSize = Math.min(dp(getContext(), iconSize),
                    Math.min(getWidth(), getHeight()));
            // Width to height. A zero or negative intrinsic height (as with a plain colour
            // drawable) is treated as square.
            float aspectRatio = artwork.getIntrinsicHeight() > 0
                    ? (float) artwork.getIntrinsicWidth() / artwork.getIntrinsicHeight()
                    : 1.0f;
            // The longer side gets the full size. With size 80, a 100x50 artwork (ratio 2) draws
            // at 80x40, and a 50x100 artwork draws at 40x80.
            int drawWidth = aspectRatio >= 1.0f
                    ? reliableSize
                    : Math.round(reliableSize * aspectRatio);
            int drawHeight = aspectRatio >= 1.0f
                    ? Math.round(reliableSize / aspectRatio)
                    : reliableSize;
            int left = (getWidth() - drawWidth) / 2;
            int top = (getHeight() - drawHeight) / 2;
            // Fill mode ignores the aspect-fitted size and the centring computed above.
            if (fillArtworkBounds) {
                artwork.setBounds(
                        Math.round(getWidth() * artworkInsets.left),
                        Math.round(getHeight() * artworkInsets.top),
                        Math.round(getWidth() * (1.0f - artworkInsets.right)),
                        Math.round(getHeight() * (1.0f - artworkInsets.bottom)));
            } else {
                artwork.setBounds(left, top, left + drawWidth, top + drawHeight);
            }
            // Disabled takes precedence over pressed: alpha is 105 when disabled, 160 when
            // pressed, and 255 otherwise.
            artwork.setAlpha(isEnabled() ? (isPressed() ? 160 : 255) : 105);
            artwork.draw(canvas);
        }
    }

    /**
     * All positions in onDraw are design units multiplied by width / 750. This means one unit
     * equals 1.44px on a 1080px-wide view.
     */
    public static final class VoiceFeedback extends View {
        private static final float NORMAL_HALO_HEIGHT = 271.0f;
        private static final float BAR_WIDTH = 4.0f;
        private static final float BAR_GAP = 3.0f;
        /**
         * Peak height in design units for each bar; the array length (30) sets how many bars are
         * drawn.
         */
        private static final float[] PROFILE = { 8, 14, 16, 10, 16, 20, 16, 28, 26, 40, 34, 30, 44, 24, 38, 40, 24, 14, 16, 12, 15, 10, 8, 12, 22, 14, 26, 20, 14, 8 };
        /**
         * Null if the asset fails to load; onDraw then skips the halo.
         */
        private final Bitmap normalHalo;
        private final Bitmap cancelHalo;
        private final RectF haloBounds = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Smoothed amplitude in the range 0 to 1.
         */
        private float level;
        /**
         * Advances the sine wave by 0.24 per update, and only while animators are enabled.
         */
        private float phase;
        private boolean cancel;
        private boolean limit;

        public VoiceFeedback(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            normalHalo = loadHalo(context, "VoiceRecordingHalo.png");
            cancelHalo = loadHalo(context, "VoiceCancelHalo.png");
        }

        /**
         * Resets the flags, content description and redraw through update(), after zeroing the
         * smoothing state.
         */
        public void reset() {
            level = 0.0f;
            phase = 0.0f;
            update(0.0f, false, false);
        }

        public void update(float amplitude, boolean cancelling, boolean full) {
            // NaN and infinity become 0; other values are clamped, so 1.7 becomes 1 and -0.2
            // becomes 0.
            float target = !Float.isNaN(amplitude) && !Float.isInfinite(amplitude)
                    ? Math.max(0.0f, Math.min(1.0f, amplitude)) : 0.0f;
            // Rises fast and falls slowly: going from 0 toward target 1 gives 0.55, then 0.7975,
            // while dropping from 1 toward 0 gives 0.82. A full recording forces the bars to their
            // minimum.
            level = full ? 0.0f : level + (target - level) * (target > level ? 0.55f : 0.18f);
            // When system animations are turned off, the phase stays fixed and onDraw uses a
            // fraction of 1.
            if (animatorsEnabled()) {
                phase += 0.24f;
            }
            cancel = cancelling;
            limit = full;
            String hint = hint();
            CharSequence description = getContentDescription();
            // The description is replaced only when the hint text actually changes.
            if (!hint.contentEquals(description == null ? "" : description)) {
                setContentDescription(hint);
            }
            invalidate();
        }

        private static boolean animatorsEnabled() {
            return ValueAnimator.areAnimatorsEnabled();
        }

        private static Bitmap loadHalo(Context context, String name) {
            // try-with-resources closes the stream. A null result from decodeStream is handled the
            // same way as a missing file.
            try (InputStream input = context.getAssets().open("native_chat/" + name)) {
                return BitmapFactory.decodeStream(input);
            } catch (IOException failure) {
                Log.e("NativeAndroidChat", "Missing voice halo: " + name, failure);
                return null;
            }
        }

        /**
         * Cancelling takes precedence over the full state.
         */
        private String hint() {
            return cancel
                    ? "松手取消"
                    : limit ? "已录满 60 秒，松手发送" : "松手发送，上划取消";
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float scale = getWidth() / 750.0f;
            float bottom = getHeight();
            canvas.drawColor(0x40000000);
            // The halo spans the full width and is 271 units tall, anchored to the bottom edge,
            // for example about 390px at scale 1.44.
            haloBounds.set(0, bottom - NORMAL_HALO_HEIGHT * scale, getWidth(), bottom);
            Bitmap halo = cancel ? cancelHalo : normalHalo;
            if (halo != null) {
                canvas.drawBitmap(halo, null, haloBounds, paint);
            }

            paint.setColor(0xFFFFFFFF);
            boolean animate = animatorsEnabled();
            // The bars sit in a 223-unit strip centred horizontally. The last bar ends at 8 + 29×7
            // + 4 = 215 units.
            float left = (getWidth() - 223.0f * scale) / 2.0f;
            float centerY = bottom - 131.0f * scale;
            for (int i = 0; i < PROFILE.length; i++) {
                // The fraction swings between 0.44 and 1.0. Each bar is offset by 1.7 radians, so
                // neighbouring bars differ.
                float animatedFraction = animate ? 0.72f + 0.28f * (float) Math.sin(phase + i * 1.7) : 1.0f;
                // A bar is 4 units at level 0. A 40-unit bar at level 0.5 with fraction 1 is 4 +
                // 36×0.5 = 22 units.
                float animatedLevel = 4.0f + (PROFILE[i] - 4.0f) * level * animatedFraction;
                float barHeight = Math.round(animatedLevel * scale);
                // This value is the bar's left edge: bar i starts 8 + 7i units into the strip.
                float centerX = left + (8 + i * (BAR_WIDTH + BAR_GAP)) * scale;
                canvas.drawRoundRect(
                        centerX,
                        centerY - barHeight / 2,
                        centerX + BAR_WIDTH * scale,
                        centerY + barHeight / 2,
                        2 * scale,
                        2 * scale,
                        paint);
            }

            // The same paint is reused from the bars, so the text is drawn white.
            paint.setTypeface(font(getContext()));
            paint.setTextSize(24.0f * scale);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(hint(), getWidth() / 2.0f, bottom - 65.0f * scale - (metrics.ascent + metrics.descent) / 2.0f, paint);
        }
    }

    /** Centres the measured ink box so font side bearings do not shift the text. */
    public static final class BadgeLabel extends TextView {
        /**
         * Reused on every draw to hold the measured ink box.
         */
        private final Rect glyphBounds = new Rect();

        public BadgeLabel(Context context, String label) {
            super(context);
            text(this, 11.0f, 0xFFA84839);
            setText(label);
            setSingleLine(true);
            setPadding(0, 0, 0, 0);
        }

        /**
         * super is not called, so only the plain string is drawn; spans, gravity, padding and
         * ellipsizing are not applied.
         */
        @Override protected void onDraw(Canvas canvas) {
            String text = getText().toString();
            TextPaint paint = getPaint();
            paint.setColor(getCurrentTextColor());
            paint.getTextBounds(text, 0, text.length(), glyphBounds);
            int save = canvas.save();
            // Cancels the scroll offset on the canvas, so the text stays centred in the visible
            // box even if the TextView has scrolled.
            canvas.translate(getScrollX(), getScrollY());
            // For example, a 40px-wide view with ink 20px wide and left bearing 1 draws at x = 10
            // - 1 = 9.
            canvas.drawText(
                    text,
                    (getWidth() - glyphBounds.width()) * 0.5f - glyphBounds.left,
                    (getHeight() - glyphBounds.height()) * 0.5f - glyphBounds.top,
                    paint);
            canvas.restoreToCount(save);
        }
    }

    private NativeChatStyle() {
    }

    /**
     * For example, 14dp at density 2.75 is 38.5, which rounds to 39px.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static Typeface font(Context context) {
        // The context is used only on the first call.
        if (font == null) {
            try {
                font = Typeface.createFromAsset(context.getAssets(),
                        "native_chat/ResourceHanRoundedCN-Medium.ttf");
            } catch (RuntimeException ignored) {
                // The fallback is cached as well, so the asset load is not retried.
                font = Typeface.create("sans-serif", Typeface.NORMAL);
            }
        }
        return font;
    }

    /**
     * setTextSize with no unit treats size as sp. Turning off font padding keeps the line height
     * to the glyphs.
     */
    public static void text(TextView view, float size, int color) {
        view.setTypeface(font(view.getContext()));
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
    }

    /**
     * radius is in dp. stroke is a colour: 0 means no border, and any other value draws a fixed
     * 1dp border.
     */
    public static GradientDrawable rounded(Context context, int fill, float radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        if (stroke != 0) {
            drawable.setStroke(dp(context, 1.0f), stroke);
        }
        return drawable;
    }

    /**
     * A new drawable is created on each call, so callers never share gradient state.
     */
    public static Drawable pageBackground() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                0xFFFFE9F4,
                0xFFD4FBFA
        });
    }

    /**
     * The background's outline clips content to the rounded shape. The transparent foreground
     * draws only the border over that content. The border is at least 1px: at density 0.75, 0.5dp
     * rounds to 0 and is raised to 1.
     */
    public static void roundImage(View view, float radius, int stroke) {
        view.setBackground(rounded(view.getContext(), 0xFFFFF3FA, radius, 0));
        view.setClipToOutline(true);
        view.setPadding(0, 0, 0, 0);
        GradientDrawable mask = rounded(view.getContext(), Color.TRANSPARENT, radius, 0);
        if (stroke != 0) {
            mask.setStroke(Math.max(1, dp(view.getContext(), 0.5f)), stroke);
        }
        view.setForeground(mask);
    }

    public static Button pill(Context context, String label) {
        Button button = new Button(context);
        reset(button);
        text(button, 12.0f, INK);
        button.setText(label);
        // The padding is set after reset(), which would otherwise zero it.
        button.setPadding(dp(context, 14.0f), dp(context, 8.0f),
                dp(context, 14.0f), dp(context, 8.0f));
        ColorStateList ripple = ColorStateList.valueOf(0x22FF33A6);
        // The mask is null, so the ripple is bounded by the translucent bordered pill used as
        // content.
        button.setBackground(new RippleDrawable(ripple,
                rounded(context, 0xCCFFFFFF, 18.0f, 0x66FF33A6), null));
        return button;
    }

    /**
     * Removes the default Button minimum sizes, press elevation animation, shadow, background tint
     * and all-caps, so custom backgrounds and small sizes render as given. Both min setters are
     * needed because TextView and View keep separate minimums.
     */
    static void reset(Button button) {
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        button.setStateListAnimator(null);
        button.setElevation(0.0f);
        button.setBackgroundTintList(null);
        button.setGravity(Gravity.CENTER);
        button.setSoundEffectsEnabled(false);
    }

    /**
     * INK is the default text colour for ActionButton and pill().
     */
    public static final int INK = 0xFFAB4A37;
    public static final int MUTED = 0xFFA57D74;
    public static final int PINK = 0xFFFF33A6;
    public static final int LAVENDER = 0xFFEDD6FC;
    public static final int HEADER = 0xFFFFDDF7;
    public static final int OWN_BUBBLE = 0xFFFFD6DC;
    public static final int MENTION = 0xFFFFDDF7;
}
