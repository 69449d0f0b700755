package com.evsaria.OrderingConsole.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with load-more and refresh callbacks. Its first row (position 0) is always the refresh
 * header, so list positions run one ahead of the adapter's. While pull-load is on, a "load more"
 * footer is shown; tapping it, or scrolling to the end of the list, calls onLoadMore. While
 * pull-refresh is on, dragging the list down past its top shows the header and calls onRefresh.
 * Each callback fires once until the caller answers with stopLoadMore or stopRefresh.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final String FOOTER_NORMAL = "查看更多";
    private static final String FOOTER_LOADING = "正在加载...";
    private static final String HEADER_REFRESHING = "正在刷新...";

    private IXListViewListener listener;
    private TextView header;
    private TextView footer;
    private boolean pullLoadEnable;
    private boolean pullRefreshEnable;
    private boolean loading;
    private boolean refreshing;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(pad, pad, pad, pad);
        header.setText(HEADER_REFRESHING);
        header.setVisibility(GONE);
        FrameLayout headerRow = new FrameLayout(context);   // no height while the header is hidden
        headerRow.addView(header);
        addHeaderView(headerRow, null, false);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(pad, pad, pad, pad);
        footer.setText(FOOTER_NORMAL);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        if (enable == pullLoadEnable) {
            return;
        }
        pullLoadEnable = enable;
        if (enable) {
            addFooterView(footer, null, false);
        } else {
            removeFooterView(footer);
            loading = false;
            footer.setText(FOOTER_NORMAL);
        }
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            stopRefresh();
        }
    }

    public void stopRefresh() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    public void stopLoadMore() {
        loading = false;
        footer.setText(FOOTER_NORMAL);
    }

    private void startLoadMore() {
        if (!pullLoadEnable || loading || listener == null) {
            return;
        }
        loading = true;
        footer.setText(FOOTER_LOADING);
        listener.onLoadMore();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a scroll the user ends at the footer loads more; a short list that shows its
        // footer from the start waits for a tap.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // A finger dragging down while the list is already at its top.
        if (isTouchEvent && deltaY < 0 && pullRefreshEnable && !refreshing && listener != null) {
            refreshing = true;
            header.setVisibility(VISIBLE);
            listener.onRefresh();
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
