/*
 * Maps the four account kinds to the codes "0" to "3". toString returns the code, and both
 * getTypeByString overloads compare it to a stored string to get a constant back.
 */
package kd.bos.dc.mc.tenant;

public enum AccountType {
    /**
     * 云之家公有云
     */
    YzjPublicCloud("0"),
    /**
     * 云之家专有云
     */
    YzjPrivateCloud("1"),
    /**
     * 自建
     */
    SelfCreate("2"),
    /**
     * 第三方
     */
    ThridParty("3");

    AccountType(String code) {
        this.code = code;
    }

    String code;

    @Override
    public String toString() {
        return code;
    }

    /**
     * A null or unmatched string yields SelfCreate, e.g. "7" gives SelfCreate while "1" gives
     * YzjPrivateCloud; the other overload returns its caller-supplied default instead.
     */
    public static AccountType getTypeByString(String typeString) {
        AccountType returnType = AccountType.SelfCreate;
        for (AccountType type : AccountType.values()) {
            if (type.toString().equals(typeString)) {
                returnType = type;
                break;
            }
        }
        return returnType;
    }

    public static AccountType getTypeByString(String typeString, AccountType defaultType) {
        AccountType returnType = defaultType;
        for (AccountType type : AccountType.values()) {
            if (type.toString().equals(typeString)) {
                returnType = type;
                break;
            }
        }
        return returnType;
    }

}
