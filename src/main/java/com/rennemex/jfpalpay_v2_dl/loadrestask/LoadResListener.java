package com.rennemex.jfpalpay_v2_dl.loadrestask;

/**
 * 资源加载结果的监听
 */
public interface LoadResListener {

    /**
     * @param success 加载是否成功
     * @param result  加载结果的说明
     */
    void onHasComplete(boolean success, String result);
}
