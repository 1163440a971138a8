/*
 * Represents an error code with a formatted timestamp and an optional string map. The code passes
 * through replacePre both when it is stored and when it is read, so numeric codes with leading
 * zeros come out normalised. The static factories stamp the current time.
 */
package app.data.model;

import common.DateUtil2;
import common.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ErrorRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String time;

    private String code;

    private Map<String, String> map;

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }

    /**
     * Formats the epoch-millisecond time as "yyyy-MM-dd HH:mm:ss"; the String constructor below
     * stores its time unchanged and unchecked.
     */
    public ErrorRecord(String code, long time) {
        this.time = DateUtil2.formatDate(time, "yyyy-MM-dd HH:mm:ss");
        setCode(code);
    }

    public ErrorRecord(String code, String time) {
        this.time = time;
        setCode(code);
    }

    public String getTime() {
        return this.time;
    }

    public String getCode() {
        return replacePre(this.code);
    }

    public void setCode(String code) {
        this.code = replacePre(code);
    }

    public static ErrorRecord create(String code) {
        code = replacePre(code);
        return new ErrorRecord(code, System.currentTimeMillis());
    }

    public static ErrorRecord create(String code, Map<String, String> map1) {
        code = replacePre(code);
        ErrorRecord errorRecord = new ErrorRecord(code, System.currentTimeMillis());
        errorRecord.setMap(map1);
        return errorRecord;
    }

    /**
     * Returns null when code is empty, so callers must check for null; only a non-empty title is
     * put in a new map under the key "title".
     */
    public static ErrorRecord createTitleMap(String code, String title) {
        ErrorRecord errorRecord;
        if (StringUtil.isEmpty(code)) {
            errorRecord = ErrorRecord.createNull();
        } else {
            if (StringUtil.isEmpty(title)) {
                errorRecord = ErrorRecord.create(code);
            } else {
                Map<String, String> map1 = new HashMap<String, String>();
                map1.put("title", title);
                errorRecord = ErrorRecord.create(code, map1);
            }
        }
        return errorRecord;
    }

    public static ErrorRecord createNull() {
        return null;
    }

    // Strips leading zeros from purely numeric codes of 2 to 9 digits
    private static String replacePre(String code) {
        if (!StringUtil.isEmpty(code)) {
            if (code.startsWith("0")) {
                // Example: "0042" gives "42" and "007" gives "7". A single "0", "0x12" and the
                // ten-digit "0123456789" fail the pattern and are returned unchanged.
                if (code.matches("\\d{2,9}")) {
                    char[] chArr = code.toCharArray();
                    StringBuilder sbb = new StringBuilder();
                    for (char ch : chArr) {
                        if (sbb.length() == 0 && ch == '0') continue;
                        sbb.append(ch);
                    }
                    code = sbb.toString();
                }
            }
        }
        return code;
    }

}
