/*
 * Callbacks reporting a coupon attempt: success with the coupon, failure, or invalid with a
 * message.
 */
package com.syvetor.store.wooangoshtarkade;

import com.syvetor.store.wooangoshtarkade.model.Coupon;

public interface CouponCodeApplyListener {

    public void onApplyCouponSuccess(Coupon coupon);

    public void onApplyCouponFail();

    public void onApplyCouponInvalid(String evaluationErrorMessage);
}
