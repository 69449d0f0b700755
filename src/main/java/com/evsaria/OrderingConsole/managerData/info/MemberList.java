/*
 * Turns a member-query JSON reply into a list of MemberInfo records held by an EntityList
 * subclass. parse reads result.rows, builds one MemberInfo per row in order, and installs the new
 * list through setMemberList. getListSize then reports that list's size, and getLastestTimestamp
 * always returns -1.
 */
package com.evsaria.OrderingConsole.managerData.info;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberList  extends EntityList implements Serializable {

	private ArrayList<MemberInfo> memberList = new ArrayList<MemberInfo>();

	@Override
	public int getListSize() {
		return memberList.size();
	}

	@Override
	public long getLastestTimestamp() {
		return -1;
	}

	public static MemberList parse(JSONObject jsonSource) throws JSONException {
		MemberList memberLists = new MemberList();
		MemberInfo menmberBean;
		JSONObject jsonObject;
		Log.i("1234", "jsonSource" + jsonSource.toString());
		// getJSONObject, getJSONArray and getString throw JSONException when a key is missing, so
		// one incomplete row aborts the whole parse. An empty rows array gives an empty list.
		JSONObject jo2 = jsonSource.getJSONObject("result");

		JSONArray jsonArr = jo2.getJSONArray("rows");

		int length = jsonArr.length();
		ArrayList<MemberInfo> entityList = new ArrayList<MemberInfo>();

		for (int i = 0; i < length; i++) {
			menmberBean =new MemberInfo();
			jsonObject = jsonArr.getJSONObject(i);
			menmberBean.setMid(jsonObject.getInt("mid"));
			menmberBean.setMemberName(jsonObject.getString("userName"));
			menmberBean.setTel(jsonObject.getString("tel"));
			String sex_string= "2"; //默认为女
			sex_string=jsonObject.getString("sex");
			// The starting value assigned before each getString is overwritten at once, so
			// defaults apply only through the empty-string checks; for example, a sex of ""
			// becomes 2. Non-numeric text throws NumberFormatException.
			menmberBean.setSex(sex_string.equals("")?2:Integer.parseInt(sex_string)); //判断不为空
			String birthday=jsonObject.getString("birthday");
			if(!birthday.equals(""))
			{   StringBuffer sb = new StringBuffer(birthday);
				// Keeps the text up to and including the first space: "1990-01-01 00:00:00"
				// becomes "1990-01-01 " with a trailing space. With no space, indexOf returns -1
				// and the result is empty.
				birthday = sb.substring(0, sb.indexOf(" ")+1);
			}
			menmberBean.setBirthday(birthday); //初始为生日格式

			String levelId = "0"; //默认为0
			levelId = jsonObject.getString("levelId");
			menmberBean.setLevelId(levelId.equals("")?0:Integer.parseInt(levelId)); //判断不为空
			menmberBean.setLevelName(jsonObject.getString("title"));
			String discount = "1"; //默认为1, 就不会有不必要的折扣

			discount = jsonObject.getString("discount");
			// An empty discount becomes 1, and an empty integral, balance or isEnabled becomes 0.
			menmberBean.setDisCount(Double.valueOf(discount.equals("")?"1":discount)); //折扣
			String Balance = "0"; //默认为0
			Balance = jsonObject.getString("memberBalance");
			String memberIntegral = "0";
			memberIntegral = jsonObject.getString("memberIntegral");
			menmberBean.setMemberIntegral(Integer.valueOf(memberIntegral.equals("")?"0":jsonObject.getString("memberIntegral"))); //积分
			menmberBean.setMemberBalance(Double.valueOf(Balance.equals("")?"0":jsonObject.getString("memberBalance"))); //余额
			String IsEnabled = "0";
			IsEnabled = jsonObject.getString("isEnabled");
			menmberBean.setIsEnabled(Integer.parseInt(IsEnabled.equals("") ? "0" : jsonObject.getString("isEnabled"))); //是否启用
			menmberBean.setMemberCardId(jsonObject.getString("memberCardId")); //卡号


			entityList.add(menmberBean);
		}
		memberLists.setMemberList(entityList);
		return memberLists;
	}

	public ArrayList<MemberInfo> getMemberList() {
		return memberList;
	}

	public void setMemberList(ArrayList<MemberInfo> memberList) {
		this.memberList = memberList;
	}
}
