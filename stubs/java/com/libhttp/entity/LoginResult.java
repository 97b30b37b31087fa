// Stand-in for the camera vendor's HTTP client (com.libhttp), which can't be had here: the camera cloud's login answer.
package com.libhttp.entity;

public class LoginResult {
    private final String error_code;
    private final String UserID;
    private final String P2PVerifyCode1;
    private final String P2PVerifyCode2;

    public LoginResult(String errorCode, String userId, String verifyCode1, String verifyCode2) {
        this.error_code = errorCode;
        this.UserID = userId;
        this.P2PVerifyCode1 = verifyCode1;
        this.P2PVerifyCode2 = verifyCode2;
    }

    /** "0" when logged in. */
    public String getError_code() {
        return error_code;
    }

    public String getUserID() {
        return UserID;
    }

    public String getP2PVerifyCode1() {
        return P2PVerifyCode1;
    }

    public String getP2PVerifyCode2() {
        return P2PVerifyCode2;
    }
}
