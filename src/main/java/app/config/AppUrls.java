/*
 * Builds the server addresses the app opens or calls: fixed base addresses, and paths appended to
 * the configured API_HOST, which is read through ConfigHelper and so throws before AppConfig.init
 * has run.
 */
package app.config;

public class AppUrls {

    /**
     * isDebug
     */
    public static boolean isDebug() {
        return false;
    }

    /**
     * 后台地址，以 '/' 结尾（各地址直接拼接路径）。此时配置尚未初始化，不能读取 AppConfig。
     */
    public static String getBaseUrl() {
        return "https://lawyer-service.example/";
    }

    public static String getEmptyString() {
        return "";
    }

    public static boolean isAppExit(String url) {
        // Matches only the literal text "?isAppExit=true", so "a?isAppExit=true" gives true while
        // "a?x=1&isAppExit=true" gives false.
        if(url.contains("?isAppExit=true")){
            return true;
        }
        return  false;
    }

    public static String getVersionUrl() {
        return String.valueOf((Object) ConfigHelper.getValue(ConfigKey.API_HOST))+"lawyer-auth-app/static/apk/version.json";
    }

    public static String getPrivacyPolicyUrl() {
        return String.valueOf((Object) ConfigHelper.getValue(ConfigKey.API_HOST))+"lawyer-auth-app/static/apk/html/privacyPolicy.html";
    }

    public static String getSaveDeviceInfoUrl() {
        return String.valueOf((Object) ConfigHelper.getValue(ConfigKey.API_HOST))+"lawyerCertificationService/deviceInfo/saveDeviceInfo";
    }
    public static String getAgreementUrl() {
        return String.valueOf((Object) ConfigHelper.getValue(ConfigKey.API_HOST))+"lawyer-auth-app/static/apk/html/agreementRegister.html";
    }

    public static String getHomeUrl() {
        return String.valueOf((Object) ConfigHelper.getValue(ConfigKey.API_HOST))+"lawyer-auth-app/#/";
    }
    /**
     * 电子签组件地址
     */
    public static String getPinganBaseUrl() {
        return "https://sign-service.example/";
    }
    /**
     * 电子签 clientId
     */
    public static String getClientId(){
        return "YOUR_CLIENT_ID";
    }
}
