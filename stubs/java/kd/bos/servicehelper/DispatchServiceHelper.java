// Stand-in for the host platform's service dispatcher: calls a service registered under cloud/app/service.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        throw new UnsupportedOperationException();
    }
}
