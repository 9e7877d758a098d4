/*
 * Read-only coupon record with discount, discount type and expiry time as strings; without
 * setters, only reflection fills it.
 */
package net.tellafen.classbean;

public class CouponBean {
    private String discount, discountType, expireTime;

    public String getDiscount() {
        return discount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public String getExpireTime() {
        return expireTime;
    }
}
