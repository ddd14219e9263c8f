package vendor.apm.store;

/**
 * 用户使用的一些数据, 如 自定义的 事件
 */
public class BaseStore {
}
