package com.renvovel.desktop

// ── App state ─────────────────────────────────────────────────────────────────

/** Desktop connection state. */
internal enum class UiState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
