package com.syvetor.store.wooangoshtarkade.model;

import java.io.Serializable;

/**
 * An image of an Item. Serializable because Item is and holds a list of these.
 */
public class ItemImage implements Serializable {
}
