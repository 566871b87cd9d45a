package com.fenlerel.inputmethod.predictive.ngram;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores discounts for each ngram order, for counts up to 3.
 *
 */
public class DiscountTable {

    /**
     * List in list of discounts for each order, then each count
     */
    final List orderDiscounts;

    /**
     * Empty until load is called. getDiscount then has no list for any order.
     */
    public DiscountTable() {
        orderDiscounts = new ArrayList(3);
    }
    
    /**
     * @param count Count of an ngram
     * @param order The order of the ngram
     * @return The appropriate discount value for the given count and order
     */
    public float getDiscount(int count, int order) {
        float result;
        if (count <= 0) {
            result = 0;
        } else {
            // Counts above 3 share the last discount. Example: count 7 at order 2 reads
            // orderDiscounts[1][2].
            if (count > 3) {
                count = 3;
            }
            // order is 1-based and must not exceed the maxOrder passed to load.
            List byOrder = (List) orderDiscounts.get(order - 1);
            result = ((Float)byOrder.get(count - 1)).floatValue();
        }
        return result;
    }

    /**
     * Loads the discounts using the given database for reading.
     * @param database An interface for reading the discounts array from.
     * @throws SQLException When discounts are sought for an n-gram order that doesn't exist.
     */
    public void load(NgramDatabase database) throws SQLException {
        int maxOrder = database.getMaxOrder();
        // The table is cleared first, so reloading replaces the table rather than appending to it.
        // If getMaxOrder is 0, the table stays empty.
        orderDiscounts.clear();
        for (int order = 1; order <= maxOrder; order++) {
            List byOrder = database.getDiscounts(order);
            orderDiscounts.add(byOrder);
        }
    }
}
