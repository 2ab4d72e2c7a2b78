/*
 * Feeds a ViewPager with two text pages. getItem makes a new HelpPage each time and passes that
 * page's string resource id as the "text" argument. HelpPage reads the id back in onCreateView and
 * shows it as white, padded text.
 */
package view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import today.app.a.music.strobe.pro.R;

/**
 * The help pages: page 0 on the modes, page 1 on the level bars.
 */
public class HelpPagerAdapter extends FragmentPagerAdapter {

    /**
     * The array order is the page order, and adding an id adds a page, since getCount reads the
     * array length.
     */
    private static final int[] PAGES = {R.string.help_page_0, R.string.help_page_1};

    public HelpPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Position must be between 0 and getCount()-1; any other value throws
        // ArrayIndexOutOfBoundsException.
        Fragment page = new HelpPage();
        Bundle arguments = new Bundle();
        arguments.putInt("text", PAGES[position]);
        page.setArguments(arguments);
        return page;
    }

    /**
     * Static, with the default constructor, so the fragment manager can re-create it together with
     * its arguments.
     */
    public static class HelpPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getActivity());
            text.setText(getArguments().getInt("text"));
            text.setTextColor(Color.WHITE);
            int padding = getResources().getDimensionPixelSize(R.dimen.fab_margin);
            text.setPadding(padding, padding, padding, padding);
            return text;
        }
    }
}
