/* Stand-in for the Bmob cloud SDK (not served): the outcome of one object in a batch. */
package cn.bmob.v3.datatype;

import cn.bmob.v3.exception.BmobException;

public class BatchResult {
    private final String objectId;
    private final String updatedAt;
    private final BmobException error;

    public BatchResult(String objectId, String updatedAt, BmobException error) {
        this.objectId = objectId;
        this.updatedAt = updatedAt;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public BmobException getError() {
        return error;
    }
}
