/*
 * Shop settings screen: ten feature checkboxes whose states are kept as a 0/1 int array through
 * MyShared, a pair of card-type buttons kept as 0 or 1, and three buttons that each open a
 * Transition fragment with a different "stat" value. Every change is saved at once, with no
 * separate save step.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerUI.MyActivity;

public class SetShop extends Fragment{
	private View view;
	private Context context;
	/**
	 * Stored flags indexed like menuCk; each checkbox change edits one entry and saves the whole
	 * array.
	 */
	private int[] check;//选中的项
	private MyShared myShared;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		context = getActivity();
		myShared = new MyShared(context);
		view = inflater.inflate(R.layout.set_shop, container, false);
		initView();
		return view;
	}
	private void initView(){
		// The loop below reads ten entries of check, so getMs must return at least ten.
		CheckBox[] menuCk = {//数组下标即CheckBox的tag位置
				(CheckBox)view.findViewById(R.id.set_ck_yd),//0
				(CheckBox)view.findViewById(R.id.set_ck_pd),//1
				(CheckBox)view.findViewById(R.id.set_ck_wm),//2
				(CheckBox)view.findViewById(R.id.set_ck_kh),//3
				(CheckBox)view.findViewById(R.id.set_ck_mrwm),//4
				(CheckBox)view.findViewById(R.id.set_ck_psd),//5
				(CheckBox)view.findViewById(R.id.set_ck_sms),//6
				(CheckBox)view.findViewById(R.id.set_ck_kuai),//7
				(CheckBox)view.findViewById(R.id.set_ck_new_remind),//8
				(CheckBox)view.findViewById(R.id.set_ck_order_code),//9
		};
		RadioButton cardId = (RadioButton)view.findViewById(R.id.card_id);
		RadioButton cardIc = (RadioButton)view.findViewById(R.id.card_ic);
		// Listeners are attached before the stored type is applied, so applying it calls
		// saveCardType again with the same value.
		cardIc.setOnCheckedChangeListener(listener);
		cardId.setOnCheckedChangeListener(listener);

		int cardType = myShared.getCardType();
		if(cardType == 0)
			cardId.setChecked(true);
		else
			cardIc.setChecked(true);

		// With systemVersion 1 these four boxes are hidden, but their stored flags are still
		// loaded and kept.
		if(AppContext.systemVersion == 1){//隐藏不对应项
			menuCk[1].setVisibility(View.GONE);
			menuCk[2].setVisibility(View.GONE);
			menuCk[7].setVisibility(View.GONE);
			menuCk[4].setVisibility(View.GONE);
		}
		check = myShared.getMs();

		// setChecked runs before the listener is attached, so loading the stored flags does not
		// write them back.
		for(int i=0; i<10; i++){
			if(check[i] == 1){
				menuCk[i].setChecked(true);
			}
			menuCk[i].setOnCheckedChangeListener(changeListener);
			// The tag lets the shared listener find this box's index in check.
			menuCk[i].setTag(i);
		}
		Button jiaoban = (Button)view.findViewById(R.id.set_jiaoban);
		jiaoban.setOnClickListener(click);
		Button rijie  =(Button)view.findViewById(R.id.set_rijie);
		rijie.setOnClickListener(click);
		Button yuejie  =(Button)view.findViewById(R.id.set_yuejie);
		yuejie.setOnClickListener(click);
	}
	CheckBox.OnCheckedChangeListener changeListener = new CheckBox.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				check[Integer.valueOf(buttonView.getTag().toString())] = 1;
			}else{
				check[Integer.valueOf(buttonView.getTag().toString())] = 0;
			}
			myShared.saveM(check);
		}
	};
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()){
				case R.id.set_jiaoban:
					jiaoban(1);
					break;
				case R.id.set_rijie:
					jiaoban(2);
					break;
				case R.id.set_yuejie:
					jiaoban(4);
					break;
			}
		}
	};
	/**
	 * Adds a Transition fragment over the body container on the back stack, so Back returns here;
	 * type reaches it as "stat": 1, 2 or 4 from the three buttons.
	 */
	private void jiaoban(int type){
		Fragment transition = new Transition();
		FragmentTransaction transaction = MyActivity.fragmentManager.beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putInt("stat", type);
		transition.setArguments(bundle);
		transaction.add(R.id.body, transition);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			// Acting only when a button becomes checked means an uncheck event never writes a
			// value.
			if (b){
				switch (compoundButton.getId()){
					case R.id.card_id:
						myShared.saveCardType(0);
						break;
					case R.id.card_ic:
						myShared.saveCardType(1);
						break;
				}
			}
		}
	};
}
