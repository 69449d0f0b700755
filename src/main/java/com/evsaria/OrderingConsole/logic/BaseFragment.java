/*
 * Base class for fragments. A subclass names its layout with setContentView, and onCreateView then
 * inflates it, binds injected view fields and runs the data, view and listener hooks in that
 * order. The fragment acts as its own Refresh callback through the refresh field, which is set at
 * view creation and cleared on detach. The other hooks are empty defaults for subclasses to
 * override.
 */
package com.evsaria.OrderingConsole.logic;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import net.tsz.afinal.FinalActivity;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment implements Refresh {

    protected Refresh refresh;
    private int viewLayoutId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id must be set through setContentView before the view is created, because an
        // id of 0 is not a valid layout.
        View baseV = inflater.inflate(viewLayoutId, container, false);
        // Binding happens before the hooks run, so initView and initListener can use the injected
        // fields.
        FinalActivity.initInjectedView(this, baseV);
        refresh = this;
        initData();
        initView();
        initListener();
        return baseV;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, code that reads refresh gets null instead of this fragment.
        refresh = null;
    }

    protected void setContentView(int viewLayoutId) {
        this.viewLayoutId = viewLayoutId;
    }

    protected void initData() {
    }

    protected void initView() {
    }

    protected void initListener() {
    }

    public void onFClick(View v) {
    }

    @Override
    public void onRefresh(int taskId, Object... params) {
    }

    @Override
    public void onDoing(int taskId, Object... params) {
    }

    public void onFraResume() {
    }


    public void onFItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public boolean onFItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // By default a long click is not reported as consumed.
        return false;
    }
}
