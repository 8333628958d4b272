/*
 * Result of one pull call: a status code, a payload, and the token or task id the call returned.
 * Tests expect 1 on success, 0 when the server refuses and 2 when it cannot be reached.
 */
package cn.gallenex.pojo;

public class OutParam {
    private int status;
    /**
     * Login puts the schemas here as a JSONObject, while pullTask puts the task here as a JSON
     * string.
     */
    private Object data;
    private String tokenId;
    private String taskId;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
