/*
 * ImageView that wraps its image, and optionally its background, in a RoundedDrawable carrying the
 * view's corner radius, border width, border colors, oval flag and scale type. Each setter stores
 * its value in a field and pushes it into whichever drawables are wrapped, while applyParams
 * copies the full set whenever a drawable is wrapped. The framework ImageView is given FIT_XY for
 * every scale type except MATRIX, and the requested type is kept in a field and handed to the
 * drawables. Styled attributes are read by position from the styleable array.
 */
package com.pelrezo.gotya.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelrezo.gotyalite.R;

public class RoundedImageView extends ImageView {

    /**
     * The integer read from attribute position 0 indexes this array, so its order matters.
     */
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE};

    private int cornerRadius;
    private int borderWidth;
    private ColorStateList borderColors;
    private ScaleType scaleType;
    private Drawable imageDrawable;
    private Drawable backgroundDrawable;

    /**
     * When false, the background is stored and shown as passed in.
     */
    private boolean roundBackground = false;
    private boolean oval = false;

    public RoundedImageView(Context context) {
        super(context);
        cornerRadius = 0;
        borderWidth = 0;
        borderColors = ColorStateList.valueOf(0xFF000000);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);

        // Positions 0 to 5 are scale type, corner radius, border width, border color, round
        // background and oval; -1 marks a missing value.
        int index = a.getInt(0, -1);
        if (index >= 0) {
            setScaleType(SCALE_TYPES[index]);
        }

        cornerRadius = a.getDimensionPixelSize(1, -1);
        borderWidth = a.getDimensionPixelSize(2, -1);

        if (cornerRadius < 0) {
            cornerRadius = 0;
        }
        if (borderWidth < 0) {
            borderWidth = 0;
        }

        borderColors = a.getColorStateList(3);

        if (borderColors == null) {
            borderColors = ColorStateList.valueOf(0xFF000000);
        }

        roundBackground = a.getBoolean(4, false);
        oval = a.getBoolean(5, false);

        // The superclass constructor already passed any src drawable through setImageDrawable
        // before the fields above were read, so that drawable gets the real values now.
        if (imageDrawable instanceof RoundedDrawable) {
            applyParams((RoundedDrawable) imageDrawable);
        }

        if (roundBackground) {
            if (!(backgroundDrawable instanceof RoundedDrawable)) {
                // The background set during View construction was stored unwrapped because
                // roundBackground was still false; passing it through again wraps it now.
                setBackgroundDrawable(backgroundDrawable);
            }
            if (backgroundDrawable instanceof RoundedDrawable) {
                applyParams((RoundedDrawable) backgroundDrawable);
            }
        }

        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType == null) {
            throw new NullPointerException();
        }

        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;

            // Every type except MATRIX is reported to the framework as FIT_XY; the requested type
            // goes to the drawables.
            switch (scaleType) {
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:
                    super.setScaleType(ScaleType.FIT_XY);
                    break;
                default:
                    super.setScaleType(scaleType);
                    break;
            }

            if ((imageDrawable instanceof RoundedDrawable) && (((RoundedDrawable) imageDrawable).getScaleType() != scaleType)) {
                ((RoundedDrawable) imageDrawable).setScaleType(scaleType);
            }

            if ((backgroundDrawable instanceof RoundedDrawable) && (((RoundedDrawable) backgroundDrawable).getScaleType() != scaleType)) {
                ((RoundedDrawable) backgroundDrawable).setScaleType(scaleType);
            }

            setWillNotCacheDrawing(true);
            requestLayout();
            invalidate();
        }
    }

    @Override
    public ScaleType getScaleType() {
        // Returns the requested type, not the FIT_XY given to the superclass.
        return scaleType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            // fromDrawable gets the shape values but not the scale type, which applyParams then
            // sets along with the rest.
            imageDrawable = RoundedDrawable.fromDrawable(drawable, cornerRadius, borderWidth, borderColors, oval);
            applyParams((RoundedDrawable) imageDrawable);
        } else {
            imageDrawable = null;
        }
        super.setImageDrawable(imageDrawable);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            imageDrawable = new RoundedDrawable(bitmap, cornerRadius, borderWidth, borderColors, oval);
            applyParams((RoundedDrawable) imageDrawable);
        } else {
            imageDrawable = null;
        }
        super.setImageDrawable(imageDrawable);
    }

    @Override
    public void setBackground(Drawable drawable) {
        // Routes through setBackgroundDrawable so both background setters wrap the same way.
        this.setBackgroundDrawable(drawable);
    }

    private void applyParams(RoundedDrawable drawable) {
        drawable.setScaleType(scaleType);
        drawable.setCornerRadius((float) cornerRadius);
        drawable.setBorderWidth(borderWidth);
        drawable.setBorderColors(borderColors);
        drawable.setOval(oval);
    }

    @Deprecated
    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Wraps only while roundBackground is set; a null background is stored as null.
        if (roundBackground && background != null) {
            this.backgroundDrawable = RoundedDrawable.fromDrawable(background, cornerRadius, borderWidth, borderColors, oval);
            applyParams((RoundedDrawable) backgroundDrawable);
        } else {
            this.backgroundDrawable = background;
        }
        super.setBackgroundDrawable(backgroundDrawable);
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public int getBorder() {
        return borderWidth;
    }

    public int getBorderColor() {
        return borderColors.getDefaultColor();
    }

    public ColorStateList getBorderColors() {
        return borderColors;
    }

    public void setCornerRadius(int r) {
        if (cornerRadius != r) {
            cornerRadius = r;
            if (imageDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) imageDrawable).setCornerRadius((float) r);
            }
            // The background is updated only while roundBackground is set.
            if (roundBackground && backgroundDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) backgroundDrawable).setCornerRadius((float) r);
            }
        }
    }

    public void setBorderWidth(int w) {
        if (borderWidth != w) {
            borderWidth = w;
            if (imageDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) imageDrawable).setBorderWidth(w);
            }
            if (roundBackground && backgroundDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) backgroundDrawable).setBorderWidth(w);
            }
            invalidate();
        }
    }

    public void setBorderColor(int color) {
        setBorderColors(ColorStateList.valueOf(color));
    }

    public void setBorderColors(ColorStateList colors) {
        // A null argument counts as a change and leaves opaque black in the field; redraw is
        // needed only when a border is drawn.
        if (!borderColors.equals(colors)) {
            borderColors = (colors != null) ? colors : ColorStateList.valueOf(0xFF000000);
            if (imageDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) imageDrawable).setBorderColors(colors);
            }
            if (roundBackground && backgroundDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) backgroundDrawable).setBorderColors(colors);
            }
            if (borderWidth > 0) {
                invalidate();
            }
        }
    }

    public void setOval(boolean oval) {
        // No change check: the drawables are updated and the view redrawn on every call.
        this.oval = oval;
        if (imageDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) imageDrawable).setOval(oval);
        }
        if (roundBackground && backgroundDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) backgroundDrawable).setOval(oval);
        }

        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // The superclass loads the resource without going through the override, so the loaded
        // drawable is passed back through setImageDrawable to be wrapped.
        setImageDrawable(getDrawable());
    }

    public void setRoundBackground(boolean roundBackground) {
        if (this.roundBackground != roundBackground) {
            this.roundBackground = roundBackground;
            if (roundBackground) {
                // Turning rounding on reapplies the values to an existing wrapper, or wraps the
                // plain background.
                if (backgroundDrawable instanceof RoundedDrawable) {
                    applyParams((RoundedDrawable) backgroundDrawable);
                } else {
                    setBackgroundDrawable(backgroundDrawable);
                }
            } else {
                // Turning rounding off keeps the wrapper but flattens it to no border, square
                // corners and no oval.
                if (backgroundDrawable instanceof RoundedDrawable) {
                    ((RoundedDrawable)backgroundDrawable).setBorderWidth(0);
                    ((RoundedDrawable)backgroundDrawable).setCornerRadius(0.0F);
                    ((RoundedDrawable)backgroundDrawable).setOval(false);
                }
            }
            invalidate();
        }
    }
}
