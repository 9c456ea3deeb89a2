/*
 * Acts as both a permission callback and a swipe-to-refresh listener for one web fragment, passing
 * each event to a static BaseWebFragment method. The permission result is cast to Boolean before
 * it is passed on.
 */
package hk.ralteto.schoolinkdev.base;

import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class WebRefreshCallback implements ActivityResultCallback, SwipeRefreshLayout.OnRefreshListener {

    /**
     * 使用此回调的父类对象
     */
    public final BaseWebFragment fragment;

    /**
     * @param object Boolean（是否获得权限）
     */
    @Override
    public void onActivityResult(final Object object) {
        // 回调处理结果
        BaseWebFragment.handlePermissionResult(this.fragment, (Boolean) object);
    }

    /**
     * 刷新此页面
     */
    @Override
    public void onRefresh() {
        BaseWebFragment.refresh(this.fragment);
    }

    public WebRefreshCallback(final BaseWebFragment fragment) {
        this.fragment = fragment;
    }
}
