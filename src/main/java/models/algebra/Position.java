package models.algebra;

import java.util.ArrayList;
import java.util.List;

/**
 * The child indices from the root of a term down to one of its subterms.
 */
public class Position {
	private List<Integer> orders = new ArrayList<>();

	public void addHeadOrder(int order) {
		orders.add(0, order);
	}

	public List<Integer> getOrders() {
		return orders;
	}

	@Override
	public boolean equals(Object another) {
		return another instanceof Position && orders.equals(((Position) another).orders);
	}

	@Override
	public int hashCode() {
		return orders.hashCode();
	}

	@Override
	public String toString() {
		return orders.toString();
	}
}
