/*
 * Bmob row describing one payment: the order it pays for, the paying user's objectId, the amount,
 * the covered period from fromDate to toDate, when it was paid and how. It only holds values
 * through getters and setters and has no logic of its own.
 */
package air.com.sqstudio.express.common.bmob;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;

public class ServerPayBean extends BmobObject {


    private String OrderId;

    private String UserObjectId;

    /**
     * Boxed, so it is null until a value is set or loaded.
     */
    private Double Money;

    /**
     * fromDate and toDate bound the period the payment covers; payDate records when it was made.
     */
    private BmobDate fromDate;

    private BmobDate toDate;

    private BmobDate payDate;

    private String PayType;

    public String getOrderId() {
        return OrderId;
    }

    public void setOrderId(String orderId) {
        OrderId = orderId;
    }

    public String getUserObjectId() {
        return UserObjectId;
    }

    public void setUserObjectId(String userObjectId) {
        UserObjectId = userObjectId;
    }

    public Double getMoney() {
        return Money;
    }

    public void setMoney(Double money) {
        Money = money;
    }

    public BmobDate getFromDate() {
        return fromDate;
    }

    public void setFromDate(BmobDate fromDate) {
        this.fromDate = fromDate;
    }

    public BmobDate getToDate() {
        return toDate;
    }

    public void setToDate(BmobDate toDate) {
        this.toDate = toDate;
    }

    public BmobDate getPayDate() {
        return payDate;
    }

    public void setPayDate(BmobDate payDate) {
        this.payDate = payDate;
    }

    public String getPayType() {
        return PayType;
    }

    public void setPayType(String payType) {
        PayType = payType;
    }
}
