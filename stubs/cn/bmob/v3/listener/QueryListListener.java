/* Stand-in for the Bmob cloud SDK (not served): callback of a batch, one result per object (e is null on success). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

import java.util.List;

public abstract class QueryListListener<T> {
    public abstract void done(List<T> result, BmobException e);
}
