/*
 * Checks for read and write external storage permission. When either is missing, it starts the
 * system request under request code 12, first showing an explanation dialog if the platform says
 * one is due. The caller's callback is kept in a static field for getPendingCallback to return
 * later; nothing in this class calls it.
 */
package alnolor.instasaver.instasave.util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import unnamed.ErrorReporter;

public class StoragePermissions {

  /**
   * Holds only the latest request's callback; a new request replaces it, and it is never cleared
   * here.
   */
  private static PermissionCallback pendingCallback;

  public interface PermissionCallback {
    void onPermissionGranted();
  }

  /**
   * 检查并请求存储权限
   * @return true表示已有权限，false表示已发起权限请求
   */
  public static boolean requestStoragePermission(Activity activity, PermissionCallback callback) {
    try {
      if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED &&
          ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED) {
        return true; // 已有权限，可直接执行后续操作
      } else {
        // 引导用户解释需要权限
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          // 显示解释对话框
          showPermissionRationale(activity);
        } else {
          // 请求权限
          ActivityCompat.requestPermissions(activity,
              new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE},
              12);
        }
        // Set on both the explanation path and the direct request, but not when both permissions
        // are already granted, where the caller goes on after true.
        pendingCallback = callback;
        return false; // 正在请求权限，等待结果
      }
    } catch (Exception e) {
      // On failure no request is started and no callback is stored, yet false is returned just as
      // for a pending request.
      e.printStackTrace();
      ErrorReporter.getInstance().report(activity, e);
      return false;
    }
  }

  /**
   * The positive button asks for the same two permissions with the same request code as the direct
   * path. The negative button has no listener, so it only closes the dialog and no request is
   * made.
   */
  public static void showPermissionRationale(Activity activity) {
    try {
      final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
      builder.setTitle(activity.getString(2131624232));
      builder.setMessage(activity.getString(2131624259));

      builder.setPositiveButton(activity.getString(2131623975), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          // 确认按钮点击时请求权限
          ActivityCompat.requestPermissions(activity,
              new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE},
              12);
        }
      });

      // 添加取消按钮
      builder.setNegativeButton(activity.getString(2131623981), null);

      // 显示对话框
      builder.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static PermissionCallback getPendingCallback() {
    return pendingCallback;
  }
}
