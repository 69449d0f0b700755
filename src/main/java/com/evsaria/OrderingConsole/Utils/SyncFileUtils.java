/*
 * Builds JSON records for clear counts and for per-order dish prices. Each record is handed,
 * newline-terminated, to CacheFile.saveContentToSDCard. Each method returns true unless building
 * the JSON or the write throws, so true also covers the case where the record was built but not
 * saved.
 */
package com.evsaria.OrderingConsole.Utils;

import android.content.Context;

import com.evsaria.OrderingConsole.managerData.Shared.CacheFile;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncFileUtils {

    /**
     * The record is saved when reckontype is 1, even if dishInfos is null or empty. For any other
     * reckontype it is saved only when at least one dish is present.
     */
    public static boolean generateReckonFile(List<DishInfo> dishInfos, int reckontype){
        JSONObject job = new JSONObject() ;
        boolean result = true;
        try {
            job.put("operateType", 737);
            job.put("dateTime", TimeUtil.getCurrentDateTime("yyyy-MM-dd HH:mm"));
            job.put("url", "http://beta.ordering.example/api/food/foodorder.ashx");
            job.put("consumptionTime", System.currentTimeMillis());
            job.put("reckontype" , reckontype);
            if(dishInfos != null && dishInfos.size()>0) {
                JSONArray jsa = new JSONArray();
                for (DishInfo dishInfo : dishInfos) {
                    JSONObject dishJob = new JSONObject();
                    dishJob.put("dishId", dishInfo.getDishId());
                    dishJob.put("clearNum", dishInfo.getAmount());
                    jsa.put(dishJob);
                }
                // The array goes under the key clerNum, and each element holds its count under
                // clearNum; readers of the file depend on these exact keys.
                job.put("clerNum", jsa);
            }

            if(reckontype == 1 || (dishInfos != null && dishInfos.size()>0)){
                CacheFile.saveContentToSDCard(job.toString() +"\r\n");
                LogAndToast.i("保存文件--- 估清"+ job.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result =false;
        } catch (IOException e) {
            e.printStackTrace();
            result =false;
        }
        return result;
    }

    /**
     * Writes one operateType 777 record carrying info's order code and a menu array with one entry
     * per dish. orderDishs must be non-null because the loop runs before the size check below. An
     * empty list builds a record but does not save it.
     */
    public static boolean generateDishPriceFile(Context context, List<OrderDish> orderDishs, OrderingInfo info){
        JSONObject job = new JSONObject() ;
        boolean result = true;
        try {
            job.put("operateType", 777);
            job.put("orderCode", info.getOrderCode());
            job.put("url", "http://beta.ordering.example/api/food/foodorder.ashx");
            JSONArray menu = new JSONArray();
            for(OrderDish orderDish : orderDishs){
                JSONObject jsonDish = new JSONObject();
                jsonDish.put("dishId", orderDish.getDishId());
                jsonDish.put("tastes", orderDish.getTastes());
                jsonDish.put("nums", orderDish.getNums());
                jsonDish.put("state", orderDish.getDishStat());
                jsonDish.put("strTui", orderDish.getStrTui());
                jsonDish.put("addOrChange", orderDish.getAddOrChange());
                jsonDish.put("isDiscount", orderDish.getIsDiscount());
                jsonDish.put("timeMillis",orderDish.getData1());
                jsonDish.put("price", orderDish.getTimePrice());
                // managerId comes from getData3. A blank value uses the global
                // AppContext.MANAGER_ID. A comma list such as "12,34" yields its first item, "12".
                // A single value is used whole.
                if(OtherUtil.isNullOrEmpty(orderDish.getData3())) {
                    jsonDish.put("managerId", AppContext.MANAGER_ID);
                } else {
                    String[] managerDatas = orderDish.getData3().split(",");
                    if(managerDatas.length > 1) {
                        jsonDish.put("managerId", managerDatas[0]);
                    } else {
                        jsonDish.put("managerId", orderDish.getData3());
                    }
                }
                // Settings are read again for every dish. units is 1 when settings element 10 is
                // 0, otherwise it is 0.
                MyShared myShared = new MyShared(context);
                int[] settings = myShared.getMs();
                int isTick = settings[10] == 0 ? 1 : 0;
                jsonDish.put("units", isTick);
                jsonDish.put("orderCode", info.getOrderCode());
                menu.put(jsonDish);
            }
            job.put("menu",menu);
            if(orderDishs != null && orderDishs.size()>0){
                CacheFile.saveContentToSDCard(job.toString() +"\r\n");
                LogAndToast.i("保存文件--- 同步菜品价格"+ job.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result =false;
        } catch (IOException e) {
            e.printStackTrace();
            result =false;
        }
        return result;
    }
}
