/*
 * Read-only repair order: id, state, sn, evaluation time, car number and order time, all strings,
 * with the car number as a flat field rather than nested.
 */
package net.tellafen.classbean;

public class RepairOrderBean {
    private String orderId, orderState, sn, evaluateTime, carNumber, orderTime;

    public String getOrderId() {
        return orderId;
    }

    public String getOrderState() {
        return orderState;
    }

    public String getSn() {
        return sn;
    }

    public String getEvaluateTime() {
        return evaluateTime;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getOrderTime() {
        return orderTime;
    }
}
