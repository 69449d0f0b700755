/*
 * Staff management page backed by DatabaseHelper. It lists stored ManagerInfo records, lets the
 * user pick one row, and opens an inline form to add, edit or delete staff. The list lives in
 * userList, and getUserMsg reloads it from the database after every save or delete. selectID holds
 * the index of the picked row. The add and modify buttons set addormodify before calling
 * operatingUser, which fills the form. The save button then reads addormodify to decide whether an
 * empty password is allowed.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.UIUtils;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.MD5;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.ManagerInfo;

import java.util.ArrayList;
import java.util.List;

public class SetUser extends Fragment {
	private View view;
	private Context context;
	private DatabaseHelper helper;
	private RadioButton roleBtn1, roleBtn2, roleBtn3, statusBtn1, statusBtn2;
	private EditText userName, userPw, userPw2, editText, editCount;
	private TextView userLoginname;
	private RadioGroup roleG, statusG;
	private ListView listView;
	private UserListAdapter adapter;
	private RelativeLayout addUserRl;
	private Button addUserBtn, cancelBtn, saveBtn, userModify, userDelete;
	private ImageView selectView;
	private List<ManagerInfo> userList = new ArrayList<ManagerInfo>();
	/**
	 * Index into userList of the selected row; -1 means nothing is selected, and the delete and
	 * modify buttons check this before indexing.
	 */
	private int selectID = -1;
	private int addormodify = 0; // 添加员工还是修改员工信息 0 添加

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		view = inflater.inflate(R.layout.set_fg_user, container, false);
		// The helper and adapter must exist before initView, which attaches the adapter and loads
		// the list at once.
		helper = new DatabaseHelper(context);
		adapter = new UserListAdapter();
		initView();
		return view;
	}

	private void initView() {
		addUserRl = (RelativeLayout) view.findViewById(R.id.add_user_rl);
		addUserBtn = (Button) view.findViewById(R.id.add_user);
		cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		saveBtn = (Button) view.findViewById(R.id.save_btn);

		userDelete = (Button) view.findViewById(R.id.user_delete);
		userModify = (Button) view.findViewById(R.id.user_modify);
		// user role
		roleG = (RadioGroup) view.findViewById(R.id.user_role_g);
		roleBtn1 = (RadioButton) view.findViewById(R.id.role1);
		roleBtn2 = (RadioButton) view.findViewById(R.id.role2);
		roleBtn3 = (RadioButton) view.findViewById(R.id.role3);

		// user status
		statusG = (RadioGroup) view.findViewById(R.id.user_status_g);
		statusBtn1 = (RadioButton) view.findViewById(R.id.status1);
		statusBtn2 = (RadioButton) view.findViewById(R.id.status2);

		userName = (EditText) view.findViewById(R.id.user_name);
		userPw = (EditText) view.findViewById(R.id.user_password);

		userLoginname = (TextView) view.findViewById(R.id.user_loginname);

		addUserBtn.setOnClickListener(click);
		cancelBtn.setOnClickListener(click);
		saveBtn.setOnClickListener(click);
		userDelete.setOnClickListener(click);
		userModify.setOnClickListener(click);

		listView = (ListView) view.findViewById(R.id.user_list);
		listView.setDividerHeight(1);
		listView.setSelector(R.color.gray);
		listView.setAdapter(adapter);
		getUserMsg();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The image of the row highlighted before is reset and the tapped row's image is
				// marked; selectView remembers it so the next tap can clear it.
				selectID = position;
				if (selectView != null) {
					selectView.setBackgroundResource(R.drawable.unchecked);
				}
				view.findViewById(R.id.user_choose_img).setBackgroundResource(
						R.drawable.checked);
				selectView = (ImageView) view.findViewById(R.id.user_choose_img);

				UIUtils.addAnimation(selectView);

			}
		});

	}

	/**
	 * Replaces the whole list with a fresh query and redraws, so the rows follow the database
	 * after each change.
	 */
	private void getUserMsg() {
		userList = helper.getUserList();
		adapter.notifyDataSetChanged();
	}

	private class UserListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list from the helper counts as empty instead of failing.
			return userList == null ? 0 : userList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			LayoutInflater inflater = LayoutInflater.from(context);
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.set_user_item, null);

				vh.userName = (TextView) convertView
						.findViewById(R.id.user_name);
				vh.userLoginName = (TextView) convertView
						.findViewById(R.id.user_login_name);
				vh.userRole = (TextView) convertView
						.findViewById(R.id.user_role);
				vh.userStatus = (TextView) convertView
						.findViewById(R.id.user_status);
				convertView.setTag(vh);
			}
			else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.userName.setText(userList.get(position).getRealName());
			// Rows are recycled, so the check mark is set from selectID on every bind; without
			// this a reused row would keep a stale mark.
			convertView.findViewById(R.id.user_choose_img).setBackgroundResource(position == selectID ? R.drawable.checked : R.drawable.unchecked);
			vh.userLoginName.setText(userList.get(position).getLoginName());
			// Role codes 0, 1 and 2 each get a label; any other code keeps the starting label,
			// which is the same one code 2 gets.
			String role = "服务员";
			switch (userList.get(position).getManagerRoot()) {
			case 0:
				role = "店长";
				break;
			case 1:
				role = "领班";
				break;
			case 2:
				role = "服务员";
				break;
			default:
				break;
			}
			// Status 0 and 1 map to the two labels; any other value shows the same label as 1.
			String status = "启用";
			switch (userList.get(position).getStat()) {
			case 0:
				status = "禁用";
				break;
			case 1:
				status = "启用";
				break;
			default:
				break;
			}
			vh.userRole.setText(role);
			vh.userStatus.setText(status);
			return convertView;
		}

		private class ViewHolder {
			TextView userName, userLoginName, userRole, userStatus;
		}
	}

	/**
	 * Maps the checked role radio id to a role code of 0, 1 or 2; any other id, such as -1 when
	 * nothing is checked, gives 0.
	 */
	public int getRole(int id) {
		int role = 0;
		switch (id) {
		case R.id.role1:
			role = 0;
			break;
		case R.id.role2:
			role = 1;
			break;
		case R.id.role3:
			role = 2;
			break;

		default:
			break;
		}
		return role;
	}

	/**
	 * status1 gives 1 and status2 gives 0, the reverse of their order, and an unknown id such as
	 * -1 gives 0.
	 */
	public int getStatus(int id) {
		int status = 0;
		switch (id) {
		case R.id.status1:
			status = 1;
			break;
		case R.id.status2:
			status = 0;
			break;
		default:
			break;
		}
		return status;
	}

	View.OnClickListener click = new View.OnClickListener() {
		DesksInfo dishTypeInfo;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel_btn:
				addUserRl.setVisibility(View.GONE);
				break;
			case R.id.save_btn:
				ManagerInfo managerInfo = new ManagerInfo();
				String username = userName.getText().toString();
				String userpw = userPw.getText().toString();
				boolean isname = false;
				boolean isOM = false;
				boolean ispw = false;
				if (!username.equals("")) {
					isname = true;
				}
				// isOM marks the modify case with an empty password, which still counts as valid
				// input. For example, adding with an empty password leaves ispw false and shows
				// the error toast, while modifying with an empty password passes.
				if (userpw.equals("") && addormodify == 1) {
					isOM = true;
				}
				if (!userpw.equals("")) {
					ispw = true;
				}
				else if (isOM) {
					ispw = true;
				}
				if (isname && ispw) {
					managerInfo.setRealName(username);
					// The login name is taken from the label that operatingUser filled, not from
					// an editable field.
					managerInfo.setLoginName(userLoginname.getText()
							.toString());
					// When isOM is set, the new ManagerInfo gets no login pass at all; otherwise
					// the typed password is stored as its MD5 hash.
					if (!isOM) {
						String myPassword = MD5.getMD5(userpw);
						managerInfo.setLoginPass(myPassword);
					}
					managerInfo.setManagerRoot(getRole(roleG
							.getCheckedRadioButtonId()));
					managerInfo.setStat(getStatus(statusG
							.getCheckedRadioButtonId()));
					managerInfo.setRestaurantId("888");
					helper.saveManager(managerInfo);
					getUserMsg();
					addUserRl.setVisibility(View.GONE);
				}
				else {
					Toast.makeText(getActivity(), "录入信息有误...", 1000).show();
				}
				break;
			case R.id.add_user:
				addormodify = 0;
				ManagerInfo userInfo = new ManagerInfo();
				// Proposes a login number of user count plus 1000 and steps up until no stored
				// manager has it; with 3 users it tries 1003, then 1004 if 1003 is taken.
				int loginNo = helper.getUserListSize() + 1000;
				while (helper.getManager(loginNo + "", null).size() > 0) {
					loginNo++;
				}
				userInfo.setLoginName(loginNo + "");
				operatingUser(userInfo);
				break;
			case R.id.user_delete:
				if (selectID > -1) {
					// Deletes by the login name of the selected row; selectID is cleared
					// afterwards because the reloaded list can shift the indexes.
					helper.deleteUser(userList.get(selectID).getLoginName());
					getUserMsg();
					selectID = -1;
				}
				else {
					Toast.makeText(getActivity(), "请选择员工...", 1000).show();
				}
				break;
			case R.id.user_modify:
				addormodify = 1;
				if (selectID > -1) {
					ManagerInfo managerInfo2 = userList.get(selectID);
					operatingUser(managerInfo2);
				}
				else {
					Toast.makeText(getActivity(), "请选择员工...", 1000).show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fills the form for the current addormodify value and then shows it. Add mode clears the
	 * fields and checks role3 and status1. Modify mode shows the stored name and a hint in place
	 * of the password, and checks the radio that matches the stored role and status. A code
	 * outside the cases checks no radio.
	 */
	public void operatingUser(ManagerInfo managerInfo) {
		if (addormodify == 0) {// 添加
			userName.setText("");
			userPw.setText("");
			userPw.setHint("");
			userLoginname.setText(managerInfo.getLoginName());
			roleBtn1.setChecked(false);
			roleBtn2.setChecked(false);
			roleBtn3.setChecked(true);
			statusBtn1.setChecked(true);
			statusBtn2.setChecked(false);
		}
		else {// 修改
			userName.setText(managerInfo.getRealName());
			userPw.setHint("不填则不修改");
			// The password field is always emptied, so saving an edit without typing a password
			// takes the isOM path.
			userPw.setText("");
			userLoginname.setText(managerInfo.getLoginName());
			switch (managerInfo.getManagerRoot()) {
			case 0:
				roleBtn1.setChecked(true);
				break;
			case 1:
				roleBtn2.setChecked(true);
				break;
			case 2:
				roleBtn3.setChecked(true);
				break;
			default:
				break;
			}
			switch (managerInfo.getStat()) {
			case 0:
				statusBtn2.setChecked(true);
				break;
			case 1:
				statusBtn1.setChecked(true);
				break;
			default:
				break;
			}
		}
		addUserRl.setVisibility(View.VISIBLE);
	}
}
