/*
 * Read-only line item: a name and its price, with the price kept as a string.
 */
package net.tellafen.classbean;

public class OrderItemBean {
    private String name, price;

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }
}
