/*
 * Builds the statistics screen in code on each onCreateView. It reads today's date, queries
 * DatabaseHelper once for every pairing of order type and paid state, and sums the received money
 * per type. Through each order's check-out record it also sums the amount per payment method, then
 * shows all sums as text lines in a white scroll view. Nothing is cached, so reopening the tab
 * runs the queries again.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import java.util.List;

/**
 * Statistics tab: today's settled orders from the local database. Orders count when their date
 * (data) is today and their state is 3 (paid) or 9 (paid with an amount put on account); state 11
 * rows are orders merged into another one, whose money is counted there.
 */
public class Statistics extends Fragment {

    /**
     * ORDER_TYPES and TYPE_NAMES are read together by index t, so they must keep the same length
     * and order: code 2 is labelled dine-in, 3 takeaway and 1 reservation.
     */
    private static final int[] ORDER_TYPES = {2, 3, 1};
    private static final String[] TYPE_NAMES = {"堂食", "外卖", "预订"};
    /**
     * Looped inside every type, so a state added here adds its orders to both the type lines and
     * the method lines.
     */
    private static final int[] PAID_STATES = {3, 9};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        DatabaseHelper helper = new DatabaseHelper(context);
        // Passed as both the start and the end of the date range, so each query covers today only;
        // the same string appears in the title.
        String ymd = OtherUtil.getYMD();

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 24);
        body.setPadding(pad, pad, pad, pad);
        addLine(body, "今日营业统计  " + ymd, 22);

        // The method sums run across all types, while typeCount and typeReceived restart at zero
        // for each t.
        int count = 0;
        double received = 0, cash = 0, card = 0, balances = 0, coupons = 0, free = 0, onAccount = 0;
        for (int t = 0; t < ORDER_TYPES.length; t++) {
            int typeCount = 0;
            double typeReceived = 0;
            for (int state : PAID_STATES) {
                // There are 3 types × 2 states = 6 queries, and an order sits in only one state,
                // so it is counted once.
                List<OrderingInfo> orders = helper.getOrdersByDate(ORDER_TYPES[t], state, ymd, ymd);
                for (OrderingInfo order : orders) {
                    typeCount++;
                    typeReceived = Arith.jia(typeReceived, order.getShMoney());
                    // When an order has no check-out record (null), it still adds to the count and
                    // to received but adds nothing to the method lines, so those lines can sum to
                    // less than received.
                    CheckOutInfo ck = helper.getCKInfo(order.getOrderCode());
                    if (ck != null) {
                        cash = Arith.jia(cash, ck.getCash());
                        card = Arith.jia(card, ck.getCard());
                        balances = Arith.jia(balances, ck.getBalances());
                        coupons = Arith.jia(coupons, ck.getCoupons());
                        free = Arith.jia(free, ck.getFree());
                        onAccount = Arith.jia(onAccount, ck.getData3());
                    }
                }
            }
            count += typeCount;
            received = Arith.jia(received, typeReceived);
            // The double is joined as Java's default text, so 30 prints as 30.0. For example,
            // dine-in orders of 30.0 and 12.5 give "2 单 实收 ￥42.5".
            addLine(body, TYPE_NAMES[t] + "：" + typeCount + " 单    实收 ￥" + typeReceived, 18);
        }

        // Sums of the type lines. With the example above plus one takeaway order of 20.0, this
        // line reads 3 单 and ￥62.5.
        addLine(body, "合计：" + count + " 单    实收 ￥" + received, 20);
        addLine(body, "现金：￥" + cash, 18);
        addLine(body, "刷卡：￥" + card, 18);
        addLine(body, "会员余额：￥" + balances, 18);
        addLine(body, "优惠券：￥" + coupons, 18);
        addLine(body, "其他：￥" + free, 18);
        addLine(body, "挂单：￥" + onAccount, 18);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(body);
        return scrollView;
    }

    /**
     * Lines appear in the order of the calls. Each line is a black TextView of the given sp size
     * with 8dp of space above it.
     */
    private void addLine(LinearLayout body, String text, int sp) {
        TextView tv = new TextView(body.getContext());
        tv.setText(text);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setPadding(0, dp(body.getContext(), 8), 0, 0);
        body.addView(tv);
    }

    /**
     * The product is truncated, not rounded: 24dp at density 1.5 gives 36px, and 8dp at density
     * 2.75 gives 22px.
     */
    private static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
