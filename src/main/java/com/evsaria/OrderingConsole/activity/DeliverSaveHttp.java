/*
 * When handleMessage is called, records the activity's chosen staff member as deliverer for every
 * order in its chooseList, one OrderDeliveries row each. It then posts to the activity's handler,
 * whose delive prints and marks those orders, and returns AsyncHttp's own result. It reads the
 * activity's package-private fields directly, so chooseStaff must be set before this runs.
 */
package com.evsaria.OrderingConsole.activity;

import android.os.Message;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.info.OrderDeliveries;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

class DeliverSaveHttp extends AsyncHttp {
    final OrderListActivity activity;

    DeliverSaveHttp(OrderListActivity activity, String url, MultipartFormDataBody body) {
        super(url, body);
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Staff id and name are read once before the loop; a null chooseStaff would throw here.
        int managerIds = activity.chooseStaff.getManagerId();
        String managerNames = activity.chooseStaff.getRealName();
        for (OrderingInfo orderingInfo : activity.chooseList) {
            OrderDeliveries deliveries = new OrderDeliveries();
            deliveries.setOrderCode(orderingInfo.getOrderCode());
            deliveries.setManagerId(managerIds + "");
            deliveries.setManagerName(managerNames);
            activity.helper.saveOrderDeliveries(deliveries);
        }
        activity.handler.sendEmptyMessage(0);
        return super.handleMessage(msg);
    }
}
