package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Common parent of the catalog, single and thumbnail image sizes. No field of it is read yet.
 */
@SuppressWarnings("WeakerAccess")
@JsonIgnoreProperties(ignoreUnknown = true)  // ignore unknown properties in json
public class ShopImageSize {
}
