/*
 * Builds a bottom sheet for choosing a photo source. UploadSourceSheet places two
 * UploadSourceOption rows, camera first and gallery second, inside BottomSheet. Each row's tap
 * goes to onCamera or onGallery, and closing goes to onClose. The sheet holds no state, and every
 * label has a default string that the caller can override.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
fun UploadSourceSheet(
    title: String = "上传照片",
    cameraTitle: String = "拍摄上传",
    cameraSubtitle: String = "调用相机拍摄，原图自动保留在本机",
    galleryTitle: String = "相册上传",
    gallerySubtitle: String = "从手机相册挑选照片",
    onClose: () -> Unit,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
) {
    BottomSheet(title = title, onClose = onClose, {}) {
        UploadSourceOption(
            icon = "📷",
            title = cameraTitle,
            subtitle = cameraSubtitle,
            onClick = onCamera,
        )
        Spacer(Modifier.height(10.rpx()))
        UploadSourceOption(
            icon = "🖼",
            title = galleryTitle,
            subtitle = gallerySubtitle,
            onClick = onGallery,
        )
        // The trailing spacer adds room below the gallery row, at the bottom of the sheet's
        // content.
        Spacer(Modifier.height(8.rpx()))
    }
}

/**
 * A single tappable row made of an emoji icon, a title over a subtitle, and a chevron on the
 * right.
 */
@Composable
fun UploadSourceOption(
    icon: String,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // Clipping comes before clickable so the press ripple keeps the rounded corners. Padding comes
    // after clickable so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.rpx()))
            .clickable { onClick() }
            .padding(horizontal = 20.rpx(), vertical = 22.rpx()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The end padding is applied inside the clip, so the gap before the text belongs to the
        // icon's box.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.rpx()))
                .padding(end = 16.rpx()),
        ) {
            Text(text = icon, fontSize = 40.rpxText())
        }
        // weight(1f) gives the text all width left after the icon and chevron, so long labels
        // ellipsize instead of pushing the chevron off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = Pal.ink,
                fontSize = 28.rpxText(),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.rpx()))
            Text(
                subtitle,
                color = Pal.ink45,
                fontSize = 22.rpxText(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.rpx()))
        Text("›", color = Pal.ink30, fontSize = 32.rpxText())
    }
}
