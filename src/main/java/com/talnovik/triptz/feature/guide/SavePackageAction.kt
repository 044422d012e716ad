package com.talnovik.triptz.feature.guide
