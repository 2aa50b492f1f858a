/*
 * Stand-in for ShareSDK's WeiboActionListener (cn.sharesdk.framework), which no package registry
 * we reach serves. See AbstractWeibo: only onError is ever called.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface WeiboActionListener {

    void onComplete(AbstractWeibo weibo, int action, HashMap<String, Object> res);

    void onError(AbstractWeibo weibo, int action, Throwable t);

    void onCancel(AbstractWeibo weibo, int action);
}
