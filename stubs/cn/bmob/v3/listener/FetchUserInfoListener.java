/* Stand-in for the Bmob cloud SDK (not served): callback of a fetch of the current user (e is null on success). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class FetchUserInfoListener<T> {
    public abstract void done(T info, BmobException e);
}
