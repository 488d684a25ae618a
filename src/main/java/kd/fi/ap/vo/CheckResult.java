/*
 * Pairs a pass flag with a message; ispass is false until set, so a fresh result reads as failed.
 */
package kd.fi.ap.vo;

/**
 * 校验结果：是否通过及提示信息。
 */
public class CheckResult {

    private boolean ispass;
    private String message;

    public boolean isIspass() {
        return ispass;
    }

    public void setIspass(boolean ispass) {
        this.ispass = ispass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
