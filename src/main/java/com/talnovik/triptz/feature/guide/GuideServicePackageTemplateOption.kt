package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * A package template the guide can build from; no member is read yet.
 */
@Serializable
class GuideServicePackageTemplateOption
