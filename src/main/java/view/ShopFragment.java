/*
 * Builds a scrollable list in code, with one horizontal row per product from
 * ProductStore.getProducts(). Each row holds the icon, title, price and buy button, in that order.
 * A buy click goes to the host activity through PurchaseListener, which that activity must
 * implement. Products already purchased show as owned, with the button disabled.
 */
package view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import today.app.a.music.strobe.pro.R;
import today.app.musicstrobe.ProductStore;

/**
 * The shop: each product with its icon, title, price and a buy button. The item asked for
 * ("Shop_item_sku") is marked.
 */
public class ShopFragment extends Fragment {

    /**
     * Implemented by the hosting activity, which receives the product whose buy button was
     * clicked.
     */
    public interface PurchaseListener {
        void onPurchase(ProductStore.PurchaseEvent event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Null when the fragment has no arguments or no sku; then no row is marked, because
        // equals(null) is false.
        String askedSku = getArguments() == null ? null : getArguments().getString("Shop_item_sku");
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        for (final ProductStore.PurchaseEvent product : ProductStore.getProducts()) {
            LinearLayout row = new LinearLayout(getActivity());
            row.setGravity(Gravity.CENTER_VERTICAL);
            if (product.sku.equals(askedSku)) {
                row.setBackgroundColor(getResources().getColor(R.color.shop_selected));
            }
            ImageView icon = new ImageView(getActivity());
            icon.setImageDrawable(product.icon);
            row.addView(icon);
            TextView title = new TextView(getActivity());
            title.setText(product.title);
            // Zero width with weight 1 lets the title fill whatever space the icon, price and
            // button leave.
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView price = new TextView(getActivity());
            price.setText(product.price);
            row.addView(price);
            // The button must stay the row's last child, because BillingTest.buyButton finds it
            // there.
            Button buy = new Button(getActivity());
            buy.setText(product.purchased ? R.string.owned : R.string.buy);
            // A disabled button takes no click, so a product already owned cannot be bought again
            // from here.
            buy.setEnabled(!product.purchased);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PurchaseListener) getActivity()).onPurchase(product);
                }
            });
            row.addView(buy);
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(getActivity());
        // The list is the ScrollView's only child, and tests reach it through getChildAt(0).
        scroll.addView(list);
        return scroll;
    }
}
