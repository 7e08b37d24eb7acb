package com.renvovel.desktop

// ── App state ─────────────────────────────────────────────────────────────────

/** Desktop connection state. */
private enum class UiState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
