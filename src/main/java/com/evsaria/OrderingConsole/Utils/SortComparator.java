/*
 * Orders OrderDish items by the database id of the dish type that each dish's getData7 value
 * names. Both types are looked up through DatabaseHelper on every comparison.
 */
package com.evsaria.OrderingConsole.Utils;

import android.content.Context;

import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;

import java.util.Comparator;

public class SortComparator implements Comparator {

    DatabaseHelper helper;

    public SortComparator(Context context){
        helper = new DatabaseHelper(context);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        OrderDish orderDish = (OrderDish) lhs;
        OrderDish orderDish1 = (OrderDish) rhs;
        DishTypeInfo info = helper.getDishType(orderDish.getData7());
        DishTypeInfo info2 = helper.getDishType(orderDish1.getData7());
        if(info!=null && info2!=null){
            return info.getId() - info2.getId();
        }
        // If either dish type is not found, the pair counts as equal, so such dishes get no
        // defined position relative to the others.
        return 0;
    }
}
