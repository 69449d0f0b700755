/*
 * Handles a hurry-dishes request. It looks up every dish in the JSON dish parameter and groups the
 * dishes by kit id in first-seen order. For each group it builds ticket text holding the desk
 * name, the time, and each dish's name and taste, plus a concatenated list of entries. One
 * PrintAsync per group passes these to PrinterKit.cui on the main thread. The code-1 reply is sent
 * once all tasks have been started, not after they print.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;
import android.os.AsyncTask;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrgesDish {
    Context context;
    DatabaseHelper helper;
    public UrgesDish(Context context,Multimap data,AsyncHttpServerResponse response) throws JSONException {
        this.context=context;
        helper=new DatabaseHelper(context);
        List<DishInfo> dishInfos=new ArrayList<DishInfo>();
        // kitList holds distinct kit ids in first-seen order; dishInfos and tastes stay
        // index-aligned with ja, so index j in the second pass finds the matching taste.
        List<Integer> kitList=new ArrayList<Integer>();
        List<String> tastes=new ArrayList<String>();
        //得到客户端传递过来的要催的不同档口的菜
        String dish=data.getString("dish");
        String desk=data.getString("deskName");
        JSONArray ja=new JSONArray(dish);
        //找到这些菜
        for (int i=0;i<ja.length();i++){
            JSONObject jo=ja.getJSONObject(i);
            int dishId=jo.getInt("dishId");
            String taste=jo.getString("taste");
            DishInfo di= helper.getDishById(dishId);
            int kitId=di.getKitId();
            if(!kitList.contains(kitId)){
                kitList.add(kitId);
            }
            dishInfos.add(di);
            tastes.add(taste);
        }
        // One buffer per distinct kit id: dishes with kit ids 3, 5 and 3 give two buffers, the
        // first holding dishes 0 and 2.
        StringBuffer[] cuis=new StringBuffer[kitList.size()];
        for (int i=0;i<kitList.size();i++){
            int kitId=kitList.get(i);
            cuis[i]=new StringBuffer();
            cuis[i].append("桌号："+desk);
            cuis[i].append("\r\n"+ OtherUtil.getYMDHM());
            String jsonString="[";

            // Every dish is scanned for every kit and the others are skipped, so each dish lands
            // in exactly one group.
            for (int j=0;j<ja.length();j++){
                DishInfo dishInfo=dishInfos.get(j);
                if(dishInfo.getKitId()!=kitId){
                    continue;
                }
               // A comma is added before every entry except the first.
               if(!jsonString.equals("[")){
                    jsonString+=",";
                }
                jsonString+="{";
                //timeMillis
                //id dishId dishName
                jsonString+="timeMillis:"+System.currentTimeMillis();
                jsonString+=",id:"+dishInfo.getId();
                jsonString+=",dishId:"+dishInfo.getDishId();
                jsonString+=",dishName:"+dishInfo.getName();
                jsonString+="}";
                int id=dishInfo.getKitId();
                if(id==kitId){
                    cuis[i].append("\r\n"+dishInfo.getName());
                    // An empty taste still adds a line break, so each dish takes two lines on the
                    // ticket.
                    if(OtherUtil.isNullOrEmpty(tastes.get(j))){
                        cuis[i].append("\r\n");
                    }else{
                        cuis[i].append("\r\n"+tastes.get(j));
                    }
                }
            }
            jsonString+="]";
            PrintAsync pa=new PrintAsync(cuis[i],kitId+"",jsonString);
            pa.execute();
        }
        JSONObject object=new JSONObject();
        object.put("code",1);
        object.put("msg","催菜成功");
        response.send(object);
    }

    /**
     * The background step returns null, so onPostExecute runs on the main thread right away and
     * calls PrinterKit.cui with a null order code and -1.
     */
    private class PrintAsync extends AsyncTask {
        StringBuffer cui;
        String kitId;
        String jsonStr;
        public PrintAsync(StringBuffer cui,String kitId,String jsonStr) {
            this.cui=cui;
            this.jsonStr=jsonStr;
            this.kitId=kitId;
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            return null;
        }
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            new PrinterKit(context,null,-1,false).cui(cui,kitId,jsonStr);
        }
    }
}
