// Stand-in for the host platform's app start hook: the runner calls start() of every registered starter.
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {

    void start();
}
