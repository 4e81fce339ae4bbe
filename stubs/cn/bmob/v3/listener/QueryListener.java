/* Stand-in for the Bmob cloud SDK (not served): callback of a one-value query (e is null on success). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListener<T> {
    public abstract void done(T result, BmobException e);
}
