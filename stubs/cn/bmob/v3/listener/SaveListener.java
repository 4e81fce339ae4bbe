/* Stand-in for the Bmob cloud SDK (not served): callback of a save or sign-up (e is null on success). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class SaveListener<T> {
    public abstract void done(T result, BmobException e);
}
