/*
 * Draws a circular colour swatch. updateDrawable builds a fixed-size oval filled with the current
 * colour, adding a dark stroke while the button is active. For colour value 1 it instead layers a
 * transparent ring over a random-colour icon. setColor and setActive redraw at once, while
 * setCenter and setFix only set flags that later calls read.
 */
package view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import today.app.a.music.strobe.pro.R;

public class ColorButton extends AppCompatImageView {

    private static final String logTag = ColorButton.class.getSimpleName() + ": ";

    private int color;
    private boolean active;
    private boolean fixed;
    private boolean center;

    public ColorButton(final Context context) {
        this(context, null);
    }

    public ColorButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Starts inactive, not fixed and not centred, with the primary colour; nothing is drawn until
     * setColor or setActive runs.
     */
    public ColorButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        color = getResources().getColor(R.color.colorPrimary);
        active = false;
        fixed = false;
        center = false;
    }

    private void updateDrawable( ) {
        final GradientDrawable shape = new GradientDrawable();
        shape.setShape( GradientDrawable.OVAL );
        shape.setColor(Color.TRANSPARENT);
        // Both sides use the same dimension, so the oval is a circle.
        shape.setSize((int) getResources().getDimension(R.dimen.fix_b_color_height), (int) getResources().getDimension(R.dimen.fix_b_color_height));

        if ( active ) shape.setStroke((int) getResources().getDimension(R.dimen.b_color_stroke), getResources().getColor(R.color.textColorDark));

        if ( color == 1 ) { // Random - have multi colors
            // center chooses which random icon sits under the shape, and the shape's transparent
            // fill lets that icon show through the ring.
            final int res = center ? R.drawable.ic_center_random : R.drawable.ic_fix_random;
            final LayerDrawable multi = new LayerDrawable(new Drawable[] { getResources().getDrawable(res), shape });
            setImageDrawable(multi);
        }
        else {
            shape.setColor(color);
            setImageDrawable(shape);
        }
    }

    public void setActive( final boolean active ) {
        this.active = active;
        updateDrawable();
    }

    /**
     * Takes effect only at the next setColor or setActive, so set it before those.
     */
    public void setCenter( final boolean center ) {
        this.center = center;
    }

    public void setColor( final int color ) {
        // While fixed, colour changes are dropped, but setActive still redraws with the kept
        // colour.
        if( fixed ) return;
        this.color = color;
        updateDrawable();
    }

    public void setFix( final boolean fixed ) {
        this.fixed = fixed;
    }

}
