/*
 * Pairs a numeric result code with a message. getResultMessage does not return the stored text: it
 * always derives a fixed text from resultId through translateMsg.
 */
package com.renlavik.edu.business;

public class ServerResponse {
    int resultId;
    String resultMessage;

    public ServerResponse(int resultId, String resultMessage) {
        this.resultId = resultId;
        this.resultMessage = resultMessage;
    }

    public int getResultId() {
        return resultId;
    }

    public String getResultMessage() {
        return translateMsg(resultId);
    }

    /**
     * Maps 1 to the success text and 0 to the wrong-account-or-password text. Any other code is
     * embedded in a fallback text; for example, 7 gives "未知返回值，result为7".
     */
    protected String translateMsg(int resultId) {
        String str = "";

        switch (resultId) {
            case 1:
                str = "成功";
                break;
            case 0:
                str = "用账号或密码错误";
                break;
            default:
                str = "未知返回值，result为" + resultId;
        }

        return str;
    }
}
