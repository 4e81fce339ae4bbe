/* Stand-in for the Bmob cloud SDK (not served): callback of a query for a list of objects (e is null on success). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

import java.util.List;

public abstract class FindListener<T> {
    public abstract void done(List<T> result, BmobException e);
}
