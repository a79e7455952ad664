package com.lanbero.gamesdk.plugin.ali;

import java.util.Map;

/**
 * Alipay's answer from PayTask.payV2: resultStatus ("9000" paid, "6001" left by the user, ...),
 * the result text and a memo.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    /**
     * Missing keys leave the fields null; rawResult itself must not be null.
     */
    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
