/*
 * Drives the Android runtime-permission flow for one activity and a fixed list of permissions.
 * assertPermissions returns true at once when everything is granted or before Android 6.0;
 * otherwise it shows an explanation dialog whose OK button requests the permissions with code 1.
 * The activity must forward its onRequestPermissionsResult here, which notifies the
 * PermissionEvents listener on success or, when the system will no longer prompt, offers the app
 * settings screen. The showingPermissionDialog and killActivity fields are shared across these
 * calls and the dialog callbacks.
 */
package com.galleza.intra.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.galleza.intra.R;

public class PermissionHelper {

	private final static int REQUEST_PERMISSIONS = 1;
	private final Activity activity;
	private final String[] allPermissions;
	private final PermissionEvents events;

	/**
	 * Keeps explanation dialogs from stacking. Either button clears it.
	 */
	private boolean showingPermissionDialog = false;
	/**
	 * Set by each assertPermissions call and read when a dialog is cancelled: true finishes the
	 * activity.
	 */
	private boolean killActivity = false;

	/**
	 * PermissionHelper.OnPermissionsEventListener 별도의 리스너 분리
	 */
	public interface PermissionEvents {
		/**
		 * 권한 획득 콜백 이벤트
		 */
		void onPermissionAcquired();
	}

	/**
	 * PermissionHelper
	 *
	 * @param activity       엑티비티 전달
	 * @param allPermissions 권한 목록
	 */
	public PermissionHelper(@NonNull Activity activity, @NonNull String[] allPermissions, @Nullable PermissionEvents events) {
		this.activity = activity;
		this.allPermissions = allPermissions;
		this.events = events;
	}

	public boolean hasPermissions() {
		Pair<Boolean, Boolean> pair = checkPermissions(this.allPermissions);
		return pair.first != null ? pair.first : false;
	}

	/**
	 * 퍼미션 체크
	 *
	 * @param killActivity 화면 종료 여부
	 * @return true: 성공 / false: 실패
	 */
	public boolean assertPermissions(boolean killActivity) {

		this.killActivity = killActivity;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (hasPermissions()) {
				// 퍼미션이 모두 획득된 경우
				return true;
			}
			else {
				// 퍼미션을 요청한다.
				requestPermissionsRationale();
			}
			// False only means a request has started; the outcome arrives later through
			// onRequestPermissionsResult.
			return false;
		}
		return true;
	}

	public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Returning true tells the caller the result belonged to this helper, even when nothing
		// was granted.
		if (requestCode == REQUEST_PERMISSIONS) {
			// An interrupted request delivers empty arrays: nothing was granted.
			if (grantResults.length == 0)
				return true;

			// Checks the permissions named in the result, not the full list held by the helper.
			Pair<Boolean, Boolean> pair = checkPermissions(permissions);

			boolean success = pair.first != null ? pair.first : false;
			boolean shouldShowRequestPermissionRationale = pair.second != null ? pair.second : false;

			if (success) {
				raisePermissionAcquired();
			}
			else if (!shouldShowRequestPermissionRationale && !showingPermissionDialog) {
				// A denial with no rationale to show usually means the user chose not to be asked
				// again, so only the settings screen can grant it.
				showingPermissionDialog = true;
				AlertDialog.Builder builder = DialogHelper.initOkCancelDialog(this.activity, activity.getString(R.string.msg_need_permissions),
						(dialog, which) -> {
							showingPermissionDialog = false;
							activity.runOnUiThread(() -> {
								Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.setData(uri);
								activity.startActivity(intent);
							});
						},
						(dialog, which) -> {
							showingPermissionDialog = false;
							if (killActivity)
								activity.finish();
						});

				DialogHelper.safeShow(this.activity, builder);
			}

			return true;
		}

		return false;
	}

	private void requestPermissionsRationale() {
		Pair<Boolean, Boolean> pair = checkPermissions(this.allPermissions);

		boolean success = pair.first != null ? pair.first : false;
		boolean shouldShowRequestPermissionRationale = pair.second != null ? pair.second : false;

		if (!success) {
			// Both branches show the same message and request on OK; only the second first checks
			// that no dialog is already showing.
			if (shouldShowRequestPermissionRationale) {
				showingPermissionDialog = true;
				AlertDialog.Builder builder = DialogHelper.initOkCancelDialog(activity, activity.getString(R.string.msg_need_permissions),
						(dialog, which) -> {
							showingPermissionDialog = false;
							this.requestPermissions();
						},
						(dialog, which) -> {
							showingPermissionDialog = false;
							if (killActivity)
								activity.finish();
						});

				DialogHelper.safeShow(this.activity, builder);
			}
			else if (!showingPermissionDialog) {
				showingPermissionDialog = true;
				AlertDialog.Builder builder = DialogHelper.initOkCancelDialog(activity, activity.getString(R.string.msg_need_permissions),
						(dialog, which) -> {
							showingPermissionDialog = false;
							this.requestPermissions();
						},
						(dialog, which) -> {
							showingPermissionDialog = false;
							if (killActivity)
								activity.finish();
						});

				DialogHelper.safeShow(this.activity, builder);
			}
		}
	}

	private void requestPermissions() {
		this.activity.requestPermissions(this.allPermissions, REQUEST_PERMISSIONS);
	}

	/**
	 * Returns (all granted, any denied permission needs a rationale); a granted CAMERA plus a
	 * denied storage permission with rationale gives (false, true).
	 */
	private Pair<Boolean, Boolean> checkPermissions(String[] permissions) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return new Pair<>(true, false);

		boolean success = true;
		boolean shouldShowRequestPermissionRationale = false;

		for (String permission : permissions) {
			if (this.activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				// The rationale flag is gathered only from permissions that are still denied.
				shouldShowRequestPermissionRationale |= this.activity.shouldShowRequestPermissionRationale(permission);
				success = false;
			}
		}

		return new Pair<>(success, shouldShowRequestPermissionRationale);
	}

	/**
	 * 후속 처리 이벤트
	 */
	private void raisePermissionAcquired() {
		if (this.events != null)
			this.events.onPermissionAcquired();
	}
}
