package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An applied coupon, handed to CouponCodeApplyListener. No field of it is read yet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Coupon {
}
