/*
 * Base for fragments that share one request helper, the application context and the app config,
 * all set up in onCreateView before the subclass builds its view through _onCreateView. Subclasses
 * send requests through Request, which relies on onCreateView having run first so that the helper
 * exists. A static helper builds per-tab keys, and onFragmentChanged raises a one-way initialised
 * flag.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.AppConfig;
import com.evsaria.OrderingConsole.managerUI.AppContext;

public abstract class BaseFragment extends Fragment {

    public static final String LASTEST_ITEM = "lastest_item";

    private RequestAction mRequestAction;

    protected AppContext appContext;

    private AppConfig mAppConfig;

    protected boolean isInited = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The helper is created at most once per fragment instance, so a view rebuilt after a
        // back-stack return reuses it.
        initRequest();
        if (appContext == null)
            appContext = (AppContext) getActivity().getApplication();
        mAppConfig = AppConfig.getAppConfig(getActivity());

        View view = _onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    /**
     * Subclasses build and return their layout here; appContext and the config are already set
     * when it runs.
     */
    public abstract View _onCreateView(LayoutInflater inflater,
                                       ViewGroup container, Bundle savedInstanceState);

    private void initRequest() {
        if (null == mRequestAction)
            mRequestAction = new RequestAction(getActivity());
    }


    /**
     * 供外部调用，标记界面已初始化
     */
    public void onFragmentChanged() {
        if (isInited == false) {
            isInited = true;
        }
    }

    /**
     * Appends the tab id after an underscore; for example, tab 3 gives "lastest_item_3".
     */
    public static String getLastestKey(int tabId) {
        return LASTEST_ITEM + "_" + tabId;
    }

    /**
     * Calling this before onCreateView would hit a null helper, because initRequest only runs
     * there.
     */
    protected void Request(TaskInfo taskinfo,
                           RequestAction.IJSONtoObjectUtil jsontoObjectUtil) {
        mRequestAction.Request(taskinfo, jsontoObjectUtil);
    }


}
