/*
 * Holder for a list of OrderBean entries, exposed through a getter and setter.
 */
package net.tellafen.classbean;

import java.util.ArrayList;
import java.util.List;

public class OrderListBean {
	private List<OrderBean> list;

	public List<OrderBean> getList() {
		return list;
	}

	public void setList(ArrayList list) {
		this.list = list;
	}

}
