/*
 * Callback pair reporting whether a cart load failed, with a message, or succeeded.
 */
package com.syvetor.store.wooangoshtarkade.listener;

/**
 * Cart loading callbacks
 */
public interface CartLoadListener {

    void onFail(String message);

    void onSuccess();

}
