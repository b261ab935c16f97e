package com.branevia.mobile.transit.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;

/**
 * Represents a drawable shape used to draw rectangles with rounded corners
 * or any other kind of polygon.
 */
public class BackgroundShape extends Drawable {

    private static final String TAG = "BackgroundShape";

    /**
     * Passed as cornerRadius. draw replaces it with half the shorter side, so 80 by 40 bounds give
     * a radius of 20.
     */
    public static final int MAKE_CIRCLE = -1;

    private boolean hasTwoLayers;
    private boolean hasDefinedDimension;

    private Paint frontPainter;
    private Paint backPainter;

    private RectF paddingFront;
    private RectF paddingBack;

    private Shape shape;
    private ShapeDrawable artist;
    private ShapeDrawable strokeArtist;
    private boolean hasShape;

    /**
     * Once draw resolves a -1 radius, the result is stored here. Later draws keep it even if the
     * bounds change size.
     */
    private int radius;
    private int width;
    private int height;

    /**
     * Constructs and returns a {@link BackgroundShape} drawable drawing a
     * rectangle with sharp corners.
     * @param backgroundColor the drawable fill color
     */
    public BackgroundShape(int backgroundColor) {
        init(null, -1, -1, backgroundColor, new RectF(0, 0, 0, 0), 0, null, 0);
    }

    /**
     * Constructs and returns a {@link BackgroundShape} drawable.
     * @param toDraw the shape to be drawn, it can match a simple square or any
     *               other polygon
     * @param backgroundColor the drawable fill color
     */
    public BackgroundShape(Shape toDraw, int backgroundColor) {
        init(toDraw, -1, -1, backgroundColor, new RectF(0, 0, 0, 0), 0, null, 0);
    }

    /**
     * Constructs and returns a {@link BackgroundShape} drawable.
     * @param toDraw the shape to be drawn, it can match a simple square or any
     *               other polygon
     * @param backgroundColor the drawable fill color
     * @param strokeColor the shape stroke color
     * @param strokeWidth the shape stroke width
     */
    public BackgroundShape(Shape toDraw, int backgroundColor, int strokeColor,
                           int strokeWidth) {
        // The stroke color becomes the back layer filling the whole area, and the fill becomes the
        // front layer inset by strokeWidth on every side. With width 2 on 100 by 40 bounds the
        // fill covers 2 to 98 across and 2 to 38 down.
        init(toDraw, -1, -1,
                strokeColor, new RectF(0, 0, 0, 0), backgroundColor,
                new RectF(strokeWidth, strokeWidth,
                        strokeWidth, strokeWidth), 0);
    }

    /**
     * Constructs and returns a {@link BackgroundShape} drawable drawing a
     * rounded rectangle with the specificied corner radius.
     * @param backgroundColor the drawable fill color
     * @param cornerRadius the rect corner radius, if -1 a circle is returned
     */
    public BackgroundShape(int backgroundColor, int cornerRadius) {
        init(null, -1, -1,
                backgroundColor, new RectF(0, 0, 0, 0), 0, null,
                cornerRadius);
    }

    /**
     * Constructs and returns a {@link BackgroundShape} drawable drawing a
     * rounded rectangle with the specificied corner radius.
     * @param width the drawable width
     * @param height the drawable height
     * @param backgroundColor the drawable fill color
     * @param cornerRadius the rect corner radius, if -1 a circle is returned
     */
    public BackgroundShape(int width, int height,
                           int backgroundColor, int cornerRadius) {
        init(null, width, height,
                backgroundColor, new RectF(0, 0, 0, 0), 0, null,
                cornerRadius);
    }

    /**
     * Constructs and returns a {@link BackgroundShape} drawable drawing a
     * rectangle with sharp corners.
     * @param backgroundColor the drawable fill color
     * @param strokeColor the shape stroke color
     * @param strokeWidth the shape stroke width
     */
    public BackgroundShape(int backgroundColor, int strokeColor,
                           int strokeWidth, boolean drawStroke) {
        if(drawStroke) {
            init(null, -1, -1,
                    strokeColor, new RectF(0, 0, 0, 0), backgroundColor,
                    new RectF(strokeWidth, strokeWidth,
                            strokeWidth, strokeWidth), 0);
        } else {
            init(null, -1, -1,
                    backgroundColor, new RectF(0, 0, 0, 0), 0, null,
                    0);
        }
    }

