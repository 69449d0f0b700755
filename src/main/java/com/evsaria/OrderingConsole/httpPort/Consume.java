/*
 * Records a merchant-side settlement of an existing order. It loads the order by orderId and
 * stores the paid money, a yhMoney derived from the stored price and that money, and the cash,
 * card and member amounts as strings. It then sets the payment type from whether a member id was
 * sent and writes everything back in one updataOrder call.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import org.json.JSONException;

/**
 * Describe:
 * 商家消费
 */
public class Consume{
    private DatabaseHelper helper;
    private Context context;

    /**
     * @param context              上下文对象
     * @param map                  请求携带的参数
     * @param response             请求的响应对象
     * @throws JSONException
     */
    public Consume(Context context, Multimap map, AsyncHttpServerResponse response) throws JSONException {
        this.context = context;
        helper = new DatabaseHelper(context);
        //将要更改状态的订单查询出来
        int orderId = Integer.parseInt(map.getString("orderId"));//订单ID
        int managerId = Integer.parseInt(map.getString("managerId"));//员工ID
        // The order must exist. An empty result from getOrderById makes get(0) throw before any
        // field is changed.
        OrderingInfo info = helper.getOrderById(orderId).get(0);
        //获取请求参数中的信息
        double money = Double.parseDouble(map.getString("money"));
        int mid = Integer.parseInt(map.getString("mid"));
        String cashMoney = map.getString("cashMoney");
        String memberMoney = map.getString("memberMoney");
        String cardMoney = map.getString("cardMoney");
        info.setState(3);
        info.setShMoney(money);
        info.setYhMoney(Arith.jian(info.getPrice(), money));
        info.setData2(cashMoney);
        info.setData3(cardMoney);
        info.setData4(memberMoney);
        // A non-zero mid sets payType 1 and stores the member id in data7. Otherwise payType is 0
        // and data7 keeps whatever it already held.
        if (mid != 0) {
            info.setPayType(1);
            info.setData7(mid);
        } else {
            info.setPayType(0);
        }
        // uploadState 0, managerId and data8 3 are only in memory until the single updataOrder
        // call below stores them together with the other fields.
        info.setUploadState(0);
        info.setManagerId(managerId);
        info.setData8(3);
        //修改数据库中的数据
        helper.updataOrder(info);
    }
}
