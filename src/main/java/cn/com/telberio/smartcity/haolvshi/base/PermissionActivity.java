/*
 * A subclass implements onPermissionGranted and calls requestAppPermissions; the remaining methods
 * are the callbacks PermissionHelper drives, and both denial paths send the user to the same
 * settings guide.
 */
package cn.com.telberio.smartcity.haolvshi.base;

import app.permission.PermissionDialogListener;
import app.permission.PermissionHelper;
import app.ui.PermissionDialogManager;

import permissions.dispatcher.PermissionRequest;

/**
 * 需要运行时权限（读取设备信息、存储）的页面。PermissionHelper 发起申请并回调这里的方法。
 */
public abstract class PermissionActivity extends BaseActivity {

  /**
   * 权限全部授予后调用
   */
  public abstract void onPermissionGranted();

  public void requestAppPermissions() {
    PermissionHelper.requestPermissions(this);
  }

  /**
   * 向用户说明申请原因：确定后再次申请，取消则按拒绝处理。
   */
  public void showPermissionRationale(PermissionRequest request) {
    String title = "权限申请";
    String content = "示例应用需要获取设备信息和存储空间权限，用于设备认证和文件的读取、存储，请在接下来的系统弹框中允许。";
    // The listener keeps this activity and the pending request, so the dialog's answer acts on
    // that same request.
    PermissionDialogManager.getInstance().showDialog(this, title, content, "取消", "确定",
        true, new PermissionDialogListener(this, request));
  }

  /**
   * 用户拒绝了权限申请，引导去设置页开启
   */
  public void onPermissionsDenied() {
    PermissionDialogManager.getInstance().showSettingsGuide(this);
  }

  /**
   * 用户选择了不再询问，只能去设置页开启
   */
  public void onPermissionsNeverAskAgain() {
    PermissionDialogManager.getInstance().showSettingsGuide(this);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Passes the system's answer to PermissionHelper, which leads to the callbacks above; only the
    // request code and grant results go along, not the permission names.
    PermissionHelper.handleRequestResult(this, requestCode, grantResults);
  }
}
