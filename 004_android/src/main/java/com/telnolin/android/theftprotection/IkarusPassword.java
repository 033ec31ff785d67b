package com.telnolin.android.theftprotection;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Delegates all password operations to {@link IkarusDeviceLockerPassword}.
 *
 * @deprecated use {@link IkarusDeviceLockerPassword} instead.
 */
@Deprecated
public final class IkarusPassword {
    /**
     * Holds static delegates only and is never instantiated.
     */
    private IkarusPassword() {}

    /**
     * Saves the password to persistent storage.
     * 
     * @param context
     *            a non-null context.
     * @param plainPasswordString
     *            the non-null password string.
     */
    public static void savePassword(@NonNull Context context, @NonNull String plainPasswordString) {
        // Every method forwards its arguments unchanged. Behaviour, including null handling and
        // storage, is therefore that of IkarusDeviceLockerPassword.
        IkarusDeviceLockerPassword.savePassword(context, plainPasswordString);
    }
    
    /**
     * Checks if the specified password string corresponds to the saved password.
     * 
     * @param context
     *            a non-null context.
     * @param passwordString
     *            the non-null password to be checked.
     * @return true if there is a saved password and 'passwordString' is equal to the saved password, false otherwise.
     */
    public static boolean equalsSavedPassword(@NonNull Context context, @NonNull String passwordString) {
        return IkarusDeviceLockerPassword.equalsSavedPassword(context, passwordString);
    }

    /**
     * Clears the saved password.
     *
     * @param context
     *            the non-null context.
     */
    public static void clearPassword(@NonNull Context context) {
        IkarusDeviceLockerPassword.clearPassword(context);
    }

    /**
     * Checks if a password has been saved.
     * 
     * @param context
     *            the non-null context.
     * @return true if a password is saved, false otherwise.
     */
    public static boolean isPasswordSaved(@NonNull Context context) {
        return IkarusDeviceLockerPassword.isPasswordSaved(context);
    }
}
