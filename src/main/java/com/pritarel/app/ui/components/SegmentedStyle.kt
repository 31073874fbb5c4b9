package com.pritarel.app.ui.components

// ---------- Segmented control ----------

enum class SegmentedStyle { Box, Underline }
