@file:JvmName("CaptureActivityKt")

package de.fenlebex.android.tomapp

const val PERMISSIONS_REQUEST_CAMERA = 1000
