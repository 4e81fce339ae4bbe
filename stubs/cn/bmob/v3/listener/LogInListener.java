/* Stand-in for the Bmob cloud SDK (not served): callback of a log-in (user is null on failure). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class LogInListener<T> {
    public abstract void done(T user, BmobException e);
}
