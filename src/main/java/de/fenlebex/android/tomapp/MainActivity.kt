package de.fenlebex.android.tomapp

const val FILECHOOSER_RESULTCODE = 1

const val REQUEST_SELECT_FILE = 100

const val REQUEST_UPDATE = 200
