package io.elnenia;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

/**
 * Lays out and animates views[0] as background, views[1] as car and views[2] as lines. The array
 * needs at least three entries.
 */
public class RecorderControl implements SupportConfig {

    ImageView[]         views;
    Bitmap              background;

    private Context     context;
    private Animation   carAnimation;
    private Animation   roadAnimation;
    private int         width;
    private int         height;
    private float       heightToWidthRatio;

    private final float offsetDp = 30; // horizontal car offset in dp
    private final float carYRatio = 0.75f; // car Y position as a fraction of the height
    private final float centerX = 0.5f, centerY = 0.5f; // Line image is at the center

    RecorderControl(Context context, ImageView[] views, int left, int top, int right, int bottom) {
        this.context = context;
        // Sizes come from layout bounds. A zero width makes the float ratio infinite or NaN rather
        // than throwing.
        this.width = right - left;
        this.height = bottom - top;
        this.views = views;

        this.heightToWidthRatio = (float) height / (float) width;

        KarzUtils.logInfo("BG:top=" + top + " left=" + left + " width=" + width + " height=" + height + " heightToWidthRatio=" + heightToWidthRatio);

    }

    /**
     * Setups background of recorder, car, and lines image.
     */
    public void setupViews() {

        float  densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // Converts dp to pixels. For example, 30 dp at 480 dpi is 30 * 480 / 160 = 90 px.
        float offset = densityDpi * offsetDp / DisplayMetrics.DENSITY_DEFAULT;

        // The background is scaled to exactly the layout size, so it is placed at 0,0.
        background = KarzUtils.loadScaledBitmap(context, R.drawable.back, width, height);

        // Align Left upper corner
        views[0].setX (0);
        views[0].setY (0);

        // The car sits right of centre by the offset, at 75% of the height. For example, a height
        // of 800 puts it at y = 600.
        views[1].setX (centerX * width + offset );
        views[1].setY (carYRatio * height);
        // setX and setY place the view's top-left corner, so the lines' corner lands at the centre
        // point.
        views[2].setX (centerX * width);
        views[2].setY (centerY * height);

        views[0].setImageBitmap(background);
        views[1].setImageResource(R.drawable.car);
        views[2].setImageResource(R.drawable.lines);
    }

    /**
     * Start animation of car and lines using different parameters
     */
    public void startAnimations() {
        // Please not that in order to change speed of animation you should modify anim/car_animation.xml and anim/road_animation.xml

        carAnimation = AnimationUtils.loadAnimation(context, R.anim.car_animation);
        // Animations are loaded fresh on every start.
        roadAnimation = AnimationUtils.loadAnimation(context, R.anim.road_animation);

        views[1].startAnimation(carAnimation);
        views[2].startAnimation(roadAnimation);
    }

    /**
     * Stop car and lines animation
     */
    public void stopAnimations() {
        // Detaches both animations. startAnimations must be called again to restart them.
        views[1].setAnimation(null);
        views[2].setAnimation(null);
    }
}
