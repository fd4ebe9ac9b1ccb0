/*
 * Empty Jackson-bound subtype of ShopImageSize, giving thumbnail image sizes their own type.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@SuppressWarnings("WeakerAccess")
@JsonIgnoreProperties(ignoreUnknown = true)  // ignore unknown properties in json
public class ShopThumbnailImageSize extends ShopImageSize {

}
