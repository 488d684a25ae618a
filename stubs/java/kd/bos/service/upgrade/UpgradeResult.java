// Stand-in for the host platform's upgrade result.
package kd.bos.service.upgrade;

import java.util.HashMap;
import java.util.Map;

public class UpgradeResult {

    private boolean success = true;

    private String log;

    private Map<String, Object> data = new HashMap<>();

    public UpgradeResult() {
    }

    public UpgradeResult(Map<String, Object> data) {
        this.data = data;
        this.success = !Boolean.FALSE.equals(data.get("success"));
        this.log = (String) data.get("log");
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
