/*
 * Orders editor assets ascending by their sort value, using compareValues, which also ranks a null
 * sort value before any other.
 */
package com.talnovik.triptz.feature.content

class ContentCreateScreenContentCreateScreenInvokeSuspendLambdaInlinedSortedByClosure2x1x13x1 :
    Comparator<MyCmsContentEditorAssetDto> {
    override fun compare(
        first: MyCmsContentEditorAssetDto,
        second: MyCmsContentEditorAssetDto,
    ): Int {
        return compareValues(first.sort, second.sort)
    }
}
