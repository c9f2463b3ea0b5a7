/*
 * Checks one Android runtime permission for a context. Returns 0 when it is granted and -7 when it
 * is not, matching the error codes the audio controller returns.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;

public final class PermissionChecker {
    public static int checkPermission(Context context, String permissionType) {
        int errorCode = 0;
        int checkResult = ContextCompat.checkSelfPermission(context, permissionType);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            // permission not granted
            errorCode = AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied;
        }
        return errorCode;
    }
}
