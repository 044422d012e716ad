/*
 * Invoking an instance calls toggleLike on the controller bound at construction, through
 * delegation.
 */
package com.talnovik.triptz.feature.content

internal class ContentDetailScreenUgcContentDetailScreenClosure6x3x2x3x1(target: ContentInteractionController) :
    Function0<Unit> by (target::toggleLike)
