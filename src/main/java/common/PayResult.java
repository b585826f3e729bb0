/*
 * Splits a raw payment result string into its resultStatus and result fields. Other fields are
 * ignored, and a missing field, or a null input, leaves its value null.
 */
package common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A payment SDK's result: fields "key={value}" joined by ';', e.g. resultStatus={9000};memo={};result={...}. */
public class PayResult {
    /**
     * Each value runs lazily up to a '}' that is followed by ';key={' or by the end, so braces
     * inside a value survive: result={a{b}} gives a{b}.
     */
    private static final Pattern FIELD = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) return;
        Matcher m = FIELD.matcher(rawResult);
        while (m.find()) {
            // If a key repeats, its last value wins.
            if ("resultStatus".equals(m.group(1))) resultStatus = m.group(2);
            else if ("result".equals(m.group(1))) result = m.group(2);
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
