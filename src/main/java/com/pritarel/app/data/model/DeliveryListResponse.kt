/*
 * Decodes negative and retouched photo lists plus a cloud URL, and any field missing from the
 * input becomes empty.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryListResponse(
    val negative: List<DeliveryPhoto> = emptyList(),
    val retouched: List<DeliveryPhoto> = emptyList(),
    val retouchCloudUrl: String = "",
) {
    /**
     * Built anew on each read, and it leaves out retouchCloudUrl.
     */
    val toDeliveries: OrderDeliveries
        get() = OrderDeliveries(negative, retouched)
}
