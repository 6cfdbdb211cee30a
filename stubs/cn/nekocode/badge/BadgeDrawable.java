// Stand-in for the Badge drawable library, which can't be had here (see README): a badge made by
// its Builder that draws a number (type 1), one text (type 2) or two texts side by side (type 8).
package cn.nekocode.badge;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

public class BadgeDrawable extends Drawable {

    private final Builder builder;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BadgeDrawable(Builder builder) {
        this.builder = builder;
        paint.setTextSize(12 * Resources.getSystem().getDisplayMetrics().scaledDensity);
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }

    private String firstText() {
        return builder.type == 1 ? String.valueOf(builder.number) : builder.text1;
    }

    private float textWidth(String text) {
        return paint.measureText(text);
    }

    @Override
    public int getIntrinsicWidth() {
        float width = builder.paddingLeft + textWidth(firstText()) + builder.paddingRight;
        if (builder.type == 8) width += builder.paddingCenter * 2 + textWidth(builder.text2);
        return (int) Math.ceil(Math.max(width, getIntrinsicHeight()));
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return (int) Math.ceil(builder.paddingTop + metrics.descent - metrics.ascent + builder.paddingBottom);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        float radius = rect.height() / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(builder.badgeColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        float baseline = rect.top + builder.paddingTop - paint.getFontMetrics().ascent;
        float firstWidth = builder.paddingLeft + textWidth(firstText()) + builder.paddingCenter;
        if (builder.type == 8) {
            // The second text stands on white inside the badge's coloured stroke.
            paint.setColor(0xFFFFFFFF);
            float inset = builder.strokeWidth;
            canvas.drawRect(rect.left + firstWidth, rect.top + inset, rect.right - inset, rect.bottom - inset, paint);
            paint.setColor(builder.badgeColor);
            canvas.drawText(builder.text2, rect.left + firstWidth + builder.paddingCenter, baseline, paint);
        }
        paint.setColor(0xFFFFFFFF);
        float left = builder.type == 8 ? rect.left + builder.paddingLeft
                : rect.centerX() - textWidth(firstText()) / 2;
        canvas.drawText(firstText(), left, baseline, paint);
    }

    /** The badge's own text under an ImageSpan of the badge, to be joined into a line of text. */
    public SpannableString toSpannable() {
        String text = builder.type == 8 ? builder.text1 + " " + builder.text2 : firstText();
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ImageSpan(this), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int type = 1;
        private int badgeColor = 0xFF000000;
        private int number;
        private String text1 = "";
        private String text2 = "";
        private int paddingLeft, paddingTop, paddingRight, paddingBottom, paddingCenter;
        private int strokeWidth;

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder badgeColor(int badgeColor) {
            this.badgeColor = badgeColor;
            return this;
        }

        public Builder number(int number) {
            this.number = number;
            return this;
        }

        public Builder text1(String text1) {
            this.text1 = text1;
            return this;
        }

        public Builder text2(String text2) {
            this.text2 = text2;
            return this;
        }

        public Builder padding(int left, int top, int right, int bottom, int center) {
            paddingLeft = left;
            paddingTop = top;
            paddingRight = right;
            paddingBottom = bottom;
            paddingCenter = center;
            return this;
        }

        public Builder strokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public BadgeDrawable build() {
            return new BadgeDrawable(this);
        }
    }
}