    /**
     * Constructs and returns a {@link BackgroundShape} drawable drawing a
     * rounded rectangle with the specificied corner radius.
     * @param backgroundColor the drawable fill color
     * @param strokeColor the shape stroke color
     * @param strokeWidth the shape stroke width
     * @param cornerRadius the corner radius, if -1 a circle is drawn
     */
    public BackgroundShape(int backgroundColor, int strokeColor,
                           int strokeWidth, int cornerRadius, boolean drawStroke) {
        if(drawStroke) {
            init(null, -1, -1,
                    strokeColor, new RectF(0, 0, 0, 0), backgroundColor,
                    new RectF(strokeWidth, strokeWidth,
                            strokeWidth, strokeWidth), cornerRadius);
        } else {
            init(null, -1, -1,
                    backgroundColor, new RectF(0, 0, 0, 0), 0, null,
                    cornerRadius);
        }
    }

    /**
     * Constructs and returns a {@link BackgroundShape} drawable with the
     * specified color and corner radius.
     * @param backgroundColor the drawable fill color
     * @param cornerRadius the corner radius, if -1 a circle is drawn
     */
    public BackgroundShape(int backgroundColor, RectF backgroundPadding,
                           int frontColor, RectF frontPadding,
                           int cornerRadius) {
        init(null, -1, -1,
                backgroundColor, backgroundPadding==null? new RectF(0, 0, 0, 0): backgroundPadding,
                frontColor, frontPadding==null? new RectF(0, 0, 0, 0): frontPadding,
                cornerRadius);
    }

    /**
     * Constructs and returns a BackgroundShape drawable with the specified
     * color and corner radius.
     * @param width the drawable width
     * @param height the drawable height
     * @param backgroundColor the drawable fill color
     * @param cornerRadius the corner radius, if -1 a circle is drawn
     */
    public BackgroundShape(int width, int height,
                           int backgroundColor, RectF backgroundPadding,
                           int frontColor, RectF frontPadding,
                           int cornerRadius) {
        // Unlike the previous constructor, null paddings are not replaced here. A null
        // frontPadding drops the front layer, and backgroundPadding must not be null because draw
        // reads it.
        init(null, width, height, backgroundColor, backgroundPadding,
                frontColor, frontPadding, cornerRadius);
    }

    /**
     * Sets up the back and front painters and, when a shape is given, the
     * drawables that render it. A front layer is drawn only when
     * paddingFront is not null.
     */
    public void init(Shape toDraw, int width, int height, int backColor,
                     RectF paddingBack, int frontColor, RectF paddingFront,
                     int cornerRadius) {


        // The fixed size is used only when both values are positive. Otherwise draw takes the size
        // from the current bounds each time.
        if(width > 0 && height > 0) {
            this.width = width;
            this.height = height;
            hasDefinedDimension = true;
        } else {
            hasDefinedDimension = false;
        }
        backPainter = new Paint();
        backPainter.setStyle(Paint.Style.FILL);
        backPainter.setStrokeWidth(0);
        backPainter.setColor(backColor);
        backPainter.setAntiAlias(true);

        frontPainter = new Paint();
        frontPainter.setStyle(Paint.Style.FILL);
        frontPainter.setColor(frontColor);
        frontPainter.setStrokeWidth(0);
        frontPainter.setAntiAlias(true);

        this.paddingFront = paddingFront;
        this.paddingBack = paddingBack;

        // A non-null front padding is what turns on the second layer, whatever frontColor is.
        hasTwoLayers = paddingFront != null;
        // With a shape, cornerRadius is still stored but only the rounded rectangle path uses it.
        if(toDraw == null) {
            hasShape = false;
        } else {

            if(hasTwoLayers) {
                shape = toDraw;
                artist = new ShapeDrawable(shape);
                strokeArtist = new ShapeDrawable(shape);

                // Paint.set copies the settings, so later setAlpha or setColorFilter calls on the
                // painters do not reach these shape drawables.
                artist.getPaint().set(frontPainter);
                strokeArtist.getPaint().set(backPainter);
            } else {
                shape = toDraw;
                artist = new ShapeDrawable(shape);
                artist.getPaint().set(backPainter);
            }
            hasShape = true;
        }

        this.radius = cornerRadius;
    }

