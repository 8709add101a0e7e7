// Stand-in for uni-app's JS callback: invoke answers once, invokeAndKeepAlive may be called again.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
