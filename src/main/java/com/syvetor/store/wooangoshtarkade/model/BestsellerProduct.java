package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "bestseller_product" section of HomePageConfig. No field of it is read yet, so any JSON
 * object parses into it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BestsellerProduct {
}
