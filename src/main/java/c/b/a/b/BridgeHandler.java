package c.b.a.b;

/**
 * JS 调用原生的处理器：按名称注册到 PAWebView，收到页面数据后通过 function 应答页面。
 */
public interface BridgeHandler {
    void handle(String data, BridgeCallback function);
}
