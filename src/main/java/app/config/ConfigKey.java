/*
 * Names the entries of AppConfig's shared value map, used as its keys by the setters and by
 * getValue.
 */
package app.config;

public enum ConfigKey {
    API_HOST,
    APPLICATION_CONTEXT,
    CONFIG_READY,
    ICON,
    LOADER_DELAYED,
    INTERCEPTOR,
    WE_CHAT_APP_ID,
    WE_CHAT_APP_SECRET,
    ACTIVITY,
    HANDLER,
    JAVASCRIPT_INTERFACE,
    LOGIN_NAME
}
