/*
 * A floating action button that keeps its own checked flag and exposes it as the checked drawable
 * state, so state-list drawables can follow it. Each click flips the flag before any click
 * listener runs.
 */
package view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * A FloatingActionButton that is checked or not and toggles on each click.
 */
public class CheckableFloatingActionButton extends FloatingActionButton implements Checkable {

    /**
     * Merged into the drawable state only while the button is checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;

    public CheckableFloatingActionButton(final Context context) {
        super(context);
    }

    public CheckableFloatingActionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(final boolean checked) {
        // Refreshing only on a real change avoids rebuilding the drawable state for nothing.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // Toggling first means OnClickListeners already see the new state.
        toggle();
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // One extra slot is reserved for state_checked, so the merge fits in the returned array.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
