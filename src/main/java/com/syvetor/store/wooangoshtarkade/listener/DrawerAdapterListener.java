package com.syvetor.store.wooangoshtarkade.listener;

/**
 * Interface to notify drawer that static pages have loaded.
 */
public interface DrawerAdapterListener {

    /**
     * Takes no arguments, so the listener must fetch the loaded pages itself.
     */
    void onStaticPagesLoad();

}
