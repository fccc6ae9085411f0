/*
 * Click callback that launches the multiple-permission request with the list given when it was
 * built; the results reach the launcher's registered callback.
 */
package com.brirefen.bluetoothchat

import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestPermissionsClick(
    private val permissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionList: Array<String>,
) : () -> Unit {
    override fun invoke() = permissionsLauncher.launch(permissionList)
}