    @Override
    public void draw(Canvas canvas) {
        // Rectangles are measured from the canvas origin, using only the width and height of the
        // bounds, not their left and top.
        int w = this.getBounds().width();
        int h = this.getBounds().height();

        if(hasShape) {
            if(hasTwoLayers) {

                if (hasDefinedDimension) {
                    artist.setBounds((int) paddingFront.left, (int) paddingFront.top,
                            (int) (width - paddingFront.right), (int) (height - paddingFront.bottom));

                    strokeArtist.setBounds((int) paddingBack.left, (int) paddingBack.top,
                            (int) (width - paddingBack.right), (int) (height - paddingBack.bottom));
                } else {
                    artist.setBounds((int) paddingFront.left, (int) paddingFront.top,
                            (int) (w - paddingFront.right), (int) (h - paddingFront.bottom));

                    strokeArtist.setBounds((int) paddingBack.left, (int) paddingBack.top,
                            (int) (w - paddingBack.right), (int) (h - paddingBack.bottom));
                }

                // The back layer is drawn first so the front covers it, leaving only the margin
                // between the two paddings visible.
                strokeArtist.draw(canvas);
                artist.draw(canvas);
            } else {
                if (hasDefinedDimension) {
                    artist.setBounds((int) paddingBack.left, (int) paddingBack.top,
                            (int) (width - paddingBack.right), (int) (height - paddingBack.bottom));
                } else {
                    artist.setBounds((int) paddingBack.left, (int) paddingBack.top,
                            (int) (w - paddingBack.right), (int) (h - paddingBack.bottom));
                }

                artist.draw(canvas);
            }
        } else {
            if(hasTwoLayers) {
                RectF coordFront, coordBack;
                if(hasDefinedDimension) {
                    coordFront = new RectF(paddingFront.left, paddingFront.top, width - paddingFront.right, height - paddingFront.bottom);
                    coordBack = new RectF(paddingBack.left, paddingBack.top, width - paddingBack.right, height - paddingBack.bottom);

                    // Halving is integer division, so a shorter side of 41 gives a radius of 20.
                    radius = (radius == MAKE_CIRCLE)? (width < height)? width/2: height/2: radius;
                } else {
                    coordFront = new RectF(paddingFront.left, paddingFront.top, w - paddingFront.right, h - paddingFront.bottom);
                    coordBack = new RectF(paddingBack.left, paddingBack.top, w - paddingBack.right, h - paddingBack.bottom);

                    radius = (radius == MAKE_CIRCLE)? (w < h)? w/2: h/2: radius;
                }

                canvas.drawRoundRect(coordBack, radius, radius, backPainter);
                canvas.drawRoundRect(coordFront, radius, radius, frontPainter);
            } else {
                RectF coordBack;
                if(hasDefinedDimension) {
                    coordBack = new RectF(paddingBack.left, paddingBack.top, width - paddingBack.right, height - paddingBack.bottom);

                    radius = (radius == MAKE_CIRCLE)? (width < height)? width/2: height/2: radius;
                } else {
                    coordBack = new RectF(paddingBack.left, paddingBack.top, w - paddingBack.right, h - paddingBack.bottom);

                    radius = (radius == MAKE_CIRCLE)? (w < h)? w/2: h/2: radius;
                }

                canvas.drawRoundRect(coordBack, radius, radius, backPainter);
            }
        }
    }

    /**
     * Constructs and returns a {@link BackgroundShape} drawable with a white
     * card over a shadow shifted to the bottom right.
     * @param context the application context
     */
    public static BackgroundShape cardBack(Context context) {
        int frontColor = Color.WHITE;
        int backColor = IFToolBox.getColor(context, R.color.info_first_card_shadow);
        int xShadow = IFToolBox.getPX(context, 2);
        int yShadow = IFToolBox.getPX(context, 2);

        // The shadow is inset by the offsets at left and top, and the white front by the same
        // amounts at right and bottom. The shadow therefore shows as a strip along the bottom and
        // right edges.
        RectF shadow = new RectF(xShadow, yShadow, 0, 0);
        RectF front = new RectF(0, 0, xShadow, yShadow);

        return new BackgroundShape(backColor, shadow, frontColor, front, 0);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the colors are.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Values from 0 (transparent) to 255 (opaque) are applied.
        if (alpha >= 0 && alpha <= 255) {
            frontPainter.setAlpha(alpha);
            backPainter.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The filter reaches only the painters, which the rounded rectangle path uses directly.
        frontPainter.setColorFilter(cf);
        backPainter.setColorFilter(cf);
    }

}
