/*
 * Empty Jackson-bound subtype of ShopImageSize, giving catalog image sizes their own type.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@SuppressWarnings("WeakerAccess")
@JsonIgnoreProperties(ignoreUnknown = true)  // ignore unknown properties in json
public class ShopCatalogImageSize extends ShopImageSize {
}
