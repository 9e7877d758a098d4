/*
 * Read-only order record with id, state, sn, shared, start time and car location as strings. The
 * car number is nested: it is reached through getRelate().getCar().getNumber(), and either step
 * returns null when that object is absent.
 */
package net.tellafen.classbean;

public class OrderBean {
    private String orderId, orderState, sn, shared, orderTimeStart, carLocation;
    private Relate relate;

    public String getOrderId() {
        return orderId;
    }

    public String getOrderState() {
        return orderState;
    }

    public String getSn() {
        return sn;
    }

    public String getShared() {
        return shared;
    }

    public String getOrderTimeStart() {
        return orderTimeStart;
    }

    public String getCarLocation() {
        return carLocation;
    }

    public Relate getRelate() {
        return relate;
    }

    /** 订单关联的车辆 */
    public static class Relate {
        private Car car;

        public Car getCar() {
            return car;
        }
    }

    public static class Car {
        private String number;

        public String getNumber() {
            return number;
        }
    }
}
