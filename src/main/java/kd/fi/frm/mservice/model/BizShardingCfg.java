/*
 * Mutable holder for one sharding configuration entry, made of five independent strings naming a
 * cloud, an app, a service, a method and a business object. It can be filled either through the
 * full constructor or through the no-arg constructor and the setters.
 */
package kd.fi.frm.mservice.model;

/**
 * 分片配置
 */
public class BizShardingCfg {

    private String cloudNumber;

    private String appNumber;

    private String serviceName;

    private String methodName;

    private String bizObj;

    /**
     * Leaves every field null until the matching setter is called.
     */
    public BizShardingCfg() {
    }

    /**
     * Arguments are stored in declaration order and exactly as passed, so null or empty values are
     * kept without any check.
     */
    public BizShardingCfg(String cloudNumber, String appNumber, String serviceName, String methodName, String bizObj) {
        this.cloudNumber = cloudNumber;
        this.appNumber = appNumber;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.bizObj = bizObj;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getBizObj() {
        return bizObj;
    }

    public void setBizObj(String bizObj) {
        this.bizObj = bizObj;
    }
}
