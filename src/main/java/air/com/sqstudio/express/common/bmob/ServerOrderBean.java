/*
 * Bmob row for one waybill owned by a user. getOrderID joins company id and order code so rows can
 * be matched against local waybills. CheckOrderInfo copies the local signed state and note into
 * the row and reports whether it now needs an update.
 */
package air.com.sqstudio.express.common.bmob;

import air.com.sqstudio.express.common.courier.Waybill;

import cn.bmob.v3.BmobObject;

public class ServerOrderBean extends BmobObject {

    private String UserObjectID;


    private String OrderCode ="";

    private String CompanyID ="";

    private String OrderNote ="";

    /**
     * Signed flag of the waybill, false until set.
     */
    private Boolean isCheck=false;

    /**
     * Returns true if the signed flag or the note differed, after overwriting the row's values
     * with the local ones. A row signed false with note "" checked against a signed waybill noted
     * "x" ends up true and "x".
     */
    public boolean CheckOrderInfo(Waybill obj)
    {
        boolean updated = false;
       if(obj.isSigned()!=isCheck())
       {
           setCheck(obj.isSigned());
           updated=true;
       }
        if (!obj.getNote().equals(getOrderNote())) {
            setOrderNote(obj.getNote());
            return true;
        }
        return updated;
    }

    public String getUserObjectID() {
        return UserObjectID;
    }

    public void setUserObjectID(String userObjectID) {
        UserObjectID = userObjectID;
    }

    public String getOrderCode() {
        return OrderCode;
    }

    public void setOrderCode(String orderCode) {
        OrderCode = orderCode;
    }

    public String getCompanyID() {
        return CompanyID;
    }

    public void setCompanyID(String companyID) {
        CompanyID = companyID;
    }

    public String getOrderNote() {
        return OrderNote;
    }

    public void setOrderNote(String orderNote) {
        OrderNote = orderNote;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }
    /**
     * Company id followed by order code, with no separator, e.g. "ab" and "123" give "ab123".
     */
    public String getOrderID()
    {
        return getCompanyID()+getOrderCode();
    }
}
