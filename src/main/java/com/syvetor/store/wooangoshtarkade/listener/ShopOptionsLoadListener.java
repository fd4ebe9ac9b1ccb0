/*
 * Callback pair telling a caller whether shop options loaded or failed to load.
 */
package com.syvetor.store.wooangoshtarkade.listener;

/**
 * Shop options callbacks
 */
public interface ShopOptionsLoadListener {

    void onShopOptionsLoaded();

    void onShopOptionsLoadFailed();
}
