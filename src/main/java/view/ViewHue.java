/*
 * Hue ring picker. onMeasure sizes a square from the width, centres it vertically and builds a
 * sweep-gradient stroke paint, and onDraw draws that ring. onTouchEvent maps the touch angle to a
 * colour on the same gradient and sends it to HueListener while the user drags, then saves the
 * last colour to AppSettings on release. paint, size and settings are set only in onMeasure, so
 * drawing and touch handling need a measure pass first.
 */
package view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import today.app.a.music.strobe.pro.R;
import today.app.musicstrobe.AppSettings;

public class ViewHue extends RelativeLayout {

    private static final String logTag = ViewHue.class.getSimpleName() + ": ";
    /**
     * Seven stops make six equal segments around the circle, and the first and last stops match so
     * the colour wraps without a seam.
     */
    private final int[] hueColors = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
    private HueListener hueListener;
    private int selectedColor;
    private int size;
    private int offsetY;
    private float centerSize;
    private int ringDiameter;
    private AppSettings settings;
    private Paint paint;

    public ViewHue( final Context context ) {
        this( context, null );
    }

    public ViewHue( final Context context, final AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    @SuppressLint("NewApi")
    public ViewHue( final Context context, final AttributeSet attrs, final int defStyle ) {
        super( context, attrs, defStyle );
        if ( isInEditMode() ) return;
        setWillNotDraw( false );

       // In edit mode the constructor returns before this line, which leaves centerSize at 0.
       centerSize = (int) context.getResources().getDimension(R.dimen.b_center_size);
    }

    private static int interpolate( final int start, final int end, final float amount) {
        // Rounds to the nearest int: 255 to 0 at 0.5 gives 255 + round(-127.5) = 128.
        return start + Math.round(amount * (end - start));
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Pulling the radius in by half the stroke keeps the ring's outer edge inside the square.
        float r = size / 2 - paint.getStrokeWidth() * 0.5f;
        canvas.translate(size / 2, size / 2);
        canvas.drawCircle(0, offsetY, r, paint);

    }

    @Override
    protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec ) {
        this.size = MeasureSpec.getSize( widthMeasureSpec );
        // Half of the extra height: width 600 and height 800 give offsetY 100, which centres the
        // circle in the taller view.
        this.offsetY = (MeasureSpec.getSize(heightMeasureSpec) - size) / 2;

        setMeasuredDimension(size, size);
        super .onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ring width is what remains after the centre button and a 12 px margin: size 600 and
        // centerSize 200 give 388, drawn with a 194 px stroke.
        ringDiameter = (int) (size - centerSize - 12.0f );

        // The gradient is centred at (0, offsetY) to match the translated canvas in onDraw.
        SweepGradient gradient = new SweepGradient(0, offsetY, hueColors, null);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(gradient);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth( ringDiameter / 2);
        settings = AppSettings.get();

    }

    @Override
    public boolean onTouchEvent( final MotionEvent event ) {

        if ( isEnabled() ) {

            float x = event.getX() - (size / 2);
            // Converts to coordinates relative to the ring centre, the same point onDraw uses.
            float y = event.getY() - (size / 2) - offsetY;

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Subtracting 20 lets presses up to 20 px beyond the half size still count as
                    // on the ring.
                    double radius = Math.sqrt(x * x + y * y) - 20;
                    if ( radius > size / 2 ) {
                        if ( hueListener != null ) {
                            hueListener.onOutsideTouch();
                            return true;
                        }
                        // With no listener, an outside press picks nothing, and the method still
                        // returns true.
                        break;
                    }

                // An accepted press falls through to here, so a single tap also picks a colour.
                case MotionEvent.ACTION_MOVE:

                    // Dividing by 2π gives a fraction of a turn in (-0.5, 0.5], and negatives get
                    // 1 added: a touch straight below the centre gives π/2, so 0.25.
                    float angle = (float) Math.atan2(y, x) / 6.283185F;

                    if (angle < 0) {
                        angle += 1 ;
                    }
                    selectedColor = colorForPosition(angle);

                    if ( hueListener != null ) hueListener.onHueChanged(  selectedColor );

                    break;

                case MotionEvent.ACTION_UP:

                    // 0 is no ring colour: no hue was picked since the last release
                    if ( selectedColor != 0 ) settings.saveColor(selectedColor);
                    selectedColor = 0;
                    break;
            }

            return true;
        }
        else return super.onTouchEvent(event);
    }

    private int colorForPosition( final float position ) {
        // Clamping keeps i + 1 inside the array.
        if ( position <= 0  ) return hueColors[ 0 ];
        else if ( position >= 1  ) return hueColors[ hueColors.length - 1 ];

        // here we know that pos is > 0 and < 1
        float scaled = position * (hueColors.length - 1);
        // For 0.25: scaled is 1.5, so i = 1 and p = 0.5, which blends 0xFFFF00FF and 0xFF0000FF
        // into 0xFF8000FF.
        int i = (int) scaled;
        float p = scaled - i;
        int color0 = hueColors[i];
        int color1 = hueColors[i + 1];
        int a0 = Color.alpha(color0);
        int r0 = Color.red(color0);
        int g0 = Color.green(color0);
        int b0 = Color.blue(color0);

        int a1 = Color.alpha(color1);
        int r1 = Color.red(color1);
        int g1 = Color.green(color1);
        int b1 = Color.blue(color1);

        int a = interpolate(a0, a1, p);
        int r = interpolate(r0, r1, p);
        int g = interpolate(g0, g1, p);
        int b = interpolate(b0, b1, p);
        return Color.argb(a, r, g, b);
    }

    public void setHueListener(final HueListener listener) {
        hueListener = listener;
    }

    public interface HueListener {

        void onHueChanged(int color);

        void onOutsideTouch();
    }
}
