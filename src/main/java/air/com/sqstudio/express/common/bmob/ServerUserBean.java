/*
 * Bmob user extended with account type, account key, nickname, paid flag and expiry date. isVip
 * treats any type code other than NORMAL's as VIP. SyncFromUser merges a freshly fetched copy into
 * the cached one and reports whether anything changed, which decides whether the account manager
 * saves the user and posts events.
 */
package air.com.sqstudio.express.common.bmob;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.common.constants.ApiConstants;
import air.com.sqstudio.express.common.util.StringUtils;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;

import java.util.Objects;

public class ServerUserBean extends BmobUser {

    /**
     * Integer code matching ApiConstants.AccountType.getCode, 0 for NORMAL up to 4 for FOREVER.
     */
    private Integer AccountType;

    private String AccountKey;

    private String NickName;

    /**
     * Paid flag, false until set.
     */
    private Boolean IsPayed=false;

    /**
     * Expiry instant that the account manager compares with server time to downgrade a VIP.
     */
    private BmobDate AccountToDate;


    public BmobDate getAccountToDate() {
        return AccountToDate;
    }

    public void setAccountToDate(BmobDate accountToDate) {
        AccountToDate = accountToDate;
    }

    public String getAccountKey() {
        return AccountKey;
    }

    public void setAccountKey(String accountKey) {
        AccountKey = accountKey;
    }

    public Integer getAccountType() {
        return AccountType;
    }

    public void setAccountType(Integer accountType) {
        AccountType = accountType;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }


    /**
     * Falls back in order nickname, phone number, email, objectId, skipping empty values; a user
     * with no nickname but a phone number shows the phone.
     */
    public String getUserDisplayName() {
        return !StringUtils.isEmpty(getNickName())? getNickName(): !StringUtils.isEmpty(getMobilePhoneNumber())? getMobilePhoneNumber():!StringUtils.isEmpty(getEmail())?getEmail():getObjectId();
    }

    /**
     * Unboxes AccountType; every non-zero code counts, e.g. EXP (1) is VIP.
     */
    public boolean isVip() {
        return getAccountType() != ApiConstants.AccountType.NORMAL.getCode();
    }

    public Boolean getPayed() {
        return IsPayed;
    }

    public void setPayed(Boolean payed) {
        IsPayed = payed;
    }

    /**
     * Copies each field that differs in curBean and returns true if anything changed. equals is
     * called on this object's values (NickName and EmailVerified, which may be unset, are compared
     * null-safely), so a null local field throws; a null on the curBean side counts as a difference
     * and is copied over.
     */
    public boolean SyncFromUser(ServerUserBean curBean) {
        boolean updated=false;
        if(!getAccountType().equals(curBean.getAccountType()))
        {
            setAccountType(curBean.getAccountType());
            updated=true;
        }
        App.logDebug("------- 2 "+getPayed()+"    "+curBean.getPayed());
        if(!getPayed().equals(curBean.getPayed()))
        {
            setPayed(curBean.getPayed());
            updated=true;
        }
        if(!getAccountKey().equals(curBean.getAccountKey()))
        {
            setAccountKey(curBean.getAccountKey());
            updated=true;
        }
        if(!getAccountToDate().equals(curBean.getAccountToDate()))
        {
            setAccountToDate(curBean.getAccountToDate());
            updated=true;
        }
        if(!Objects.equals(getNickName(), curBean.getNickName()))
        {
            setNickName(curBean.getNickName());
            updated=true;
        }
        if(!Objects.equals(getEmailVerified(), curBean.getEmailVerified()))
        {
            setEmailVerified(curBean.getEmailVerified());
            updated=true;
        }
        return updated;
    }
}
