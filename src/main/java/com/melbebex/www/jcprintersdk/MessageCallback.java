package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

/**
 * Description : 回调类
 *
 **/

public interface MessageCallback {

    /**
     * 消息回调
     *
     *@param tag 标签
     *@param msg 消息
     */
    void onMessage(@NonNull String tag, @NonNull String msg);
}
