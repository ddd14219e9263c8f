package app.permission;

import android.Manifest;

import cn.com.telberio.smartcity.haolvshi.base.PermissionActivity;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * 权限申请工具类
 */
public final class PermissionHelper {

    /**
     * Both permissions are checked and requested together. Request code 0 must match the check in
     * handleRequestResult.
     */
    public static final String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Returns the array of requested permissions.
     */
    public static String[] getPermissions(){
        // Returns the shared array itself, so a caller that writes into it changes what later
        // requests ask for.
        return permissions;
    }

    /**
     * Requests the permissions, or shows a dialog with rationale
     * if one should be shown.
     *
     * @param activity PermissionActivity
     */
    public static void requestPermissions(PermissionActivity activity){
        // 权限未全部授予
        if (! PermissionUtils.hasSelfPermissions(activity,permissions)) {
            // 是否需要先向用户说明
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity,permissions)) {
                // 给用户的弹窗提示再次进行权限申请，带有回调
                activity.showPermissionRationale(new PermissionCallback(activity));
            }else{
                // 直接发起系统权限申请
                androidx.core.app.ActivityCompat.requestPermissions(activity,permissions,0);
            }

        } else {
            // 已经拥有该权限，无需申请
            activity.onPermissionGranted();
        }
    }

    /**
     * Handles the request result depending on {@code activity}.
     * <p>
     * Should be called from the activity's onRequestPermissionsResult
     * with the corresponding parameters.
     *
     * @param activity      Current handling activity.
     * @param requestCode Result from onRequestPermissionResult.
     * @param grantResults Result from onRequestPermissionResult.
     */
    public static void handleRequestResult(PermissionActivity activity,
                                           int requestCode, int[] grantResults) {
        // Results for any other request code are ignored. 0 is the code both request paths use.
        if (requestCode == 0) {
            // On failure, the same shouldShowRequestPermissionRationale check used in
            // requestPermissions picks between the never-ask-again and denied callbacks.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                // 用户同意了权限申请
                activity.onPermissionGranted();
            } else {
                // 之前设置了不要再弹窗了
                if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions)) {
                    activity.onPermissionsNeverAskAgain();
                } else {
                    // 用户拒绝了权限申请，但可以重新申请
                    activity.onPermissionsDenied();
                }
            }
        }
    }

    /**
     * Passed to showPermissionRationale. proceed re-requests with code 0, and cancel reports a
     * denial.
     */
    private static final class PermissionCallback implements PermissionRequest {
        /**
         * Held weakly so a pending dialog does not keep the activity alive. Once it has been
         * collected, proceed and cancel do nothing.
         */
        public final WeakReference<PermissionActivity> activityRef;

        public PermissionCallback(PermissionActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            PermissionActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // 点击弹窗的确定按钮的时候，进行权限申请
            androidx.core.app.ActivityCompat.requestPermissions(activity,
                    PermissionHelper.getPermissions(),
                    // 请求码
                    0);
        }

        @Override
        public void cancel() {
            PermissionActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onPermissionsDenied();
        }
    }
}
