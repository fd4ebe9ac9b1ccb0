package com.syvetor.store.wooangoshtarkade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.activity.CartActivity;
import com.syvetor.store.wooangoshtarkade.model.CartLineItem;
import com.syvetor.store.wooangoshtarkade.model.ShoppingCart;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    StoreServer mServer;

    @After
    public void stopServer() throws ReflectiveOperationException {
        if (mServer != null) {
            mServer.stop();
        }
        StartApp.forgetSession();
    }

    /**
     * Waits for the app to put its cached cart in place, then puts these lines in it, as product id,
     * variation id (0: none) and quantity, three numbers a line.
     */
    static ShoppingCart cartWith(int... lines) throws InterruptedException {
        ShoppingCart created = StartTest.app().getShoppingCart();
        StartApp.waitFor(() -> StartTest.app().getShoppingCart() != created);
        ShoppingCart cart = StartTest.app().getShoppingCart();
        for (int i = 0; i < lines.length; i += 3) {
            CartLineItem line = new CartLineItem();
            line.setProductId(lines[i]);
            line.setVariationId(lines[i + 1]);
            line.setVariation(new HashMap<>());
            line.setQuantity(lines[i + 2]);
            cart.getLineItems().add(line);
        }
        return cart;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The laid-out row of a list at this position. */
    static View row(RecyclerView list, int position) throws InterruptedException {
        StartApp.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void cartShowsTheStoresLinesAndTotals() throws Exception {
        mServer = StartApp.startStore();
        cartWith(102, 0, 2, 101, 201, 1);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        StartApp.waitFor(() -> cart.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        RecyclerView lines = cart.findViewById(R.id.line_items_recycler_view);
        assertEquals(2, lines.getAdapter().getItemCount());
        assertEquals("پیراهن مردانه رسمی", text(row(lines, 0), R.id.product_title));
        assertEquals("900,000 تومان", text(row(lines, 0), R.id.total_price));
        assertEquals("2", text(row(lines, 0), R.id.line_item_quantity_txt));
        assertEquals("رنگ: قرمز\nسایز: M", text(row(lines, 1), R.id.line_item_variations));
        assertEquals("199,000 تومان", text(row(lines, 1), R.id.total_price));
        assertEquals("1,099,000 تومان", text(cart.findViewById(R.id.root), R.id.cart_total_amount));
        assertEquals(View.GONE, cart.findViewById(R.id.cart_discount_container).getVisibility());
        assertNotNull(StartTest.app().getShoppingCart().getLineItems().get(1).getProduct());
    }
}
